package com.pridaza.bestiary.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;

/**
 * In-process broadcasts: an intent sent here reaches the receivers registered here whose filter
 * matches it, later, on the main thread.
 */
public final class LocalBroadcaster implements Runnable {
	private static LocalBroadcaster instance;
	private final Context context;
	private final Handler handler;
	/**
	 * Both lists are guarded by the lock on records.
	 */
	private final ArrayList records = new ArrayList();
	private final ArrayList pending = new ArrayList();

	private LocalBroadcaster(Context context) {
		this.context = context;
		this.handler = new Handler(context.getMainLooper());
	}

	// One instance for each application context.
	public static synchronized LocalBroadcaster getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A different application context replaces the instance, and receivers registered on the
		// old one are not reached again.
		if (instance == null || instance.context != appContext) {
			instance = new LocalBroadcaster(appContext);
		}
		return instance;
	}

	public final void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		ReceiverRecord record = new ReceiverRecord(filter, receiver);
		// Delivery checks this flag, so unregistering also cancels broadcasts that are already
		// queued.
		record.registered = true;
		synchronized (records) {
			records.add(record);
		}
	}

	public final void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (records) {
			// The loop runs backwards so that remove(i) skips nothing; every registration of the
			// receiver goes.
			for (int i = records.size() - 1; i >= 0; i--) {
				ReceiverRecord record = (ReceiverRecord) records.get(i);
				if (record.receiver == receiver) {
					record.registered = false;
					records.remove(i);
				}
			}
		}
	}

	/**
	 * Returns whether any receiver matched; they get the intent once the main thread runs again.
	 */
	public final boolean sendBroadcast(Intent intent) {
		ArrayList receivers = new ArrayList();
		synchronized (records) {
			for (int i = 0; i < records.size(); i++) {
				ReceiverRecord record = (ReceiverRecord) records.get(i);
				// match is negative when the filter rejects the intent; the content resolver
				// resolves the data type.
				if (record.filter.match(context.getContentResolver(), intent, false, "LocalBroadcaster") >= 0) {
					receivers.add(record);
				}
			}
			if (receivers.isEmpty()) {
				return false;
			}
			pending.add(new BroadcastRecord(intent, receivers));
		}
		// One post per send; a run drains all pending broadcasts, so later posts may find nothing
		// left.
		handler.post(this);
		return true;
	}

	// Delivers the pending broadcasts, skipping receivers unregistered since they were sent.
	@Override
	public final void run() {
		Object[] broadcasts;
		synchronized (records) {
			// Copied and cleared under the lock, then delivered outside it, so receivers may send
			// or register while other threads are not held.
			broadcasts = pending.toArray();
			pending.clear();
		}
		for (int i = 0; i < broadcasts.length; i++) {
			BroadcastRecord broadcast = (BroadcastRecord) broadcasts[i];
			for (int j = 0; j < broadcast.receivers.size(); j++) {
				ReceiverRecord record = (ReceiverRecord) broadcast.receivers.get(j);
				if (record.registered) {
					record.receiver.onReceive(context, broadcast.intent);
				}
			}
		}
	}
}
