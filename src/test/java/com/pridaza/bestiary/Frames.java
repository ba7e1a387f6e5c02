package com.pridaza.bestiary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.pridaza.bestiary.helpers.BuffHelper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;

import sun.misc.Unsafe;

/**
 * Test helper: plays the GL thread's part, which Robolectric lacks, on the test thread.
 */
final class Frames {

	// The surface's callbacks, then n frames while visible.
	static void show(WallpaperRenderer renderer, int n) {
		// The GL callbacks get null GL objects and a 480 × 800 surface.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.resume();
		draw(renderer, n);
	}

	static void draw(WallpaperRenderer renderer, int n) {
		for (int i = 0; i < n; i++) {
			renderer.onDrawFrame(null);
		}
	}

	// Frames until the timeline's switch is done, at most about ten seconds, with the clock going
	// five times as fast, so that a download's retries come within them.
	static void untilSwitched(WallpaperRenderer renderer) throws InterruptedException {
		// At least three frames, even when the timeline is empty from the start; 1000 rounds are
		// 10 s of sleep and 50 s of looper time.
		for (int i = 0; i < 1000 && (i < 3 || renderer.timeline.size() > 0); i++) {
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	// Appends a script's command record [length, target, values..., text bytes, 0] to the script
	// buffer, as a script does (index 0 keeps where the next one goes).
	static void command(WallpaperRenderer renderer, String text, float... values) {
		float[] out = renderer.scriptBuffer;
		// 0 in index 0 means an empty buffer; the first record then starts at 1.
		int p = out[0] > 0 ? (int) out[0] : 1;
		int length = 1 + values.length;
		out[p + 1] = 0;
		for (int i = 0; i < values.length; i++) {
			out[p + 2 + i] = values[i];
		}
		if (text != null) {
			length += BuffHelper.putUTFString(text, out, p + 2 + values.length) + 1;
		}
		// With no text and values {501} at p = 1: out[1] = 2, out[2] = 0, out[3] = 501, out[4] = 0
		// and out[0] = 4.
		out[p] = length;
		// A zero after the last record marks the end until the next record overwrites it.
		out[p + length + 1] = 0;
		out[0] = p + length + 1;
	}

	// A new engine of the wallpaper service, created as the system does, with the system's part
	// that Robolectric lacks: the engine's wrapper, which says it is no preview.
	static CybWallpaper.CybEngine wallpaperEngine() throws Exception {
		CybWallpaper service = Robolectric.setupService(CybWallpaper.class);
		CybWallpaper.CybEngine engine = (CybWallpaper.CybEngine) service.onCreateEngine();
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Class wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
		// Made without a constructor; only mIsPreview is set, because isPreview reads it.
		Object wrapper = ((Unsafe) theUnsafe.get(null)).allocateInstance(wrapperClass);
		Field isPreview = wrapperClass.getDeclaredField("mIsPreview");
		isPreview.setAccessible(true);
		isPreview.setBoolean(wrapper, false);
		Field engineWrapper = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
		engineWrapper.setAccessible(true);
		engineWrapper.set(engine, wrapper);
		// Called after the wrapper is in place, since onCreate passes isPreview() to the renderer.
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	// The packs of the renderer's layers, in order.
	static String packs(WallpaperRenderer renderer) {
		GlRenderer scene = renderer.scenes[0];
		String packs = "";
		for (int i = 0; i < scene.getFrameCount(); i++) {
			packs += (i > 0 ? "," : "") + scene.atlasSources[i].basePath;
		}
		return packs;
	}
}
