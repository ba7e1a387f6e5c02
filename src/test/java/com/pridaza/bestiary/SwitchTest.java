/*
 * Drives catalogue switches on a preview renderer through script commands. The renderer shows two
 * frames, then command 501 gives it the catalogue. Command 201 switches between entries and 203
 * removes one. The tests check the packs loaded, the hand-over between layers, the user id and
 * token, and the fallback when an entry's script is missing.
 */
package com.pridaza.bestiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.pridaza.bestiary.anim.Lua;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Switching the preview's wallpaper (script command 201) between catalogue entries.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchTest {
	/**
	 * Each entry opens with a triple whose middle number (5, 6, 7) is the id the commands use,
	 * followed by [script, image, optional extra] lists; entry 7 names a script that is not in its
	 * pack.
	 */
	static final String CATALOGUE = "[[[0, 5, 0], [\"bgtree/lua.lua\", \"bgtree/iceicefr.png\", \"x/set_tree_bg\"], [\"baseworm/lua.lua\", \"baseworm/iceicefr.png\", \"x/set_base_worm_other_sett_temp\"]],"
			+ " [[0, 6, 0], [\"baseworm/lua.lua\", \"baseworm/iceicefr.png\", \"x/set_base_worm_other_sett_temp\"]],"
			+ " [[0, 7, 0], [\"bgtree/missing.lua\", \"bgtree/iceicefr.png\"]]]";

	static WallpaperRenderer preview() {
		WallpaperRenderer renderer = new WallpaperRenderer(RuntimeEnvironment.getApplication(), new Handler(), true, false, null);
		Frames.show(renderer, 2);
		// The catalogue goes in only after two frames, so the scene's own layers are up before any
		// switch.
		Frames.command(renderer, CATALOGUE, 501);
		return renderer;
	}

	static void switchTo(WallpaperRenderer renderer, int from, int to) throws InterruptedException {
		// The first number is the entry switched from, with -1 when none is chosen; the last two
		// are sent as zeros.
		Frames.command(renderer, null, 201, from, to, 0, 0);
		Frames.untilSwitched(renderer);
	}

	@Test
	public void switchesLoadTheNewLayersAndHandThemOver() throws InterruptedException {
		WallpaperRenderer renderer = preview();
		switchTo(renderer, -1, 5);
		GlRenderer scene = renderer.scenes[0];
		assertEquals("bg_anim,bgtree,baseworm,menu", Frames.packs(renderer));
		// The new layer at index 1 is ready and frame 0 is no longer active, which is the
		// hand-over.
		assertTrue(scene.getFrame(1).ready && !scene.getFrame(0).active);
		assertEquals(5, renderer.userId);
		switchTo(renderer, 5, 6);
		assertEquals("bg_anim,baseworm,menu", Frames.packs(renderer));
		assertEquals(6, renderer.userId);
		assertEquals(renderer.animStore.serialize(6), renderer.userToken);
		// Removing entry 6 leaves only bg_anim and menu, reactivates frame 0 and resets
		// currentIndex to -1.
		Frames.command(renderer, null, 203, 6, 0);
		Frames.untilSwitched(renderer);
		assertEquals("bg_anim,menu", Frames.packs(renderer));
		assertTrue(scene.getFrame(0).active);
		assertEquals(-1, renderer.currentIndex);
	}

	@Test
	public void aScriptThatFailsFallsBackToDownloaderror() throws InterruptedException {
		WallpaperRenderer renderer = preview();
		switchTo(renderer, -1, 7);
		// The failing entry's layers are replaced by the downloaderror pack, and the user id stays
		// off 7.
		assertEquals("bg_anim,downloaderror,menu", Frames.packs(renderer));
		assertTrue(renderer.scenes[0].getFrame(1).ready);
		assertNotEquals(7, renderer.userId);
		// A script state not yet opened is skipped too.
		Lua unopened = new Lua(null, null, null);
		// The test passes only if neither this call nor close() throws on the never-opened state.
		unopened.setAnimFnNums(new String[] { "idle2idle" }, new int[] { 0 }, new String[] { "idle" });
		unopened.close();
	}
}
