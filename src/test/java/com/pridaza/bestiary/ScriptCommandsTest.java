/*
 * Caches a pack "httpcmds" of generated Lua steps, switches a preview to catalogue id 9, then runs
 * the steps one at a time with message [9999, k]. The renderer runs the commands a step writes to
 * the script buffer. The script turns each reply into a toast. The checks read toasts,
 * preferences, file caches, renderer fields and started intents. step draws three frames and idles
 * the main looper, so commands, replies and posted work are done before the checks.
 */
package com.pridaza.bestiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.pridaza.bestiary.helpers.FileCache;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The script commands of WallpaperRenderer.runScriptCommands, sent by a script pack of the test's
 * own, "httpcmds", shown from the INTDIR cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptCommandsTest {
	// The script runs its step k when Java sends it message [9999, k], and shows every other
	// message, but 101 and 606, as a toast (command 244): "reply <values> <text>".
	static final String SCRIPT = "for _, m in ipairs(cmd.messages(f.scene)) do\n"
			+ "  if m[1] == 9999 then steps[m[2]](f.out)\n"
			+ "  elseif m[1] ~= 101 and m[1] ~= 606 then cmd.send(f.out, 0, 244, {0}, 'reply ' .. table.concat(m, ' ') .. (m.text and ' ' .. m.text or '')) end\n"
			+ "end";
	/**
	 * Same shape as PackDownloadTest.ENTRY, but with id 9 and files under httpcmds/.
	 */
	static final String ENTRY = "[[[0, 9, 0], [\"httpcmds/lua.lua\", \"httpcmds/iceicefr.png\"]]]";

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("ESRE", 0);
	WallpaperRenderer renderer;

	// The pack, whose steps are Lua with out, the script buffer.
	static byte[] pack(String... steps) throws Exception {
		String table = "local steps = {";
		for (String step : steps) {
			// Each string becomes a function of out in the Lua table steps, indexed from 1, so
			// step k runs the k-th string; Lua allows the trailing comma.
			table += "function(out) " + step + " end, ";
		}
		return PackDownloadTest.pack(table + "}\n" + SCRIPT);
	}

	// The preview, switched to the pack.
	void preview(String... steps) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The pack is read from the INTDIR cache, so no server is needed.
		new FileCache("INTDIR", app, true).writeFile("httpcmds.ice", pack(steps));
		renderer = WallpaperRendererTest.preview();
		Frames.show(renderer, 1);
		Frames.command(renderer, ENTRY, 501);
		// Moves from -1 to id 9, the id whose commands are checked below.
		SwitchTest.switchTo(renderer, -1, 9);
	}

	// Step k: the script sends its commands, they run, the replies come and the main thread runs.
	static void step(WallpaperRenderer renderer, int k) {
		// The script matches m[1] against 9999 and calls steps[m[2]], so k must be 1 up to the
		// number of steps.
		renderer.sendCommand(9999, k);
		Frames.draw(renderer, 3);
		shadowOf(Looper.getMainLooper()).idle();
	}

	float tuning(int index) throws Exception {
		// tuning is private, so it is read by reflection.
		Field tuning = WallpaperRenderer.class.getDeclaredField("tuning");
		tuning.setAccessible(true);
		return ((float[]) tuning.get(renderer))[index];
	}

	@Test
	public void servicesAnswerTheScripts() throws Exception {
		// The test expects this stored F value in one reply and the account's name in another.
		prefs.edit().putString("F", "id-1").commit();
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.org", "com.google"));
		preview("cmd.send(out, 0, 246) cmd.send(out, 0, 702, {3}, 'kept') cmd.send(out, 0, 1702, {4}, 'state') cmd.send(out, 0, 2703) cmd.send(out, 0, 2704)",
				"cmd.send(out, 0, 703, {3}) cmd.send(out, 0, 1703, {4})");
		step(renderer, 1);
		step(renderer, 2);
		assertTrue(ShadowToast.showedToast("reply 246 0"));
		assertTrue(ShadowToast.showedToast("reply 3103 id-1"));
		assertTrue(ShadowToast.showedToast("reply 3102 me@example.org"));
		assertTrue(ShadowToast.showedToast("reply 501 3 kept"));
		assertTrue(ShadowToast.showedToast("reply 1501 4 state"));
	}

	@Test
	public void catalogueSettingsAndTuningAreKept() throws Exception {
		preview("cmd.send(out, 0, 501, nil, '[[[0, 12, 0], [\"bgtree/lua.lua\", \"bgtree/iceicefr.png\"]]]') cmd.send(out, 0, 502, nil, '[\"fish\", 8]')"
				+ " cmd.send(out, 0, 601, nil, 'my settings') cmd.send(out, 0, 401, {1, 0.5}) cmd.send(out, 0, 401, {100, 9})",
				"cmd.send(out, 0, 602) cmd.send(out, 0, 402)");
		step(renderer, 1);
		// 501 replaced the catalogue with one entry: id 12 with pack bgtree.
		assertArrayEquals(new String[] { "bgtree" }, renderer.animStore.getPacks(12));
		// 502 with ["fish", 8] maps "httpfish" to index 8.
		assertEquals(8, renderer.animStore.findUrlIndex("httpfish"));
		// 601 saved its text under 9, the shown id.
		assertEquals("my settings", renderer.animStore.getSavedValue(9));
		// The preference appears asynchronously, so it is polled up to 100 times, 10 ms apart.
		for (int i = 0; i < 100 && !prefs.contains("9"); i++) {
			Thread.sleep(10);
		}
		assertEquals("my settings", prefs.getString("9", null));
		// 401 with {1, 0.5} set tuning[1] to 0.5.
		assertEquals(0.5f, tuning(1), 0.0f);
		step(renderer, 2);
		assertFalse(prefs.contains("9"));
		// Step 2's 602 removes the stored text again, and 402 sets tuning[1] to 0.07.
		assertEquals(0.07f, tuning(1), 0.0f);
	}

	@Test
	public void favouritesKeepTheListedPacksOfTheShownUser() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileCache favourites = new FileCache("FAVDIR", app, true);
		// An older favourite is already in FAVDIR.
		favourites.writeFile("httpold.ice", new byte[] { 1 });
		preview("cmd.send(out, 0, 701, {9, 2}, '" + ENTRY + "') cmd.send(out, 0, 701, {5, 2}, 'other')");
		step(renderer, 1);
		// After 701 for the shown id 9, FAVDIR holds only httpcmds.ice, with the renderer's pack
		// bytes; the old file is gone.
		assertArrayEquals(new String[] { "httpcmds.ice" }, favourites.list());
		assertArrayEquals(renderer.userValues[0], favourites.readFile("httpcmds.ice"));
		// NS2 keeps the text of the 701 that was applied.
		assertEquals(ENTRY, prefs.getString("NS2", null));
		assertTrue(ShadowToast.showedToast("reply 401 9"));
		// The 701 for id 5 is answered 402 5 0 and leaves FAVDIR as it was.
		assertTrue(ShadowToast.showedToast("reply 402 5 0"));
	}

	@Test
	public void layersLinksBuyingAndShaderValues() throws Exception {
		preview("cmd.send(out, 0, 245, {0}) cmd.send(out, 0, 801, nil, 'example.org/page') cmd.send(out, 0, 901, nil, 'fish_full') cmd.send(out, 9, 1532, {0.5, 0.25, 0.75})",
				"cmd.send(out, 0, 245, {1}) cmd.send(out, 0, 801, nil, 'market://details') cmd.send(out, 9, 1532, {0.125, 0.25}) cmd.send(out, 0, 246)");
		// Cleared so that the next started service is the one the 901 buy starts.
		shadowOf(app).clearStartedServices();
		step(renderer, 1);
		GlRenderer scene = renderer.scenes[0];
		// 245 with {0} deactivates layer 2, and step 2's 245 with {1} activates it again.
		assertFalse(scene.getFrame(2).active);
		assertEquals("http://example.org/page", shadowOf(app).getNextStartedActivity().getDataString());
		Intent buy = shadowOf(app).getNextStartedService();
		// The buy starts BService with meth 1 and the product in prd, unlike the preview's meth 3
		// start.
		assertEquals(1, buy.getIntExtra("meth", 0));
		assertEquals("fish_full", buy.getStringExtra("prd"));
		step(renderer, 2);
		assertTrue(scene.getFrame(2).active);
		assertEquals("market://details", shadowOf(app).getNextStartedActivity().getDataString());
		// 1532 goes to target 9, anim 9. Step 2 sends two values, which replace the first two and
		// leave step 1's 0.75 in the third.
		float[] values = scene.getAnim(9).shaderParams;
		assertArrayEquals(new float[] { 0.125f, 0.25f, 0.75f }, new float[] { values[0], values[1], values[2] }, 0.0f);
	}

	@Test
	public void theWallpapersOverlayIsReleased() throws Exception {
		// The main wallpaper pack is cached and described in preferences, with the three times set
		// equal.
		new FileCache("SH_MAIN_WALLPAPER_DIR", app).writeFile("httpcmds.ice", pack("cmd.send(out, 0, 3203)"));
		prefs.edit().putString("SH_MAIN_WALLPAPER", "9$lua.lua|httpcmds|iceicefr.png|null|1").putLong("SH_MAIN_WALLPAPER_NANOTIME", 5)
				.putLong("SH_SETT_WALLPAPER_NANOTIME", 5).putLong("SH_LAST_VIEWED_NANOTIME", 5).commit();
		// wallpaperEngine gives a renderer that is not a preview.
		WallpaperRenderer wallpaper = Frames.wallpaperEngine().renderer;
		Frames.show(wallpaper, 1);
		// This renderer shows the pack plus an animbg layer; the script's 3203 removes animbg,
		// leaving only httpcmds.
		assertEquals("httpcmds,animbg", Frames.packs(wallpaper));
		step(wallpaper, 1);
		assertEquals("httpcmds", Frames.packs(wallpaper));
	}
}
