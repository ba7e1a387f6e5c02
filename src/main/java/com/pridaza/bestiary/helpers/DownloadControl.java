/*
 * Per-download cancel flag. It is volatile because cancel() runs on the caller's thread while
 * tasks poll it on the download looper.
 */
package com.pridaza.bestiary.helpers;

final class DownloadControl implements Cancelable {
	final Downloader downloader;
	private volatile boolean cancelled;

	DownloadControl(Downloader downloader) {
		this.downloader = downloader;
		cancelled = false;
	}

	public final void cancel() {
		cancelled = true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}
}
