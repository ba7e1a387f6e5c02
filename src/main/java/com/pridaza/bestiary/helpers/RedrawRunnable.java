/*
 * Runs one script step on the handler thread when the script asks for it with message 10007.
 */
package com.pridaza.bestiary.helpers;

final class RedrawRunnable implements Runnable {
	final LuaHost host;

	RedrawRunnable(LuaHost host) {
		this.host = host;
	}

	@Override
	public final void run() {
		host.runStep();
	}
}
