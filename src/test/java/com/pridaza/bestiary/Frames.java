package com.pridaza.bestiary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Test helper: plays the GL thread's part, which Robolectric lacks, on the test thread.
 */
final class Frames {

	// The surface's callbacks, then n frames while visible.
	static void show(WallpaperRenderer renderer, int n) {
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

	// Frames until the timeline's switch is done, at most about ten seconds.
	static void untilSwitched(WallpaperRenderer renderer) throws InterruptedException {
		for (int i = 0; i < 1000 && (i < 3 || renderer.timeline.size() > 0); i++) {
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
