/*
 * Builds packs from a bundled PNG and a generated Lua script, then switches a preview renderer to
 * catalogue id 8. The pack "httpfish" comes from the server at the "URL" preference or from the
 * INTDIR cache. The tests cover a served pack, a cached one, an unreachable server, a pack of many
 * layers and paths, and modules a script requires. ENTRY and pack are also used by the CybMain and
 * script-command tests.
 */
package com.pridaza.bestiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;

import com.pridaza.bestiary.helpers.BuffHelperTest;
import com.pridaza.bestiary.helpers.FileCache;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Switching the preview to a catalogue entry whose pack, "httpfish", is not in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PackDownloadTest {
	/**
	 * One catalogue entry whose first triple carries 8, the id switchTo moves to, with both files
	 * under httpfish/.
	 */
	static final String ENTRY = "[[[0, 8, 0], [\"httpfish/lua.lua\", \"httpfish/iceicefr.png\"]]]";

	// A pack of the test's own: an image and a script that draws it.
	static byte[] pack(String script) throws IOException {
		// cmd.image() is the description used when a test gives none.
		return pack("cmd.image()", script);
	}

	// The same with the script's description, json, a Lua expression.
	static byte[] pack(String json, String script) throws IOException {
		// The image is the app's own bgtree asset, so each pack needs no image file of the test's
		// own.
		InputStream image = RuntimeEnvironment.getApplication().getAssets().open("bgtree/iceicefr.png");
		byte[] png = new byte[image.available()];
		image.read(png);
		// The script's json returns the description, and frame draws layer 0 at (0, 0) before
		// running the extra script text.
		return BuffHelperTest.zip("lua.lua", "local cmd = require(\"cmd\")\nfunction json() return " + json + " end\nfunction frame(f)\n  cmd.draw(f, 0, 0)\n" + script + "\nend\n", "iceicefr.png", png);
	}

	static WallpaperRenderer switchedPreview(String url) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("ESRE", 0).edit().putString("URL", url).commit();
		WallpaperRenderer renderer = new WallpaperRenderer(app, new Handler(), true, false, null);
		Frames.show(renderer, 2);
		// Command 501 with ENTRY as text loads the catalogue; switchTo then moves from -1 to id 8.
		Frames.command(renderer, ENTRY, 501);
		SwitchTest.switchTo(renderer, -1, 8);
		return renderer;
	}

	@Test
	public void aDownloadedPackIsShownAndHandedOver() throws Exception {
		File folder = Files.createTempDirectory("packs").toFile();
		byte[] pack = pack("");
		// Served as fish.ice, while the layer and cache names are httpfish.
		Files.write(new File(folder, "fish.ice").toPath(), pack);
		ContentServer server = new ContentServer(folder, 0);
		WallpaperRenderer renderer = switchedPreview(server.url());
		// The server can stop here because switchedPreview returns only after the switch.
		server.stop();
		assertEquals("bg_anim,httpfish,menu", Frames.packs(renderer));
		assertEquals(8, renderer.userId);
		// The downloaded pack is handed over under the key "httpfish.ice" with exactly the served
		// bytes.
		assertEquals("httpfish.ice", renderer.userKeys[0]);
		assertArrayEquals(pack, renderer.userValues[0]);
	}

	@Test
	public void aCachedPackIsShownWithoutADownload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new FileCache("INTDIR", RuntimeEnvironment.getApplication(), true).writeFile("httpfish.ice", pack(""));
		// Nothing answers at this address, so showing the pack proves that the cached copy was
		// used without any download.
		WallpaperRenderer renderer = switchedPreview("http://127.0.0.1:9");
		assertEquals("bg_anim,httpfish,menu", Frames.packs(renderer));
		assertEquals(8, renderer.userId);
	}

	// A pack of 1400 layers, text quads batched one at a time, whose anims cannot take all of a
	// path it asks for, nor start from a start state with no node; it goes on.
	@Test
	public void aPacksBatchesAndPathsGoOnPastWhatTheyCannotTake() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The description lists 1400 equal 64 by 64 cells: 1399 from string.rep plus one. The
		// script draws layers 1 to 1399 with flags alternating by parity. Once only, it fills six
		// path entries, using node, a map from each name in nodes to its zero-based index, in
		// which a name that nodes lacks is nil. When idle2a's time is 0 it sends the toast.
		new FileCache("INTDIR", RuntimeEnvironment.getApplication(), true).writeFile("httpfish.ice", pack(
				"'{\"AW\":64,\"AH\":64,\"VSX\":1,\"VSY\":1,\"P\":[' .. string.rep('[[0,0,64,64,0,0]],', 1399) .. '[[0,0,64,64,0,0]]],"
				+ "\"ANIM\":{\"idle2a\":{},\"a2idle\":{},\"z2idle\":{}},\"START_STATES\":[\"a2idle\",\"idle\",\"idle2a\",null]}'",
				"for l = 1, 1399 do cmd.draw(f, l, 0) f.flags[l + 1] = 63 * 256 + 10 + l % 2 end\n"
				+ "f.times[anims.a2idle + 1] = -1\n"
				+ "if not asked then\n"
				+ "  asked, node = true, {}\n"
				+ "  for i = 1, #nodes do node[nodes[i]] = i - 1 end\n"
				+ "  f.paths[1], f.paths[2], f.paths[3], f.paths[4], f.paths[5], f.paths[6] = -2, 3, node.a, node.z, node.idle, -1000\n"
				+ "elseif f.times[anims.idle2a + 1] == 0 then cmd.send(f.out, 0, 244, {0}, 'on its way') end"));
		WallpaperRenderer renderer = switchedPreview("http://127.0.0.1:9");
		// The switch needs more frames than switchedPreview draws.
		Frames.untilSwitched(renderer);
		assertEquals("bg_anim,httpfish,menu", Frames.packs(renderer));
		// The toast can only come from a frame after the paths were set, so the frames went on.
		assertTrue(ShadowToast.showedToast("on its way"));
	}

	@Test
	public void anUnreachableServerEndsInTheFallback() throws Exception {
		WallpaperRenderer renderer = switchedPreview("http://127.0.0.1:9");
		// With no server and no cached pack, the middle layer is "downloaderror" and the user id
		// stays other than 8.
		assertEquals("bg_anim,downloaderror,menu", Frames.packs(renderer));
		assertNotEquals(8, renderer.userId);
	}

	// The script requires two modules; what their callbacks say, it toasts (command 244).
	@Test
	public void modulesThatAScriptRequiresAreDownloaded() throws Exception {
		File folder = Files.createTempDirectory("packs").toFile();
		// httphedgehog is served as hedgehog.lua, but the folder has no shark file. Success calls
		// callback_hedgehog, which reads the module as remotehedgehog; the failure calls
		// error_shark. Each frame sends what was said as toasts and clears the list.
		Files.write(new File(folder, "fish.ice").toPath(), pack("if not asked then\n"
				+ "  asked, said = true, {}\n"
				+ "  function callback_hedgehog() said[#said + 1] = 'spines ' .. require('remotehedgehog').spines end\n"
				+ "  function error_shark() said[#said + 1] = 'module failed' end\n"
				+ "  require('httphedgehog') require('httpshark')\n"
				+ "end\n"
				+ "for _, s in ipairs(said) do cmd.send(f.out, 0, 244, {0}, s) end\n"
				+ "said = {}"));
		// 5017 is shown only if the module's Lua ran, not if its text were merely read.
		Files.write(new File(folder, "hedgehog.lua").toPath(), "return { spines = 5000 + 17 }".getBytes());
		ContentServer server = new ContentServer(folder, 0);
		WallpaperRenderer renderer = switchedPreview(server.url());
		// Each untilSwitched round draws at least three frames. Up to 100 rounds are run until the
		// failure toast appears; the success toast is checked afterwards.
		for (int i = 0; i < 100 && !ShadowToast.showedToast("module failed"); i++) {
			Frames.untilSwitched(renderer);
		}
		server.stop();
		assertTrue(ShadowToast.showedToast("spines 5017"));
		assertTrue(ShadowToast.showedToast("module failed"));
	}
}
