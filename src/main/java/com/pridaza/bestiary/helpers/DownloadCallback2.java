package com.pridaza.bestiary.helpers;

/**
 * Receives a downloaded body as an array owned by the receiver.
 */
public interface DownloadCallback2 { void onData(byte[] data); }
