/*
 * Makes the first attempt at one download on the downloader's looper thread. It waits briefly for
 * a network, then streams the HTTP body into the Downloader's shared, growable buffer. A trimmed
 * copy goes to the DownloadListener, or a coded error goes to the ErrorListener. That listener is
 * the RetryingErrorListener built by download(), so each error here may schedule a
 * RetryDownloadTask. Both the downloader-wide flag and the token are checked before, during and
 * after reading.
 */
package com.pridaza.bestiary.helpers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class DownloadTask implements Runnable {
	private final String url;
    private final DownloadListener callback;
    private final ProgressListener progress;
	private final ErrorListener errorListener;
    private final int retries;
    private final Cancelable control;
    final Downloader downloader;

    DownloadTask(Downloader downloader, String url, DownloadListener callback, ErrorListener errorListener, int retries, Cancelable control) {
    	this.downloader = downloader;
        this.url = url;
        this.callback = callback;
        this.progress = null;
        this.errorListener = errorListener;
        this.retries = retries;
        this.control = control;
    }

	public final void run() {
		if (!downloader.cancelled && !downloader.isConnected() && !control.isCancelled()) {
			// Polls connectivity every 100 ms for at most retries rounds; with retries 3 it gives
			// up after about 300 ms. The loop stops early on either kind of cancel.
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
		// Codes follow a fixed priority: downloader cancelled (1), then token cancelled (101),
		// then no network (2).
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
	            // A connect or read stall beyond 30 s throws an IOException, which is reported
	            // below as code 3.
	            conn.setConnectTimeout(30000);
	            conn.setReadTimeout(30000);
	            is = new BufferedInputStream(conn.getInputStream());
	            int chunk = 0;
	            int count = 0;
	            // Each read puts up to 1024 bytes at offset count. The loop ends at end of stream
	            // (-1) or when either cancel is seen. A chunk read in the same step as a cancel is
	            // not counted.
	            while ((chunk = is.read(downloader.buffer, count, 1024)) >= 0 && !downloader.cancelled && !control.isCancelled()) {
	                count += chunk;
	                // Keeps 4096 bytes free so the next 1024-byte read fits. Starting at 262144,
	                // once count passes 258048 the buffer doubles to 524288, and later downloads
	                // keep the larger array.
	                if (count+4096 > downloader.buffer.length) {
	                    byte[] newByte = new byte[downloader.buffer.length*2];
	                    System.arraycopy(downloader.buffer, 0, newByte, 0, count);
	                    downloader.buffer = null;
	                    downloader.buffer = newByte;
	                }
	            }
	            if (!downloader.cancelled && !control.isCancelled()) {
		            // A network lost during the read is reported as code 2 even when bytes
		            // arrived.
		            if (!downloader.isConnected()) {
		                if (errorListener != null) {
		                    errorListener.onError(2, "No available Network");
		                }
		            } else if (count > 0) {
		                if (!downloader.cancelled && callback != null) {
	                		// The data is copied out because the next task on this thread
	                		// overwrites the shared buffer.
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
