package com.pridaza.bestiary.helpers;

/**
 * Sends the package name, the account name and the saved "F" preference to the script, then runs
 * it twice.
 */
final class StartupPoster implements Runnable {
	private final String accountName;
	private final String savedValue;
	final LuaHost host;

	StartupPoster(LuaHost host, String accountName, String savedValue) {
		this.host = host;
		this.accountName = accountName;
		this.savedValue = savedValue;
	}

	@Override
	public final void run() {
		host.writeMessage(host.packageName, 101.0f);
		host.writeMessage(accountName, 102.0f);
		host.writeMessage(savedValue, 103.0f);
		host.runStep();
		host.runStep();
	}
}
