// Stand-in for Google Play services' GcmListenerService (play-services-gcm is not served here): the service whose
// onMessageReceived the app overrides. No push arrives on this host by itself: a test or a start command hands a
// message to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	/** Called with the sender and the message's data. */
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
