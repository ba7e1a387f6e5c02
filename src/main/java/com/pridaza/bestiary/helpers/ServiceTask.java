/*
 * Sends its argument Bundle through the service and hands any non-null reply to the listener; it
 * returns false when no reply comes and true after delivery.
 */
package com.pridaza.bestiary.helpers;

import android.os.Bundle;

final class ServiceTask implements BooleanTask {
	private final Bundle args;
	private final BundleListener callback;
	final BService service;

	ServiceTask(BService service, Bundle params, BundleListener listener) {
		this.service = service;
		this.args = params;
		this.callback = listener;
	}

	@Override
	public final boolean execute() {
		Bundle bundle = service.sendRequest(args);
		if (bundle == null) {
			return false;
		}
		callback.deliver(bundle);
		return true;
	}
}
