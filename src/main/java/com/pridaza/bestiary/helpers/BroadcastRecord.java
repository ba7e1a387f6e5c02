/*
 * Holds a broadcast intent with an untyped list of receivers, both fixed at construction.
 */
package com.pridaza.bestiary.helpers;

import android.content.Intent;

import java.util.ArrayList;

final class BroadcastRecord {
	final Intent intent;
	final ArrayList receivers;
	
	BroadcastRecord(Intent intent, ArrayList receivers) {
		this.intent = intent;
		this.receivers = receivers;
	}
}
