/*
 * Handles a failed load: it drops any downloaded bytes, cancels the open HTTP request if there is
 * one, wakes the threads waiting on pendingLock, and passes the error code and message on
 * unchanged to the owner's error listener.
 */
package com.pridaza.bestiary.helpers;

final class ErrorCallback implements ErrorListener {
	final PackedAssets owner;

	ErrorCallback(PackedAssets owner) {
		this.owner = owner;
	}

	@Override
	public final void onError(int error, String errorMessage) {
		owner.downloaded = null;
		if (owner.httpHandle != null) {
			owner.httpHandle.cancel();
		}
		synchronized (owner.pendingLock) {
			owner.pendingLock.notifyAll();
			owner.notifyLoaded();
		}
		if (owner.errorListener != null) {
			owner.errorListener.onError(error, errorMessage);
		}
	}
}
