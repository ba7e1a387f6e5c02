/*
 * Forwards every broadcast it receives to BService as a start command with "meth" 2, carrying the
 * original intent in the "prd" extra.
 */
package com.pridaza.bestiary.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BillingReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Context appContext = context.getApplicationContext();
		Intent bServiceIntent = new Intent(appContext, BService.class);
		bServiceIntent.putExtra("meth", 2);
		bServiceIntent.putExtra("prd", intent);
		appContext.startService(bServiceIntent);
	}

}
