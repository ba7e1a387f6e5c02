/*
 * Exercises the live wallpaper engine end to end. A fresh install shows the default packs.
 * Visibility, touches and offsets reach the scene buffer, and losing the surface stops the
 * renderer. A drag sways the tree's grid. Taps on the preview's menu bar start the live wallpaper
 * chooser, and the running engine picks up each entry chosen in the preview without being rebuilt.
 */
package com.pridaza.bestiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;

import com.pridaza.bestiary.helpers.BuffHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The live wallpaper service's engines.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	@Test
	public void aFreshInstallShowsTheDefaultWallpaper() throws Exception {
		CybWallpaper.CybEngine engine = Frames.wallpaperEngine();
		Frames.show(engine.renderer, 2);
		assertEquals("bgtree,baseworm", Frames.packs(engine.renderer));
		assertTrue(engine.renderer.scenes[0].getFrame(1).ready);
		// 63 means all six bits of that field are set for the default's second layer.
		assertEquals(63, engine.renderer.scenes[0].getFrame(1).stateFlags[0] >> 8 & 0x3F);
	}

	@Test
	public void theEngineFollowsVisibilityTouchesOffsetsAndSurfaceLoss() throws Exception {
		CybWallpaper.CybEngine engine = Frames.wallpaperEngine();
		WallpaperRenderer renderer = engine.renderer;
		Frames.show(renderer, 1);
		engine.onVisibilityChanged(false);
		assertFalse(renderer.isVisible);
		engine.onVisibilityChanged(true);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 480, 0, 0));
		// xOffset 0.5 and xOffsetStep 0.25 are expected in slots 4 and 6; the down at x 480 lands
		// in slot 12 as 1.
		engine.onOffsetsChanged(0.5f, 0.0f, 0.25f, 0.0f, 0, 0);
		Frames.draw(renderer, 1);
		assertEquals(1.0f, renderer.sceneBuffer[12], 0.0f);
		assertEquals(0.5f, renderer.sceneBuffer[4], 0.0f);
		assertEquals(0.25f, renderer.sceneBuffer[6], 0.0f);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		// The renderer stops on its own thread, so this polls for up to 100 × 10 ms, about one
		// second.
		for (int i = 0; i < 100 && !renderer.isStopped; i++) {
			Thread.sleep(10);
		}
		assertTrue(renderer.isStopped && renderer.needsLayerInit);
		engine.onDestroy();
		// onDestroy drops the scenes altogether.
		assertEquals(null, renderer.scenes);
	}

	// The sway of the grid's top middle vertex, through getbufffortree's stream.
	static float sway() {
		// 25 × 16 bytes hold 100 floats, 25 vertices of four floats, a 5 × 5 vertex grid for the 4
		// × 4 cells; (4 × 5 + 2) × 4 is row 4, column 2.
		FloatBuffer stream = ByteBuffer.allocateDirect(25 * 16).order(ByteOrder.nativeOrder()).asFloatBuffer();
		BuffHelper.getbufffortree(stream, 0.5f, 1.0f, 4, 4, new float[] { 4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, 0, 0);
		return stream.get((4 * 5 + 2) * 4);
	}

	@Test
	public void aDragOnTheDefaultWallpaperSwaysItsTree() throws Exception {
		WallpaperRenderer renderer = Frames.wallpaperEngine().renderer;
		Frames.show(renderer, 1);
		// The first frame, with no frame before it, counts as an ordinary one in the prediction.
		assertTrue(renderer.avgDelta < 0.09);
		float before = sway();
		// A down at x 240, then a move to 400, gives the drag.
		renderer.queueTouchEvent(0, 0, 240, 400);
		renderer.queueTouchEvent(2, 0, 400, 400);
		Frames.draw(renderer, 3);
		// The simulation steps every 33 ms.
		Thread.sleep(40);
		Frames.draw(renderer, 1);
		assertTrue(sway() > before);
	}

	// A tap at height y of the preview's 800, and the main thread's turn.
	static void tap(WallpaperRenderer preview, float y) {
		CybMain.forwardTouch(preview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, y, 0));
		CybMain.forwardTouch(preview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, y, 0));
		// Two frames let the renderer handle the down and the up; idling the main looper then runs
		// whatever they posted there.
		Frames.draw(preview, 2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A tap off the menu's bar ripples only; one on the bar sets the wallpaper (247).
	static void setAsWallpaper(WallpaperRenderer preview) {
		Application app = RuntimeEnvironment.getApplication();
		tap(preview, 100);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		tap(preview, 400);
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void theWallpaperChosenInThePreviewIsShown() throws Exception {
		WallpaperRenderer preview = SwitchTest.preview();
		// The preview first switches to entry 6, so the running engine should show only its
		// baseworm pack.
		SwitchTest.switchTo(preview, -1, 6);
		setAsWallpaper(preview);
		CybWallpaper.CybEngine running = Frames.wallpaperEngine();
		Frames.show(running.renderer, 1);
		assertEquals("baseworm", Frames.packs(running.renderer));
		SwitchTest.switchTo(preview, 6, 5);
		setAsWallpaper(preview);
		// The running engine is not rebuilt; one frame is enough for it to pick up entry 5's two
		// packs.
		Frames.draw(running.renderer, 1);
		assertEquals("bgtree,baseworm", Frames.packs(running.renderer));
	}
}
