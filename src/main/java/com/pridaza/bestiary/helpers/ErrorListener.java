/*
 * Codes sent here: 1 downloader cancelled, 2 no network, 3 failed download, 101 token cancelled.
 */
package com.pridaza.bestiary.helpers;

public interface ErrorListener { void onError(int errId, String message); }
