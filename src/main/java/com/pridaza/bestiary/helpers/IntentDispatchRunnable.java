/*
 * On the handler thread, takes a fresh request id under the host lock, stores the intent under it,
 * sends the intent's action to the script as message 30001, and runs the script at once so it can
 * ask for the extras with message 10012.
 */
package com.pridaza.bestiary.helpers;

import android.content.Intent;

final class IntentDispatchRunnable implements Runnable {
	final LuaHost host;
	private final Intent intent;
	private final String action;

	IntentDispatchRunnable(LuaHost host, Intent intent, String payload) {
		this.host = host;
		this.intent = intent;
		this.action = payload;
	}

	@Override
	public final void run() {
		int requestId;
		synchronized (host.lock) {
			requestId = host.requestCounter++;
		}
		host.intents.put(requestId, intent);
		host.writeMessage(action, 30001.0f, requestId);
		host.runStep();
	}
}
