/*
 * Tests the downloader against the local content server and against a dead port. Both listeners
 * add to one shared results list, and await() polls that list while moving the main looper's clock
 * forward. One test writes the file only after the download has started and expects the bytes once
 * a retry finds it. The other checks the error ids for an unreachable server and for a cancelled
 * download, and that nothing starts after the downloader itself is cancelled.
 */
package com.pridaza.bestiary.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	/**
	 * Raw list: byte arrays from onData and Integer ids from onError, in arrival order.
	 */
	final List results = new ArrayList();

	final DownloadListener onData = new DownloadListener() {
		@Override
		public void onData(byte[] data) {
			results.add(data);
		}
	};

	final ErrorListener onError = new ErrorListener() {
		@Override
		public void onError(int errId, String message) {
			results.add(errId);
		}
	};

	// Lets the clock run, a second at a time, until a result or a minute has come.
	void await() throws InterruptedException {
		// Up to 600 real sleeps of 10 ms, about 6 s; the looper moves a second every tenth turn,
		// so retries posted with delays can fire.
		for (int i = 0; i < 600 && results.isEmpty(); i++) {
			Thread.sleep(10);
			if (i % 10 == 9) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		}
	}

	@Test
	public void aDownloadIsRetriedUntilItsFileIsThere() throws Exception {
		File folder = Files.createTempDirectory("packs").toFile();
		// Port 0 lets the system choose a free port, which url() then reports.
		ContentServer server = new ContentServer(folder, 0);
		Downloader downloader = new Downloader(RuntimeEnvironment.getApplication(), server.url());
		downloader.download("/data/late.ice", 5, onData, onError);
		Thread.sleep(300);
		// With the file still absent, 300 ms bring neither data nor an error.
		assertEquals(0, results.size());
		Files.write(new File(folder, "late.ice").toPath(), new byte[] { 1, 2, 3 });
		await();
		server.stop();
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) results.get(0));
	}

	@Test
	public void failuresReportTheirErrorCodes() throws Exception {
		// Nothing listens on loopback port 9, so the expected error id is 3.
		Downloader downloader = new Downloader(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9");
		downloader.download("/data/none.ice", 2, onData, onError);
		await();
		assertEquals(3, results.remove(0));

		final CountDownLatch blocked = new CountDownLatch(1);
		// This blocks the downloader's handler thread, so the next download cannot start before
		// its cancel() runs; releasing the latch then yields error 101.
		downloader.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					blocked.await();
				} catch (InterruptedException e) {
				}
			}
		});
		downloader.download("/data/none.ice", 5, onData, onError).cancel();
		blocked.countDown();
		await();
		assertEquals(101, results.remove(0));

		downloader.cancel();
		// Once the downloader itself is cancelled, download returns null and neither listener is
		// called.
		assertNull(downloader.download("/data/none.ice", 5, onData, onError));
		assertEquals(0, results.size());
	}
}
