/*
 * Wraps the caller's ErrorListener and turns failures into delayed retries. One instance exists
 * per download. It is the error listener of every RetryDownloadTask it schedules, so all attempts
 * share attemptsLeft, which starts at maxRetries.
 */
package com.pridaza.bestiary.helpers;

import android.os.SystemClock;

final class RetryingErrorListener implements ErrorListener {
	final Downloader downloader;
    private final int maxRetries;
    private int attemptsLeft;
    private final ErrorListener listener;
    private final Cancelable control;
    private final String url;
    private final DownloadListener callback;
    private final ProgressListener progress;
	
    RetryingErrorListener(Downloader downloader, int maxRetries, ErrorListener listener, Cancelable control, String url, DownloadListener callback) {
    	this.downloader = downloader;
        this.maxRetries = maxRetries;
		this.listener = listener;
		this.control = control;
		this.url = url;
        this.callback = callback;
        this.progress = null;
        this.attemptsLeft = maxRetries;
    }

    /**
     * With maxRetries 3, the first failure leaves 2 and reposts 3000 ms later, and the second
     * leaves 1 and reposts again. The third reaches 0 and is forwarded. A cancelled token is
     * forwarded at once, and a cancelled downloader stops both forwarding and retrying.
     */
    public final void onError(int id, String message) {
        attemptsLeft--;
        if (attemptsLeft == 0) {
            if (!downloader.cancelled && listener != null) {
                listener.onError(id, message);
            }
        } else if (control.isCancelled()) {
            if (!downloader.cancelled && listener != null) {
                listener.onError(id, message);
            }
        } else if (!downloader.cancelled) {
            downloader.handler.postAtTime(
                new RetryDownloadTask(this, url, callback, progress, this, maxRetries, control),
                SystemClock.uptimeMillis()+3000
            );
        }
    }
}
