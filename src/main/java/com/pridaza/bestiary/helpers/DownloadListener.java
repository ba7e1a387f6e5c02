/*
 * Receives a successful body as a new array holding exactly the bytes read.
 */
package com.pridaza.bestiary.helpers;

public interface DownloadListener { void onData(byte[] data); }
