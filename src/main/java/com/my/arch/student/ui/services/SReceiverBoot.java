package com.my.arch.student.ui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SReceiverBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		try {
			Intent i= new Intent(arg0, SMessageService.class);
			arg0.startService(i);
		}
		catch (Exception e) {}
	}
}
