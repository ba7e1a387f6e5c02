/*
 * Shows the wallpaper renderer in a full-screen GLSurfaceView. The first launch only opens the
 * system live wallpaper chooser and finishes. Later launches register a launch receiver and store
 * a device id and CPU data once. When opened with a VIEW intent, a launch also unpacks an archive
 * into the local file cache and reads its description. With a description it broadcasts the close
 * request, and without one it registers to finish on that request. Pause and stop block up to
 * three seconds while the GL thread drops the renderer's surface.
 */
package com.pridaza.bestiary;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.pridaza.bestiary.helpers.BService;
import com.pridaza.bestiary.helpers.BuffHelper;
import com.pridaza.bestiary.helpers.CpuInfo;
import com.pridaza.bestiary.helpers.FileCache;
import com.pridaza.bestiary.helpers.LocalBroadcaster;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

public class CybMain extends Activity {

	BroadcastReceiver	closeReceiver		= null;										//Closure receiver
	BroadcastReceiver	launchReceiver		= null;										//Launch receiver

	int					counter				= 0;
	// Wallpaper renderer
	WallpaperRenderer	renderer;
	// Context of application
	Context				appContext;
	// GL view
	private GLSurfaceView	glView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		glView = null;
		renderer = null;
		appContext = getApplicationContext();
		// isFirstRun also stores its flag, so this branch is taken only until that flag is saved.
		if(isFirstRun()) {
			//SHOW MESSAGE ABOUT EMPTY PREVIEW
			Toast.makeText(getApplicationContext(),
					R.string.runwallpaperlisttext, Toast.LENGTH_LONG).show();
			//first run, we must set wallpaper
			final Intent chooseWpIntent = new Intent();
			chooseWpIntent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			chooseWpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(chooseWpIntent);
			finish();
			return;
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.thisisviewonly, Toast.LENGTH_LONG).show();
		}

		IntentFilter rFilter = new IntentFilter();
		rFilter.addAction("pridaza.intent.action.wallpaper.data.some");
		launchReceiver = new LaunchReceiver(this);
		LocalBroadcaster.getInstance(appContext).registerReceiver(launchReceiver, rFilter);

		// The service starts only when initPrefs has just created the id.
		if(initPrefs()) {
			Intent regIntent = new Intent(appContext, BService.class);
			regIntent.putExtra("meth", 3);
			appContext.startService(regIntent);
		}

		//Catch launching with an archive file
		String description = null;
		Intent intent = getIntent();
		String act = intent.getAction();
		if (Intent.ACTION_VIEW.equals(act)){
			Uri archiveUri = intent.getData();
			try (InputStream is=getContentResolver().openInputStream(archiveUri)) {
				// A content stream may say less than it holds, so it is read to its end.
				ByteArrayOutputStream read = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int n; (n = is.read(chunk)) != -1; ) {
					read.write(chunk, 0, n);
				}
				byte[] archive = read.toByteArray();
				//Check data
				int buffSize  = BuffHelper.getDecompressedBuffLength(archive);
				int numFiles = BuffHelper.getDecompressedFileNums(archive);
				// The archive header must claim at most 10 MiB of content and at most 1024 files
				// before any buffer is allocated.
				if(buffSize < 0 || buffSize > (10*1024*1024)) {
					finish();
					return;
				}
				if(numFiles < 0 || numFiles > 1024) {
					finish();
					return;
				}
				//Decompress
				byte[] buff = new byte[buffSize];
				String[] files = new String[numFiles];
				int[] offsets = new int[numFiles];
				int[] lengths = new int[numFiles];
				//Get data
				BuffHelper.getDecompressed(archive, buff, files, offsets, lengths);
				int acceptedCount = 0;
				// Allowed names are paths that start with http, end with .ice and have no ..
				// segment, plus description.enc. Any other name finishes the activity before
				// anything is written.
				for (int i = 0; i < files.length; i++) {
					if(files[i].startsWith("http") && files[i].endsWith(".ice") && !hasParentSegment(files[i])) {
						acceptedCount++;
					}
					if(files[i].equals("description.enc")) {
						acceptedCount++;
					}
				}
				if(acceptedCount != files.length) {
					finish();
					return;
				}
				FileCache locCache = new FileCache("INTDIR", appContext, true);
				//Write files to cache
				for (int i = 0; i < files.length; i++) {
					boolean isFile = false;
					if(files[i].startsWith("http") && files[i].endsWith(".ice") && !hasParentSegment(files[i])) {
						isFile = true;
					}
					if(isFile) {
						locCache.writeFile(files[i], buff, offsets[i],lengths[i]);
					}
					if(files[i].equals("description.enc")) {
						description = BuffHelper.getUTFString2(buff, offsets[i],lengths[i]);
					}
				}
			} catch (Exception e) {
				// a description read before the failure is kept
			}
		}


		// An archive carrying a description asks other registered views to close. Otherwise this
		// view registers to be closed by the next one.
		if(description!=null) {
			Intent closeIntent = new Intent();
			closeIntent.setAction("pridaza.intent.action.wallpaper.data.needclose");
			if(appContext!=null) {
				LocalBroadcaster.getInstance(appContext).sendBroadcast(closeIntent);
			}
		} else {
			IntentFilter cFilter = new IntentFilter();
			cFilter.addAction("pridaza.intent.action.wallpaper.data.needclose");
			closeReceiver =  new FinishReceiver(this,this);
			LocalBroadcaster.getInstance(appContext).registerReceiver(closeReceiver, cFilter);
		}
		glView = new GLSurfaceView(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		glView.setEGLContextClientVersion(2);
		renderer = new WallpaperRenderer(appContext, new Handler(), true, false, description);
		// The renderer is stopped before it is attached to the view.
		renderer.stop();
		glView.setRenderer(renderer);
		setContentView(glView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(launchReceiver!=null) {
			if(appContext!=null) {
				LocalBroadcaster.getInstance(appContext).unregisterReceiver(launchReceiver);
				launchReceiver = null;
			}
		}
		if(closeReceiver!=null) {
			LocalBroadcaster.getInstance(appContext).unregisterReceiver(closeReceiver);
			closeReceiver = null;
		}
		if(renderer != null) {
			renderer.destroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true and stores CyMaStart the first time it runs. The shared lock is held around the
	 * read and the write.
	 */
	private boolean isFirstRun() {
		boolean result = false;
		synchronized (RenderGlobals.LOCK) {
			SharedPreferences settings = appContext.getSharedPreferences("ESRE", 0);
			if(settings.getBoolean("CyMaStart", false)==false) {
				//first run, we must set wallpaper
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("CyMaStart", true);
				result = editor.commit();
				result = true;
			} else {
				//not first run
				result = false;
			}
		}
		return result;
	}


	/**
	 * Pauses the renderer and the GL view. It then blocks until the GL thread has run
	 * onSurfaceLost or three seconds pass, and interruption is ignored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(glView != null) {
			renderer.pause();
			Object lock = new Object();
			glView.onPause();
			try {
				// The task is queued under the lock, so its notify cannot come before the wait.
				synchronized (lock) {
					glView.queueEvent(new PauseAndNotifyRunnable(this, lock));
					lock.wait(3000);
				}
			} catch (Exception e) {}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(glView!=null) {
			glView.onResume();
			// resume runs on the GL thread after the view has resumed.
			glView.queueEvent(new ResumeRunnable(this));
		}
	}

	/**
	 * Like onPause, but the GL view itself is not paused here.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(glView != null) {
			renderer.pause();
			Object lock = new Object();
			try {
				// The task is queued under the lock, so its notify cannot come before the wait.
				synchronized (lock) {
					glView.queueEvent(new StopAndNotifyRunnable(this, lock));
					lock.wait(3000);
				}
			} catch (Exception e) {}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		forwardTouch(renderer, event);
		return super.onTouchEvent(event);
	}

	// Hands each pointer's down, up and moves to the renderer; the wallpaper's engine does too.
	static void forwardTouch(WallpaperRenderer renderer, MotionEvent event) {
		final int action = event.getAction();
		int pointersCount = event.getPointerCount();

		switch(event.getActionMasked()){
		case MotionEvent.ACTION_DOWN: {
			int pointerId = event.getPointerId(0);
			float x = event.getX(0);
			float y = event.getY(0);
			renderer.queueTouchEvent(action, pointerId, x, y);
		} break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Secondary pointers are reported as plain down and up with their own ids. For the
			// second finger the index bits give 1.
			int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
					MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int pointerId = event.getPointerId(pointerIndex);
			float x = event.getX(pointerIndex);
			float y = event.getY(pointerIndex);
			renderer.queueTouchEvent(MotionEvent.ACTION_DOWN, pointerId, x, y);
		} break;
		case MotionEvent.ACTION_POINTER_UP: {
			int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
					MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int pointerId = event.getPointerId(pointerIndex);
			float x = event.getX(pointerIndex);
			float y = event.getY(pointerIndex);
			renderer.queueTouchEvent(MotionEvent.ACTION_UP, pointerId, x, y);
		} break;
		case MotionEvent.ACTION_UP: {
			int pointerId = event.getPointerId(0);
			float x = event.getX(0);
			float y = event.getY(0);
			renderer.queueTouchEvent(action, pointerId, x, y);
		} break;
		case MotionEvent.ACTION_MOVE:{
			// A move carries every pointer, so each is queued under its own id.
			for(int i = 0; i < pointersCount; i++){
				int pointerId = event.getPointerId(i);
				float x = event.getX(i);
				float y = event.getY(i);
				renderer.queueTouchEvent(action, pointerId, x, y);
			}
		} break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * Splits on both slash kinds, so a/../b and a\..\b are both caught. A name such as a..b has no
	 * .. segment.
	 */
	private static boolean hasParentSegment(String name) {
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the stored id and the CPU facts only when F is empty, and returns whether it did.
	 */
	private boolean initPrefs() {
		boolean result = false;
		synchronized (RenderGlobals.LOCK) {
			SharedPreferences settings = appContext.getSharedPreferences("ESRE", 0);
			String uuid = settings.getString("F", "");
			if(uuid.equals("")) {
				result  = true;
				uuid = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("F", uuid);
				editor.putInt("FREQ", CpuInfo.getMaxCpuFreq());
				editor.putBoolean("FV7", CpuInfo.isArmv7OrHigher());
				editor.commit();
			}
		}
		return result;
	}
}
