/*
 * Runs one timed script step; runStep itself posts the next tick.
 */
package com.pridaza.bestiary.helpers;

final class TickRunnable implements Runnable {
	final LuaHost host;

	TickRunnable(LuaHost host) {
		this.host = host;
	}

	@Override
	public final void run() {
		host.runStep();
	}
}
