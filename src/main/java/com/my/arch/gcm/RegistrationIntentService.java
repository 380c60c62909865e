package com.my.arch.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the push token for both splash screens. They wait for the local broadcast
 * "registrationComplete" and go on only when pref sentTokenToServer is true and the extra
 * push_id holds the token; the token reaches the server with login or register. The code names no
 * sender id, so the token is asked for this app's own package.
 */
public class RegistrationIntentService extends IntentService
{
	public RegistrationIntentService()
	{
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String token = "";
		try
		{
			token = InstanceID.getInstance(this).getToken(getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			sp.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
		}
		catch (Exception e)
		{
			sp.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
		}

		Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
		registrationComplete.putExtra("push_id", token);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
