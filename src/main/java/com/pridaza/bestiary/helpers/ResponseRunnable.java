/*
 * Stores a service response Bundle under its request id and reads an int and a long from it. The
 * keys are the strings the script set as stringArgs 4 and 5. It sends the long as text and the int
 * as data in message 20001, then runs the script.
 */
package com.pridaza.bestiary.helpers;

import android.os.Bundle;

final class ResponseRunnable implements Runnable {
	final LuaHost host;
	private final int respId;
	private final Bundle bundle;

	ResponseRunnable(LuaHost host, int respId, Bundle bundle) {
		this.host = host;
		this.respId = respId;
		this.bundle = bundle;
	}

	@Override
	public final void run() {
		host.bundles.put(respId, bundle);
		String intKey = (host.stringArgs.containsKey(4) ? (String)host.stringArgs.get(4) : null);
		String longKey = (host.stringArgs.containsKey(5) ? (String)host.stringArgs.get(5) : null);
		// Bundle getters return 0 for a missing key.
		int ret = bundle.getInt(intKey);
		long currentTime = bundle.getLong(longKey);
		host.writeMessage("" + currentTime, 20001.0f, respId, ret);
		host.runStep();
	}
}
