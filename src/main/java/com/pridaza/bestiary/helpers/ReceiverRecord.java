/*
 * Pairs an intent filter with its broadcast receiver; registered is a flag that other code in the
 * package may change, and toString prints the receiver and filter.
 */
package com.pridaza.bestiary.helpers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

final class ReceiverRecord {

	final IntentFilter filter;
	final BroadcastReceiver receiver;
	boolean registered;
	
	ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
		this.filter = filter;
		this.receiver = receiver;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder(128);
		builder.append("Receiver{");
		builder.append(receiver);
		builder.append(" filter=");
		builder.append(filter);
		builder.append("}");
		return builder.toString();
	}
}
