/*
 * Launches CybMain under Robolectric and checks the first-run path, the preview's layers and its
 * single billing start. It also checks that touches are forwarded and that a pack archive opened
 * from a content URI is handled. launchAgain and open are shared with other tests; both set the
 * started flag so the preview is shown instead of the chooser. Frames plays the GL thread, so
 * every renderer check comes after Frames.show.
 */
package com.pridaza.bestiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.pridaza.bestiary.anim.AnimationPlayer;
import com.pridaza.bestiary.helpers.BuffHelperTest;
import com.pridaza.bestiary.helpers.FileCache;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CybMainTest {

	static CybMain launchAgain(Intent intent) {
		// commit writes the flag before the activity is built; without it onCreate takes the
		// first-launch path and finishes.
		RuntimeEnvironment.getApplication().getSharedPreferences("ESRE", 0).edit().putBoolean("CyMaStart", true).commit();
		return Robolectric.buildActivity(CybMain.class, intent.setClass(RuntimeEnvironment.getApplication(), CybMain.class)).setup().get();
	}

	@Test
	public void firstLaunchOpensTheChooserOnce() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives each test fresh preferences, so CyMaStart is absent here. The activity
		// then toasts, opens the live wallpaper chooser, finishes and sets the flag.
		ActivityController<CybMain> first = Robolectric.buildActivity(CybMain.class).setup();
		assertEquals(app.getString(R.string.runwallpaperlisttext), ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.getAction());
		assertTrue(first.get().isFinishing());
		assertTrue(app.getSharedPreferences("ESRE", 0).getBoolean("CyMaStart", false));
	}

	@Test
	public void previewDrawsItsTwoLayersEachFrameAndStartsBillingOnce() {
		Application app = RuntimeEnvironment.getApplication();
		WallpaperRenderer renderer = launchAgain(new Intent()).renderer;
		Frames.show(renderer, 3);
		assertEquals(2, renderer.scenes[0].getFrameCount());
		AnimationPlayer background = renderer.scenes[0].getFrame(0);
		AnimationPlayer menu = renderer.scenes[0].getFrame(1);
		assertTrue(background.ready && menu.ready);
		// Zeroing the flags makes the next check depend on one frame only: (flags >> 8) & 0x3F
		// must be 63, so bits 8 to 13 are all set.
		background.stateFlags[0] = 0;
		Frames.draw(renderer, 1);
		assertEquals(63, background.stateFlags[0] >> 8 & 0x3F);
		assertEquals(4.0f, menu.modelMatrices[0], 0.0f);
		// The first preview starts BService with meth 3; the second launch queues no further
		// start, shown by the null that follows.
		assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("meth", 0));
		launchAgain(new Intent());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void touchesOnThePreviewReachTheScenesAndRippleTheWaves() {
		CybMain main = launchAgain(new Intent());
		WallpaperRenderer renderer = main.renderer;
		Frames.show(renderer, 1);
		// The height starts at 0, so a negative value later can only come from the touches.
		assertEquals(0.0f, BuffHelperTest.heights()[0], 0.0f);
		// One pointer down at (240, 400) on the 480 by 800 surface that Frames.show sets.
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[1].x = 480;
		// Pointer id 1 at x 480 goes down with its index 1 shifted into the action bits, so this
		// event checks that the pointer is taken from the action's index rather than from index 0.
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		Frames.draw(renderer, 1);
		// One frame later the touches show in the scene buffer; the four entries are compared with
		// zero tolerance.
		assertEquals(2.0f, renderer.sceneBuffer[8], 0.0f);
		assertEquals(0.0f, renderer.sceneBuffer[12], 0.0f);
		assertEquals(2.0f, renderer.sceneBuffer[17], 0.0f);
		assertEquals(1.0f, renderer.sceneBuffer[21], 0.0f);
		Frames.draw(renderer, 1);
		// The ripple is seen only after a further frame.
		assertTrue(BuffHelperTest.heights()[0] < 0.0f);
	}

	// The archive comes as a content stream, which says nothing of its size.
	static CybMain open(byte[] archive) {
		Uri uri = Uri.parse("content://test/pack.ice");
		// available() returns 0, so code that sized its buffer from it would read nothing; the
		// archive has to be read until the stream ends.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(archive) {
			@Override
			public int available() {
				return 0;
			}
		});
		return launchAgain(new Intent(Intent.ACTION_VIEW, uri));
	}

	@Test
	public void anOpenedPackIsCachedDescribedAndClosesOlderPreviews() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CybMain older = launchAgain(new Intent());
		byte[] fish = PackDownloadTest.pack("");
		// The zip holds only the pack and description.enc, the two names the activity accepts. Its
		// entry carries id 8.
		CybMain opened = open(BuffHelperTest.zip("httpfish.ice", fish, "description.enc", PackDownloadTest.ENTRY));
		// Idling the main looper delivers what the opened activity sent, which finishes the older
		// preview.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(older.isFinishing());
		assertFalse(opened.isFinishing());
		// The pack is stored byte for byte under its own name in the INTDIR cache.
		assertArrayEquals(fish, new FileCache("INTDIR", RuntimeEnvironment.getApplication(), true).readFile("httpfish.ice"));
		Frames.show(opened.renderer, 9);
		// Nine frames alone leave id 8 without packs; the layers only change once untilSwitched
		// has let the switch finish.
		assertNull(opened.renderer.animStore.getPacks(8));
		Frames.untilSwitched(opened.renderer);
		assertEquals("bg_anim,httpfish,menu", Frames.packs(opened.renderer));
	}

	@Test
	public void archivesWithOtherNamesAreRefused() throws Exception {
		// Any entry besides the pack and description.enc gets the archive refused, and the
		// activity finishes.
		assertTrue(open(BuffHelperTest.zip("httpfish.ice", "x", "notes.txt", "x")).isFinishing());
		// An entry name with a parent-directory step is refused as well.
		assertTrue(open(BuffHelperTest.zip("http/../fish.ice", "x")).isFinishing());
	}
}
