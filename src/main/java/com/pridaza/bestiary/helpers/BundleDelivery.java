/*
 * Passes a Bundle to the service's LuaHost, tagged with the request id fixed at construction, so
 * the script can match the reply to its request.
 */
package com.pridaza.bestiary.helpers;

import android.os.Bundle;

final class BundleDelivery implements BundleListener {
	private final int requestId;
	final BService service;

	BundleDelivery(BService service, int requestId) {
		this.service = service;
		this.requestId = requestId;
	}

	@Override
	public final void deliver(Bundle response) {
		service.host.postResponse(requestId, response);
	}
}
