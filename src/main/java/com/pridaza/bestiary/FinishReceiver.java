/*
 * Finishes the given activity on any broadcast it receives; CybMain registers it for the close
 * request.
 */
package com.pridaza.bestiary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FinishReceiver extends BroadcastReceiver {

	final CybMain		mainActivity;
	private final Activity	activity;

	FinishReceiver(final CybMain mainActivity, final Activity activity) {
		super();
		this.mainActivity = mainActivity;
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context cont, final Intent intent) {
		activity.finish();
	}	
}
