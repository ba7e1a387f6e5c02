/*
 * Prepares a looper on its own thread and publishes a Handler to the Downloader under the lock. It
 * wakes the waiting constructor, then loops until quit.
 */
package com.pridaza.bestiary.helpers;

import android.os.Handler;
import android.os.Looper;

final class DownloaderLooperThread extends Thread {
	final Downloader downloader;

	DownloaderLooperThread(Downloader downloader) {
		this.downloader = downloader;
	}

	public final void run() {
        Looper.prepare();
        synchronized (downloader.lock) {
        	downloader.handler = new Handler();
            downloader.lock.notifyAll();
        }
        Looper.loop();
	}
}
