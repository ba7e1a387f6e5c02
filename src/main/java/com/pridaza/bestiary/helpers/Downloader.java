/*
 * Runs every download on one background looper thread, one task after another. download() builds
 * the final URL, wraps the caller's error listener in a RetryingErrorListener and posts a
 * DownloadTask. The tasks share this object's buffer, cancelled flag and connectivity check.
 * cancel() cannot be undone: it posts a DownloaderShutdown that quits the looper and clears these
 * fields.
 */
package com.pridaza.bestiary.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;

import com.pridaza.bestiary.RenderGlobals;

public final class Downloader {
    Handler handler;
    Object lock = new Object();
    volatile boolean cancelled = false;
    private String baseUrl;
    ConnectivityManager connectivityManager;
    Thread thread;
    /**
     * Reused by every task; a task may replace it with a larger array.
     */
    byte[] buffer;

    /**
     * lock is held before the thread starts, so the looper thread cannot notify until wait()
     * releases it; handler is set on return.
     */
    private Downloader(Context context) {
        // Wait until the looper thread has created its handler.
        synchronized (lock) {
            thread = new Thread(
                new DownloaderLooperThread(this)
            );
            
            thread.start();
            try {
                lock.wait();
            } catch (InterruptedException e) {
            }
        }
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        buffer = new byte[262144];
    }

    public Downloader(Context context, String baseUrl) {
        this(context);
        this.baseUrl = baseUrl;
    }

    final boolean isConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork == null ? false : activeNetwork.isAvailable();
	}

    /**
     * A leading '/' gets baseUrl prepended. A URL without '?' gets "?i=" plus
     * RenderGlobals.currentId, unless that is -1; with currentId 7, "/a.bin" becomes baseUrl +
     * "/a.bin?i=7". Returns null once the downloader is cancelled.
     */
    public final Cancelable download(String url, int retries, DownloadListener response, ErrorListener error) {
        DownloadControl control = null;
        if ((url.startsWith("/")) && (baseUrl != null)) {
        	url = baseUrl + url;
        }
        String finalUrl;
        if ((!url.contains("?")) && (RenderGlobals.currentId != -1)) {
        	finalUrl = url + "?i=" + RenderGlobals.currentId;
        } else {
        	finalUrl = url;
        }
        if (!cancelled) {
        	control = new DownloadControl(this);
        	ErrorListener retrier = new RetryingErrorListener(this, retries, error, control, finalUrl, response);
            if (!cancelled) {
            	handler.postAtTime(new DownloadTask(this, finalUrl, response, retrier, retries, control), SystemClock.uptimeMillis());
            } else control = null;
        } else {
            if (!cancelled && error != null) {
                error.onError(1, "Downloader cancelled, so i colud not start download");
            }
            control = null;
        }
		return control;
    }
    
    /**
     * Posted at the front of the queue; quitting the looper drops tasks still queued.
     */
    public final void cancel() {
        if (!cancelled) {
            cancelled = true;
            if (handler != null) {
                handler.postAtFrontOfQueue(new DownloaderShutdown(this));
            }
        }
    }
}
