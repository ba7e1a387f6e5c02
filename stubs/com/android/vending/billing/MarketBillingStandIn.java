// STAND-IN, not the market's code: the market billing service that BService binds. Every request
// is answered as unpaid: a purchase request gets its checkout PendingIntent, and no purchase is
// ever reported (the market would broadcast one after payment; this never does).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MarketBillingStandIn extends IMarketBillingService.Stub {
	private final Context context;
	private long requestId = 0;

	public MarketBillingStandIn(Context context) {
		this.context = context;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", ++requestId);
		if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
			Intent checkout = new Intent("com.android.vending.billing.CHECKOUT").setPackage("com.android.vending")
					.putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
		}
		return response;
	}
}
