package com.pridaza.bestiary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the purchase PendingIntent in the "ddd" extra from an activity, as the purchase screen
 * needs, and finishes; start failures are ignored.
 */
public class MRunEmptyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra this is null, and the throw from getIntentSender is caught below.
		final PendingIntent pdI = getIntent().getParcelableExtra("ddd");
		try {
			startIntentSender(pdI.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (Exception e) {}
		// Finishes whether or not the start succeeded.
		finish();
	}
}
