/*
 * Quits the download looper and nulls the downloader's buffer, connectivity manager, handler and
 * thread.
 */
package com.pridaza.bestiary.helpers;

final class DownloaderShutdown implements Runnable {
	final Downloader downloader;

	DownloaderShutdown(Downloader downloader) {
		this.downloader = downloader;
	}

	public final void run() {
		downloader.handler.getLooper().quit();
        downloader.buffer = null;
        downloader.connectivityManager = null;
        downloader.handler = null;
        downloader.thread = null;
	}
}
