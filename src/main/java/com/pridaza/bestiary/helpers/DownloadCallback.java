/*
 * Handles downloaded bytes for a PackedAssets. It stores the bytes and reads their decompressed
 * length and file count under loadLock. It then wakes every thread waiting on pendingLock. Valid
 * data goes on to the progress listener; invalid data is dropped and reported as error 1001.
 */
package com.pridaza.bestiary.helpers;

final class DownloadCallback implements DownloadListener {
	final PackedAssets owner;

	DownloadCallback(PackedAssets owner) {
		this.owner = owner;
	}

	@Override
	public final void onData(byte[] data) {
		owner.downloaded = data;
		int decompLen, decompCount;
		synchronized (owner.loadLock) {
			decompLen = BuffHelper.getDecompressedBuffLength(owner.downloaded);
			decompCount = BuffHelper.getDecompressedFileNums(owner.downloaded);
		}
		// The data is accepted only if the decompressed length is 1 to 1048575 bytes and the file
		// count is 1 to 255; for example, a length of 0 or a count of 256 fails.
		boolean decompValid = decompLen > 0 && decompLen < 1024 * 1024 && decompCount > 0 && decompCount < 256;
		if (decompValid) {
			synchronized (owner.pendingLock) {
				owner.pendingLock.notifyAll();
				owner.notifyLoaded();
			}
			if (owner.progressListener != null) {
				owner.progressListener.onData(data);
			}
		} else {
			// Rejected bytes are cleared before the waiters are woken, so the woken threads find
			// no buffer.
			owner.downloaded = null;
			synchronized (owner.pendingLock) {
				owner.pendingLock.notifyAll();
				owner.notifyLoaded();
			}
			if (owner.errorListener != null) {
				owner.errorListener.onError(1001, "DOWNLOAD ERROR");
			}
		}
	}
}
