/*
 * Queues message 10001 with a request id and a JSON array of the package name and the event name;
 * the script reads it on its next step.
 */
package com.pridaza.bestiary.helpers;

final class StringEventRunnable implements Runnable {
	final LuaHost host;
	private final String event;
	private final int requestId;

	StringEventRunnable(LuaHost host, String eventName, int requestId) {
		this.host = host;
		this.event = eventName;
		this.requestId = requestId;
	}

	@Override
	public final void run() {
		host.writeMessage("[\"" + host.packageName + "\",\"" + event + "\"]", 10001.0f, requestId);
	}
}
