package com.pridaza.bestiary.anim;

import com.pridaza.bestiary.helpers.ErrorListener;

final class LuaQuietErrorCallback implements ErrorListener {

    final Lua owner;
	private final String callbackName;

	LuaQuietErrorCallback(Lua parent, String name) {
        owner = parent;
		callbackName = name;
	}

	@Override
	public final void onError(int error, String message) {
		// queues the error call only, the pending remote asset is left in place
		synchronized (owner.pendingCalls) {
			owner.pendingCalls.add("error_" + callbackName);
		}
	}
}
