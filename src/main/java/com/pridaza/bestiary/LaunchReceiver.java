/*
 * On any broadcast it receives, starts MRunEmptyActivity in a new task through the activity. It
 * passes on the PendingIntent found under the extra ddd and ignores start failures.
 */
package com.pridaza.bestiary;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LaunchReceiver extends BroadcastReceiver {
	final CybMain		mainActivity;

	LaunchReceiver(CybMain mainActivity) {
		super();
		this.mainActivity = mainActivity;
	}

	@Override
	public final void onReceive(final Context cont, final Intent intent) {
		final PendingIntent pdI = intent.getParcelableExtra("ddd");
		try {
			final Intent i = new Intent(cont,MRunEmptyActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("ddd",pdI);
			mainActivity.startActivity(i);
		} catch (Exception e) {}
	}	
}
