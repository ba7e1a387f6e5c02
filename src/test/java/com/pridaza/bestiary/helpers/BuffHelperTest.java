package com.pridaza.bestiary.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pridaza.bestiary.anim.AnimCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuffHelperTest {

	// A pack: a zip archive of the given names and contents, texts or bytes.
	public static byte[] zip(Object... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
			Object content = namesAndContents[i + 1];
			zip.write(content instanceof String ? ((String) content).getBytes("UTF-8") : (byte[]) content);
		}
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void catalogueEntriesAndDescriptionsAreRead() {
		AnimCache cache = new AnimCache(RuntimeEnvironment.getApplication().getSharedPreferences("ESRE", 0), null);
		cache.loadEntries("[[[0, 7, 1], [\"httpa/lua.lua\", \"httpa/a.png\", \"x/set_a\"], [\"bgtree/lua.lua\", \"bgtree/b.png\"]]]");
		assertArrayEquals(new String[] { "httpa", "bgtree" }, cache.getPacks(7));
		assertArrayEquals(new String[] { "a.png", "b.png" }, cache.getImages(7));
		assertArrayEquals(new String[] { "set_a", null }, cache.getExtras(7));
		assertEquals(1, cache.getIntValue(7));

		int root = BuffHelper.jsonparse("{\"AW\": 64, \"P\": [[[1, 2, 3, 4, 5, 6]], null], \"ANIM\": {\"a2b\": {\"priority\": 2}, \"b2a\": {}}}");
		assertEquals(64, BuffHelper.jsonint(root, "AW"));
		int cells = BuffHelper.jsonobject(root, "P");
		assertEquals(3, BuffHelper.jsonarrayitemtype(cells, 1));
		int cell = BuffHelper.jsonarrayitem(BuffHelper.jsonarrayitem(cells, 0), 0);
		assertEquals(6, BuffHelper.jsonarrayint(cell, 5));
		int anim = BuffHelper.jsonobject(root, "ANIM");
		assertEquals("b2a", BuffHelper.jsonname(BuffHelper.jsonarrayitem(anim, 1)));
		assertEquals(2, BuffHelper.jsonint(BuffHelper.jsonobject(anim, "a2b"), "priority"));
		assertEquals(0, BuffHelper.jsonobject(BuffHelper.jsonobject(anim, "b2a"), "priority"));
		BuffHelper.jsondelete(root);
		assertEquals(0, BuffHelper.jsonint(root, "AW"));
		assertEquals(0, BuffHelper.jsonarraysize(cell));
		assertEquals(0, BuffHelper.jsonparse("no json"));
	}

	@Test
	public void packsAreUnpackedAndBrokenOnesRefused() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileCache cache = new FileCache("INTDIR", RuntimeEnvironment.getApplication(), true);
		cache.writeFile("httpgood.ice", zip("lua.lua", "x = 1", "a/b.txt", "\u00e9"));
		cache.writeFile("httpbad.ice", "PK\u0003\u0004 no archive".getBytes("UTF-8"));
		FileCache[] caches = { cache };
		PackedAssets good = new PackedAssets(null, null, null, "httpgood", null, "en", caches, false, -1);
		BufferSlice slice = good.findFile("a/b.txt");
		assertEquals("\u00e9", BuffHelper.getUTFString2(slice.data, slice.offset, slice.length));
		assertTrue(good.isRemoteReady());
		assertNull(new PackedAssets(null, null, null, "httpbad", null, "en", caches, false, -1).findFile("lua.lua"));
		assertEquals(-1, BuffHelper.getDecompressedFileNums("not a zip".getBytes("UTF-8")));
	}

	static FloatBuffer floats(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	// The height at the screen's centre and at x = 0.5, through getbufffor's stream.
	public static float[] heights() {
		FloatBuffer stream = floats(25 * 4);
		float[] screen = { 4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		BuffHelper.getbufffor(stream, 0.5f, 1.0f, 4, 4, screen, 0);
		return new float[] { stream.get((2 * 5 + 2) * 4 + 2), stream.get((2 * 5 + 3) * 4 + 2) };
	}

	@Test
	public void aRippleSpreadsThroughTheWaveField() {
		BuffHelper.initwaves(32, 48);
		BuffHelper.drawdiff(0.0f, 0.0f, 0.0f, 0.0f, 5);
		assertEquals(-5.0f, heights()[0], 0.0f);
		assertEquals(0.0f, heights()[1], 0.0f);
		for (int i = 0; i < 12; i++) {
			BuffHelper.calcwavestep4(1.3f, 0.97f);
		}
		assertTrue(heights()[1] != 0.0f);
	}

	@Test
	public void aDragMovesTheFluidWhichSpreadsAndSettles() {
		BuffHelper.initstam(24, 24, false);
		float[] screen = { 4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		FloatBuffer stream = floats(25 * 4);
		BuffHelper.stamdiff2(0.0f, 0.0f, 0.1f, 0.0f, 0.0f, 1.0f);
		BuffHelper.stambuffer(stream, 0.5f, 1.0f, 4, 4, screen, 0, 0, 2.0f, 0, 2.0f);
		assertEquals(0.2f, stream.get((2 * 5 + 2) * 4), 1e-6f);
		assertEquals(0.0f, stream.get((2 * 5 + 3) * 4), 0.0f);
		for (int i = 0; i < 10; i++) {
			BuffHelper.runstamstep(0.07f, 3.2e-4f, 5e-5f, 1.0f, 1.0f, 5);
		}
		BuffHelper.stambuffer(stream, 0.5f, 1.0f, 4, 4, screen, 0, 0, 2.0f, 0, 2.0f);
		assertTrue(stream.get((2 * 5 + 3) * 4) > 0.0f);
		assertTrue(stream.get((2 * 5 + 2) * 4) < 0.2f);
	}

	@Test
	public void aGridHasItsVerticesAndTriangles() {
		FloatBuffer vertices = floats(100);
		ShortBuffer indices = ByteBuffer.allocateDirect(100).order(ByteOrder.nativeOrder()).asShortBuffer();
		BuffHelper.createquadsanduv(vertices, -0.25f, -0.25f, 0.5f, 0.5f, 3, 2, 0.0f);
		BuffHelper.createquadsindices(indices, 3, 2);
		assertEquals(4 * 3 * 5, vertices.position());
		assertEquals(3 * 2 * 6, indices.position());
		assertEquals(0.25f, vertices.get(59 - 4), 0.0f);
		assertEquals(11, indices.get(35));
	}
}
