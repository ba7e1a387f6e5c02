package com.pridaza.bestiary.anim;

import com.pridaza.bestiary.helpers.DownloadListener;
import com.pridaza.bestiary.helpers.PackedAssets;

final class LuaByteCallback implements DownloadListener {

    final Lua owner;
	private final String callbackName;

	LuaByteCallback(Lua parent, String name) {
        owner = parent;
		callbackName = name;
	}

	@Override
	public final void onData(byte[] data) {
		synchronized (owner.pendingCalls) {
            // Moves the downloaded asset pack from the pending table into the loader; the script
            // callback runs later from pendingCalls.
            PackedAssets parent = (PackedAssets) owner.remoteAssets.get(callbackName);
			// add the read GFX file to the asset loader, so anim can later load it
            owner.remoteAssets.remove(callbackName);
            owner.assets.addParent(parent);
            owner.pendingCalls.add("callback_" + callbackName);
		}
	}
}
