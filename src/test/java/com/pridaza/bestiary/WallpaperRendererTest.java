/*
 * Checks the renderer's scene buffer and its edge cases on a preview renderer built directly.
 * Commands are expected as records laid out from slot 257, with text stored inline. A layer given
 * an image that did not decode leaves the frame count at three. Touches queued past the limit are
 * dropped until a frame has been drawn.
 */
package com.pridaza.bestiary;

import static org.junit.Assert.assertEquals;

import android.os.Handler;

import com.pridaza.bestiary.helpers.BuffHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperRendererTest {

	static WallpaperRenderer preview() {
		return new WallpaperRenderer(RuntimeEnvironment.getApplication(), new Handler(), true, false, null);
	}

	@Test
	public void messagesToTheScriptsAreRecordsWithText() {
		WallpaperRenderer renderer = preview();
		renderer.sendCommand(246, 1);
		renderer.sendStringCommand("h\u00e9llo", 601, 2);
		float[] scene = renderer.sceneBuffer;
		// The number record starts at 257; the text record follows at 260, right after the first
		// record's three slots.
		assertEquals(2.0f, scene[257], 0.0f);
		assertEquals(246.0f, scene[258], 0.0f);
		assertEquals(10000 + 1 + 2 + 7, scene[260], 0.0f);
		assertEquals(2.0f, scene[261], 0.0f);
		assertEquals(601.0f, scene[262], 0.0f);
		// Reading the text back from 264 gives the same string, é included, so non-ASCII text
		// survives the round trip.
		assertEquals("h\u00e9llo", BuffHelper.getUTFString(scene, 264));
		assertEquals(0.0f, scene[271], 0.0f);
		// Slot 256 is expected to hold 14, written as 270 − 256.
		assertEquals(270 - 256, scene[256], 0.0f);
	}

	// A layer whose image did not decode, then a scene left with no layers.
	@Test
	public void layersWithoutAnImageOrNoLayersLeaveTheSceneWhole() {
		WallpaperRenderer renderer = preview();
		Frames.show(renderer, 1);
		GlRenderer scene = renderer.scenes[0];
		scene.onFrame(2, scene.getFrame(1), "none.png", null, scene.atlasSources[1]);
		Frames.draw(renderer, 1);
		// After one frame drawn with the broken layer, the scene still counts three frames.
		assertEquals(3, scene.getFrameCount());
		// The empty loop ends only once getLayer(0) returns null; release() then runs on that
		// scene.
		while (scene.getLayer(0) != null) {
		}
		scene.release();
	}

	@Test
	public void touchesPastTheQueuesLimitAreDropped() {
		WallpaperRenderer renderer = preview();
		Frames.show(renderer, 1);
		// 129 moves plus the down make 130 events before any frame; the down at x 480 falls past
		// the limit, so slot 12 stays -1.
		for (int i = 0; i < 129; i++) {
			renderer.queueTouchEvent(2, 0, 0, 400);
		}
		renderer.queueTouchEvent(1, 0, 480, 400);
		Frames.draw(renderer, 1);
		assertEquals(-1.0f, renderer.sceneBuffer[12], 0.0f);
		// Once the frame has drained the queue, the same down gets through and slot 12 reads 1.
		renderer.queueTouchEvent(1, 0, 480, 400);
		Frames.draw(renderer, 1);
		assertEquals(1.0f, renderer.sceneBuffer[12], 0.0f);
	}
}
