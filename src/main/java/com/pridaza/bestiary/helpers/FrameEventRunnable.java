/*
 * Queues message 70001 with a request id and a one-element JSON array holding the package name;
 * the script only sees it on its next step.
 */
package com.pridaza.bestiary.helpers;

final class FrameEventRunnable implements Runnable {
	final LuaHost host;
	private final int requestId;

	FrameEventRunnable(LuaHost host, int requestId) {
		this.host = host;
		this.requestId = requestId;
	}

	@Override
	public final void run() {
		host.writeMessage("[\"" + host.packageName + "\"]", 70001.0f, requestId);
	}
}
