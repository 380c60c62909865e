/*
 * Receives the repeating alarm set by SMessageService and starts that service again, ignoring any
 * start failure.
 */
package com.my.arch.student.ui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SReceiverInterval extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent i= new Intent(context, SMessageService.class);
			context.startService(i);
		}
		catch (Exception e) {}
	}
}
