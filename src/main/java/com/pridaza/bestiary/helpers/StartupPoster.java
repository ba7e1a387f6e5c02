package com.pridaza.bestiary.helpers;

/**
 * Sends the package name, the account name and the install id (the "F" preference) to the script, then runs
 * it twice.
 */
final class StartupPoster implements Runnable {
	private final String accountName;
	private final String installId;
	final LuaHost host;

	StartupPoster(LuaHost host, String accountName, String installId) {
		this.host = host;
		this.accountName = accountName;
		this.installId = installId;
	}

	@Override
	public final void run() {
		host.writeMessage(host.packageName, 101.0f);
		host.writeMessage(accountName, 102.0f);
		host.writeMessage(installId, 103.0f);
		host.runStep();
		host.runStep();
	}
}
