package com.pridaza.bestiary.helpers;

import android.content.Intent;

import java.util.ArrayList;

final class PendingIntents {
	final Intent intent;
	final ArrayList receivers;
	
	PendingIntents(Intent intent, ArrayList receivers) {
		this.intent = intent;
		this.receivers = receivers;
	}
}
