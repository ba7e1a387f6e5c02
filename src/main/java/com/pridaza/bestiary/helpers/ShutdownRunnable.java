/*
 * Stops a LuaHost on its handler thread. It releases and clears the script, quits the looper and
 * nulls the handler. It then runs each pending task once and sets stopped, so that runStep does
 * nothing afterwards.
 */
package com.pridaza.bestiary.helpers;

import android.os.Looper;

import java.util.Iterator;
import java.util.Map;

final class ShutdownRunnable implements Runnable {
	final LuaHost host;

	ShutdownRunnable(LuaHost host) {
		this.host = host;
	}

	@Override
	public final void run() {
		if (host.luaScript != null) {
			synchronized (host.lock) {
				host.luaScript.release();
				host.luaScript = null;
			}
		}
		if (host.handler != null && host.quitOnShutdown) {
			synchronized (host.lock) {
				Looper l = host.handler.getLooper();
				if (l != null) {
					l.quit();
				}
				// With handler null, the post methods stop queueing work.
				host.handler = null;
			}
		}
		synchronized (host.lock) {
			// The stopped check keeps the pending tasks from running a second time if shutdown
			// runs again.
			if (!host.stopped) {
				Iterator i = host.pendingTasks.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry)i.next();
					Runnable result = (Runnable)entry.getValue();
					result.run();
				}
				host.pendingTasks.clear();
			}
			host.stopped = true;
		}
	}
}
