/*
 * On a failed download, drops the pending remote asset and queues an "error_" call for the name,
 * under the pendingCalls lock the other callbacks also take.
 */
package com.pridaza.bestiary.anim;

import com.pridaza.bestiary.helpers.ErrorListener;

final class LuaErrorCallback implements ErrorListener {

    final Lua owner;
    private final String callbackName;
    
    LuaErrorCallback(Lua parent, String name) {
    	owner = parent;
    	callbackName = name;
    }
    
    @Override
    public final void onError(int error, String message) {
		synchronized (owner.pendingCalls) {
			owner.remoteAssets.remove(callbackName);
			owner.pendingCalls.add("error_" + callbackName);
		}   	
    }

}
