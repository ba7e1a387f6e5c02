/*
 * Runs a Lua script that trades float-buffer messages with Android, all on one background
 * HandlerThread. The post methods hand runnables to that thread, and those runnables append
 * records to the input buffer through writeMessage. runStep updates the script, clears the input,
 * and decodes the records the script left in the output buffer. Acting on them, it stores keys in
 * preferences, builds Bundles for BService, reads intent extras back to the script, or sends local
 * broadcasts. Each step schedules another about five seconds later, until shutdown sets stopped;
 * request ids come from requestCounter under lock.
 */
package com.pridaza.bestiary.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.pridaza.bestiary.RenderGlobals;
import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.anim.Lua;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class LuaHost {
	/**
	 * Input records must end before this slot; this is also the size of the output buffer.
	 */
	private static final int BUFFER_CAPACITY = 32768;
	/**
	 * Slot MAX_SLOTS of the input buffer holds the count of record slots in use, and records start
	 * just after it.
	 */
	private static final int MAX_SLOTS = 256;
	/**
	 * Guards requestCounter, the nulling of luaScript and handler, and the pending tasks during
	 * shutdown.
	 */
	final Object lock;
	Context context;
	BService service;
	final String packageName;
	Handler handler;
	/**
	 * Runnables that ShutdownRunnable runs once and then clears.
	 */
	final Map pendingTasks;
	/**
	 * Bundles keyed by script id: built by messages 10001 to 10006, and also holding the service
	 * responses stored by ResponseRunnable.
	 */
	final Map bundles;
	/**
	 * Strings the script sets by id with message 10011; ids 4 and 5 name the Bundle keys that
	 * ResponseRunnable reads.
	 */
	final Map stringArgs;
	/**
	 * Intents kept by request id so that message 10012 can read their extras.
	 */
	final Map intents;
	final float[] inputBuffer;
	final float[] outputBuffer;
	final float[] sharedBuffer;
	private final PackedAssets[] loaders;
	/**
	 * This is always true here, so shutdown quits the looper.
	 */
	final boolean quitOnShutdown;
	private final AssetManager assets;
	private final Downloader downloader;
	private final String language;
	AnimationPlayer luaScript;
	/**
	 * Set by ShutdownRunnable; after that, runStep returns at once and schedules nothing.
	 */
	boolean stopped;
	int requestCounter;

	public LuaHost(Context context, String content) {
		this.service = null;
		this.lock = new Object();
		this.stopped = false;
		this.requestCounter = 0;
		this.context = context;
		this.packageName = context.getPackageName();
		this.pendingTasks = new HashMap();
		this.bundles = new HashMap();
		this.stringArgs = new HashMap();
		this.intents = new HashMap();
		this.quitOnShutdown = true;
		// Every post method and every scheduled step runs on this single background thread, so the
		// maps and buffers are used from one thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		this.handler = new Handler(thread.getLooper());
		// The input buffer is a little larger than BUFFER_CAPACITY, which bounds the records from
		// MAX_SLOTS on.
		this.inputBuffer = new float[32800];
		resetInput();
		this.outputBuffer = new float[BUFFER_CAPACITY];
		resetOutput();
		// Passed both to the script and to Lua.PrepareBroadcast after each step; only its first
		// two slots are cleared here.
		this.sharedBuffer = new float[65540];
		this.sharedBuffer[0] = 0.0f;
		this.sharedBuffer[1] = 0.0f;
		this.downloader = null;
		this.language = context.getResources().getConfiguration().locale.getLanguage();
		this.assets = context.getAssets();
		this.loaders = new PackedAssets[1];
		// A single "inc" asset source, passed as the lookup list for the main content loader
		// below.
		this.loaders[0] = new PackedAssets(null, this.assets, this.downloader, "inc", null, this.language, null, true, -1);
		AccountManager am = AccountManager.get(context);
		Account[] accounts;
		String name;
		// Uses the first account of type com.google, or an empty name when there is no such
		// account or its name is null.
		if (am != null && (accounts = am.getAccountsByType("com.google")) != null && accounts.length > 0) {
			Account acc = accounts[0];
			name = (acc.name == null ? "" : acc.name);
		} else {
			name = "";
		}
		// The install id from the "F" preference, or empty when it is unset.
		String installId = context.getSharedPreferences("ESRE", 0).getString("F", "");
		PackedAssets loader = new PackedAssets(context, this.assets, this.downloader, content, this.loaders, this.language, null, true, -1);
		this.luaScript = new AnimationPlayer(loader, "lua.lua", null, null, this.inputBuffer, this.outputBuffer, this.sharedBuffer, this.downloader, -1, 120.0f, true);
		// The first messages and steps run on the handler thread after the constructor returns.
		this.handler.post(new StartupPoster(this, name, installId));
	}

	/**
	 * Same as the other constructor; a non-null service also makes message 10002 call
	 * onStartCommand directly instead of startService.
	 */
	public LuaHost(Context context, String content, BService service) {
		this(context, content);
		this.service = service;
	}

	private String readPref(String key, String defaultVal) {
		return context.getSharedPreferences("ESRE", 0).getString(key, defaultVal);
	}

	// Appends a message record (header, numeric data, UTF string) to the script's input buffer.
	void writeMessage(String payload, float... data) {
		int dataLen = data.length;
		int tail = (int)inputBuffer[MAX_SLOTS];
		// The payload is written as UTF-8, one byte a slot.
		int lenBytes = payload.getBytes(StandardCharsets.UTF_8).length;
		// A record that would reach past BUFFER_CAPACITY is dropped without any signal. Example:
		// with tail 100, two data values and a 20-byte payload, 256+100+2+3+20+10 = 391, which is
		// accepted.
		if (MAX_SLOTS + tail + dataLen + 3 + lenBytes + 10 < BUFFER_CAPACITY) {
			int lenUtf8 = BuffHelper.putUTFString(payload, inputBuffer, 3 + dataLen + tail + MAX_SLOTS) + 1;
			// The header holds the record's length (string slots, the count slot and the data
			// values) plus 10000.
			inputBuffer[MAX_SLOTS + tail + 1] = lenUtf8 + 1 + dataLen + 10000;
			inputBuffer[MAX_SLOTS + tail + 2] = dataLen;
			for (int i = 0; i < dataLen; i++) {
				inputBuffer[MAX_SLOTS + tail + 3 + i] = data[i];
			}
			// This zero ends the list, and the next record's header overwrites it.
			inputBuffer[MAX_SLOTS + tail + 3 + dataLen + lenUtf8] = 0.0f;
			// Example: with tail 0, two data values and lenUtf8 21, the header at slot 257 is
			// 10024 and the tail becomes 25, so the next header and the ending zero both fall at
			// slot 282.
			inputBuffer[MAX_SLOTS] = tail + 2 + dataLen + lenUtf8;
		}
	}

	// Runs the script once, handles the messages it left in the output buffer and schedules the next run.
	void runStep() {
		if (stopped) return;
		synchronized (lock) {
			// shutdown nulls luaScript under this lock, so the check is made under the same lock.
			if (luaScript == null) return;
		}
		long now = System.nanoTime();
		luaScript.update(now, now);
		// Input is cleared straight after the update, so messages written while the output is
		// handled wait for the next step.
		resetInput();
		// A positive slot 0 means the script left records; each record starts with its size, and a
		// size of zero or less ends the list.
		if (outputBuffer[0] > 0.0f) {
			int cursor = 1;
			records:
			while (true) {
				if (!(outputBuffer[cursor] > 0.0f)) {
					outputBuffer[0] = 0.0f;
					outputBuffer[1] = 0.0f;
					break;
				}
				int recordSize = (int)outputBuffer[cursor];
				// Record layout: size at cursor, message number at cursor+2, usually an id at
				// cursor+3 and a string from cursor+4.
				int msgNum = (int)outputBuffer[cursor + 2];
				switch (msgNum) {
					// Stores the first JSON string under the preference "E"+id. Message 1701 also
					// reads it back and, on a match, sends the second string to the script as
					// message 50001 with a fresh request id.
					case 1701:
					case 1702: {
						int respId = (int)outputBuffer[cursor + 3];
						int jsonId = BuffHelper.jsonparse(BuffHelper.getUTFString(outputBuffer, cursor + 4));
						String key = BuffHelper.jsonarraystring(jsonId, 0);
						String callback = BuffHelper.jsonarraystring(jsonId, 1);
						BuffHelper.jsondelete(jsonId);
						// commit writes the preference synchronously, so the read-back in message
						// 1701 sees the new value.
						synchronized (RenderGlobals.LOCK) {
							String settingName = "E" + respId;
							SharedPreferences.Editor ed = context.getSharedPreferences("ESRE", 0).edit();
							ed.putString(settingName, key);
							ed.commit();
						}
						if (msgNum == 1701 && readPref("E" + respId, "").equals(key)) {
							int reqCnt;
							synchronized (lock) {
								reqCnt = requestCounter++;
							}
							writeMessage(callback, 50001.0f, reqCnt);
						}
						break;
					}
					// Sends the stored "E"+id value back as message 1501, or an empty string if it
					// is unset.
					case 1703: {
						int cbId = (int)outputBuffer[cursor + 3];
						String stored;
						synchronized (RenderGlobals.LOCK) {
							stored = readPref("E" + cbId, "");
						}
						writeMessage(stored, 1501.0f, cbId);
						break;
					}
					// Opens an empty Bundle under the task id for messages 10003 to 10006 to fill.
					case 10001: {
						int taskId = (int)outputBuffer[cursor + 3];
						// put replaces any Bundle already under this id.
						bundles.put(taskId, new Bundle());
						break;
					}
					// Sends the finished Bundle to BService as method 1001 with its id and removes
					// it from the map; unknown ids are ignored.
					case 10002: {
						int uid = (int)outputBuffer[cursor + 3];
						if (bundles.containsKey(uid)) {
							Bundle bnd = (Bundle)bundles.get(uid);
							bundles.remove(uid);
							Intent si = new Intent(context, BService.class);
							si.putExtra("meth", 1001);
							si.putExtra("answ", bnd);
							si.putExtra("lua_resp_id", uid);
							// With a service, onStartCommand runs here on the handler thread;
							// otherwise the intent goes through startService.
							if (service != null) service.onStartCommand(si, 0, 0);
							else context.startService(si);
						}
						break;
					}
					case 10003: {
						int bundleId = (int)outputBuffer[cursor + 3];
						if (bundles.containsKey(bundleId)) {
							Bundle bnd = (Bundle)bundles.get(bundleId);
							int jsonId = BuffHelper.jsonparse(BuffHelper.getUTFString(outputBuffer, cursor + 4));
							int startSize = BuffHelper.jsonarraysize(jsonId);
							// Even indexes are keys and odd indexes are values: ["a","x","b","y"]
							// puts a=x and b=y.
							for (int i = 0; i < startSize; i += 2) {
								bnd.putString(BuffHelper.jsonarraystring(jsonId, i), BuffHelper.jsonarraystring(jsonId, i + 1));
							}
							BuffHelper.jsondelete(jsonId);
						}
						break;
					}
					case 10004: {
						int bundleId = (int)outputBuffer[cursor + 3];
						if (bundles.containsKey(bundleId)) {
							Bundle bnd = (Bundle)bundles.get(bundleId);
							int jsonId = BuffHelper.jsonparse(BuffHelper.getUTFString(outputBuffer, cursor + 4));
							int intLen = BuffHelper.jsonarraysize(jsonId);
							for (int i = 0; i < intLen; i += 2) {
								bnd.putInt(BuffHelper.jsonarraystring(jsonId, i), BuffHelper.jsonarrayint(jsonId, i + 1));
							}
							BuffHelper.jsondelete(jsonId);
						}
						break;
					}
					case 10005: {
						int bundleId = (int)outputBuffer[cursor + 3];
						if (bundles.containsKey(bundleId)) {
							Bundle bnd = (Bundle)bundles.get(bundleId);
							int jsonId = BuffHelper.jsonparse(BuffHelper.getUTFString(outputBuffer, cursor + 4));
							int longLen = BuffHelper.jsonarraysize(jsonId);
							for (int i = 0; i < longLen; i += 2) {
								// Values are read as doubles and truncated to long.
								bnd.putLong(BuffHelper.jsonarraystring(jsonId, i), (long)BuffHelper.jsonarraydouble(jsonId, i + 1));
							}
							BuffHelper.jsondelete(jsonId);
						}
						break;
					}
					case 10006: {
						int bundleId = (int)outputBuffer[cursor + 3];
						if (bundles.containsKey(bundleId)) {
							Bundle bnd = (Bundle)bundles.get(bundleId);
							int jsonId = BuffHelper.jsonparse(BuffHelper.getUTFString(outputBuffer, cursor + 4));
							int strLen = BuffHelper.jsonarraysize(jsonId);
							// The first element is the key and the rest form the array:
							// ["k","a","b"] stores k={"a","b"}.
							String key = BuffHelper.jsonarraystring(jsonId, 0);
							String[] values = new String[strLen - 1];
							for (int i = 1; i < strLen; i++) {
								values[i - 1] = BuffHelper.jsonarraystring(jsonId, i);
							}
							bnd.putStringArray(key, values);
							BuffHelper.jsondelete(jsonId);
						}
						break;
					}
					// Queues one more step right away on the handler thread.
					case 10007:
						if (!stopped && handler != null) {
							handler.post(new RedrawRunnable(this));
						}
						break;
					// Broadcasts the PendingIntent stored under the given key of the Bundle, in
					// the extra "ddd".
					case 10009: {
						int bundleId = (int)outputBuffer[cursor + 3];
						if (bundles.containsKey(bundleId)) {
							Bundle bnd = (Bundle)bundles.get(bundleId);
							String key = BuffHelper.getUTFString(outputBuffer, cursor + 4);
							PendingIntent pi = (PendingIntent)bnd.getParcelable(key);
							Intent intentPi = new Intent();
							intentPi.setAction("pridaza.intent.action.wallpaper.data.some");
							intentPi.putExtra("ddd", pi);
							LocalBroadcaster.getInstance(context).sendBroadcast(intentPi);
						}
						break;
					}
					// Reads [id, string] pairs into stringArgs, replacing any earlier value under
					// the same id.
					case 10011: {
						int jsonId = BuffHelper.jsonparse(BuffHelper.getUTFString(outputBuffer, cursor + 3));
						int pairSize = BuffHelper.jsonarraysize(jsonId);
						for (int i = 0; i < pairSize; i += 2) {
							int pairId = BuffHelper.jsonarrayint(jsonId, i);
							String value = BuffHelper.jsonarraystring(jsonId, i + 1);
							stringArgs.put(pairId, value);
						}
						BuffHelper.jsondelete(jsonId);
						break;
					}
					// Answers with the requested extras of the stored intent as a JSON array, in
					// request order, sent as message 40001. Pairs are [key, type]: type 1 is a
					// quoted string ("null" if missing), type 2 an int (0 if missing), and type 3
					// a long written as a quoted string.
					case 10012: {
						int bundleId = (int)outputBuffer[cursor + 3];
						int jsonId = BuffHelper.jsonparse(BuffHelper.getUTFString(outputBuffer, cursor + 4));
						int pairSize = BuffHelper.jsonarraysize(jsonId);
						Intent innerIntent = (Intent)intents.get(bundleId);
						if (innerIntent != null) {
							String extrasPack = "[";
							String extrasSep = "";
							for (int i = 0; i < pairSize; i += 2) {
								String key = BuffHelper.jsonarraystring(jsonId, i);
								int type = BuffHelper.jsonarrayint(jsonId, i + 1);
								switch (type) {
									case 1:
										String text = innerIntent.getStringExtra(key);
										text = (text == null ? "null" : text);
										text = JSONObject.quote(text);
										extrasPack = extrasPack + extrasSep + text;
										break;
									case 2:
										extrasPack = extrasPack + extrasSep + innerIntent.getIntExtra(key, 0);
										break;
									case 3:
										extrasPack = extrasPack + extrasSep + ("\"" + innerIntent.getLongExtra(key, 0L) + "\"");
										break;
									default:
										break;
								}
								extrasSep = ",";
							}
							extrasPack = extrasPack + "]";
							BuffHelper.jsondelete(jsonId);
							writeMessage(extrasPack, 40001.0f, bundleId);
							break;
						}
						BuffHelper.jsondelete(jsonId);
						// With no intent under the id, the later records of this run are not
						// handled.
						break records;
					}
					// Asks local receivers to reread the wallpaper data.
					case 10013: {
						Intent rereadIntent = new Intent();
						rereadIntent.setAction("pridaza.intent.action.wallpaper.data.needreread");
						if (context != null) {
							LocalBroadcaster.getInstance(context).sendBroadcast(rereadIntent);
						}
						break;
					}
					default:
						break;
				}
				// The next record starts size+1 slots on; for example, a record at slot 1 with
				// size 5 is followed by one at slot 7.
				cursor = recordSize + 1 + cursor;
			}
		}
		// Clears the output whichever way the loop ended.
		resetOutput();
		Lua.PrepareBroadcast(sharedBuffer);
		if (!stopped) {
			// Each step queues its own follow-up about five seconds ahead.
			handler.postAtTime(new TickRunnable(this), SystemClock.uptimeMillis() + 5000L);
		}
	}

	/**
	 * Sets slots 4 and 26 to -1000 and zeroes the record tail and the first header slot, so the
	 * next writeMessage starts a new list.
	 */
	final void resetInput() {
		inputBuffer[4] = -1000.0f;
		inputBuffer[26] = -1000.0f;
		inputBuffer[MAX_SLOTS] = 0.0f;
		inputBuffer[MAX_SLOTS + 1] = 0.0f;
	}

	final void resetOutput() {
		outputBuffer[0] = 0.0f;
		outputBuffer[1] = 0.0f;
	}

	/**
	 * Takes a request id under lock and queues message 70001; the script is not run here.
	 */
	public final void postFrame() {
		int requestId;
		synchronized (lock) {
			requestId = requestCounter++;
		}
		synchronized (lock) {}
		if (handler != null) {
			handler.post(new FrameEventRunnable(this, requestId));
		}
	}

	/**
	 * Null responses are dropped; others are stored and handed to the script by ResponseRunnable.
	 */
	public final void postResponse(int requestId, Bundle response) {
		if (response != null && handler != null) {
			handler.post(new ResponseRunnable(this, requestId, response));
		}
	}

	public final void postIntent(Intent intent) {
		final String payload = intent.getAction();
		if (handler != null) {
			handler.post(new IntentDispatchRunnable(this, intent, payload));
		}
	}

	/**
	 * Queues the event as message 10001 with a JSON array of the package name and the event name;
	 * the script reads it on its next step.
	 */
	public final void postEvent(String eventName) {
		int requestId;
		synchronized (lock) {
			requestId = requestCounter++;
		}
		synchronized (lock) {
		}
		if (handler != null) {
			handler.post(new StringEventRunnable(this, eventName, requestId));
		}
	}

	/**
	 * Posted at the front of the queue, so the script is released before any other queued work
	 * runs.
	 */
	public final void shutdown() {
		if (handler != null) {
			handler.postAtFrontOfQueue(new ShutdownRunnable(this));
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}
}
