/*
 * Repeats a failed download on the downloader's looper, 3 s after RetryingErrorListener schedules
 * it. Each attempt waits for a network, streams into the shared buffer, then copies the data out
 * and delivers it. Its errorListener is that same retrier. So each failure here uses up one
 * attempt, and if attempts remain it schedules one more RetryDownloadTask.
 */
package com.pridaza.bestiary.helpers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class RetryDownloadTask implements Runnable {
	final RetryingErrorListener retrier;
    private final String url;
    private final DownloadListener callback;
    private final ProgressListener progress;
    private final ErrorListener errorListener;
    private final Cancelable control;
    private final int retries;

	RetryDownloadTask(RetryingErrorListener retrier, String url, DownloadListener callback, ProgressListener progress, ErrorListener errorListener, int retries, Cancelable control) {
		this.retrier = retrier;
        this.url = url;
        this.callback = callback;
        this.progress = progress;
        this.errorListener = errorListener;
        this.retries = retries;
        this.control = control;
    }

	public final void run() {
		// The downloader comes through the retrier, so every retry shares the buffer and flags of
		// the first attempt.
		Downloader downloader = retrier.downloader;
		if (!downloader.cancelled && !downloader.isConnected() && !control.isCancelled()) {
			// Waits up to retries × 100 ms for connectivity; with retries 5 that is about 500 ms.
			// It stops early on either cancel.
			for (int i = 0; i < retries; i++) {
				try {
		            Thread.sleep(100);
		        } catch (InterruptedException e) {
		        }
				if (downloader.cancelled || control.isCancelled() || downloader.isConnected()) {
					break;
				}
			}
		}
		// Cancel codes 1 and 101 come before "no network" (2). The retrier forwards a token cancel
		// at once and never forwards a downloader cancel.
		if (downloader.cancelled || !downloader.isConnected() || control.isCancelled()) {
	        if (downloader.cancelled || control.isCancelled()) {
	            if (downloader.cancelled) {
	                if (errorListener != null) {
	                    errorListener.onError(1, "Downloader cancelled, so i colud not start download");
	                }
	            } else if (errorListener != null) {
	                errorListener.onError(101, "Downloader cancelled by usertoken");
	            }
	        } else {
	            if (errorListener != null) {
	                errorListener.onError(2, "No available Network");
	            }
	        }
		} else {
	        HttpURLConnection conn = null;
	        InputStream is = null;
	        try {
	            URL downloadURL = new URL(url);
	            conn = (HttpURLConnection) downloadURL.openConnection();
	            conn.setUseCaches(true);
	            // Timeouts of 30 s surface as IOException and become code 3, which uses up one
	            // attempt.
	            conn.setConnectTimeout(30000);
	            conn.setReadTimeout(30000);
	            is = new BufferedInputStream(conn.getInputStream());
	            int chunk = 0;
	            int count = 0;
	            // Reads 1024 bytes at a time at offset count until end of stream (-1) or a cancel.
	            // A chunk read together with a cancel is not added to count.
	            while ((chunk = is.read(downloader.buffer, count, 1024)) >= 0 && !downloader.cancelled && !control.isCancelled()) {
	                count += chunk;
	                // The 4096-byte margin keeps the next read in bounds. A 262144-byte buffer
	                // doubles once count passes 258048, and the larger array is kept.
	                if (count+4096 > downloader.buffer.length) {
	                    byte[] newByte = new byte[downloader.buffer.length*2];
	                    System.arraycopy(downloader.buffer, 0, newByte, 0, count);
	                    downloader.buffer = null;
	                    downloader.buffer = newByte;
	                }
	            }
	            if (!downloader.cancelled && !control.isCancelled()) {
		            // A network dropped mid-read gives code 2, so the retrier may fetch the whole
		            // body again.
		            if (!downloader.isConnected()) {
		                if (errorListener != null) {
		                    errorListener.onError(2, "No available Network");
		                }
		            } else if (count > 0) {
		                if (!downloader.cancelled && callback != null) {
	                		// The copy is needed because the shared buffer is overwritten by the
	                		// next task.
	                		byte[] array = new byte[count];
		                    System.arraycopy(downloader.buffer, 0, array, 0, count);
		                    callback.onData(array);
		                }
		            } else if (errorListener != null) {
		                // An empty answer is a failed download, so it is retried like one.
		                errorListener.onError(3, "Download error empty response");
		            }
	            } else if (downloader.cancelled || control.isCancelled()) {
		            if (downloader.cancelled) {
		                if (errorListener != null) {
		                    errorListener.onError(1, "Downloader cancelled, so i colud not start download");
		                }
		            } else if (errorListener != null) {
		                errorListener.onError(101, "Downloader cancelled by usertoken");
		            }
	            }
	        } catch (MalformedURLException e) {
	            if (errorListener != null) {
	                errorListener.onError(3, "Download error " + e.getMessage());
	            }
	        } catch (IOException e) {
	            if (errorListener != null) {
	                errorListener.onError(3, "Download error " + e.getMessage());
	            }
	        } finally {
	            if (conn != null) {
	                conn.disconnect();
	            }
	            if (is != null) {
	                try {
	                    is.close();
	                } catch (IOException e) {
	                }
	            }
	        }
		}        
	}
}
