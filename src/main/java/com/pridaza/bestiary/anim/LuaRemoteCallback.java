/*
 * Stores downloaded bytes under "remote" plus the name and queues a "callback_" call, both inside
 * the pendingCalls lock the other callbacks take.
 */
package com.pridaza.bestiary.anim;

import com.pridaza.bestiary.helpers.DownloadListener;

final class LuaRemoteCallback implements DownloadListener {

    final Lua owner;
	private final String callbackName;

	LuaRemoteCallback(Lua parent, String name) {
        owner = parent;
		callbackName = name;
	}

	@Override
	public final void onData(byte[] data) {
		synchronized(owner.pendingCalls) {
			owner.remoteBytes.put("remote" + callbackName, data);
			owner.pendingCalls.add("callback_" + callbackName);
		}
	}
}
