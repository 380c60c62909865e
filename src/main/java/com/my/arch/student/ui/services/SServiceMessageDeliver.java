/*
 * Reports to the server that one message reached this device. onHandleIntent, on the service's
 * worker thread, reads mid and sid from the intent extras, the api_key preference and the current
 * timestamp, and if online hands them to AsyncHttpPost, which posts them to the message_deliver
 * endpoint. onPostExecute shows the server's message when it flags an error, then stops the
 * service.
 */
package com.my.arch.student.ui.services;

import com.my.arch.other.Constants;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.MyFunctions;

import org.json.JSONObject;

public class SServiceMessageDeliver extends IntentService {

	MyFunctions mf;
	/**
	 * Set by onHandleIntent before call(); the task reads them later, so they must be assigned
	 * first.
	 */
	String mid= "", timestamp= "", sid= "", api_key= "";

	public SServiceMessageDeliver() {
		super("ServiceMessageDeliver");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onHandleIntent(Intent intent) {
		try {
			mf= new MyFunctions(this);
			mid= intent.getExtras().getString("mid");
			sid= intent.getExtras().getString("sid");
			// An unset preference yields an empty api_key, which is still sent.
			api_key= PreferenceManager.getDefaultSharedPreferences(this).getString("api_key", "");
			timestamp= "" + mf.getTimestamp();
			if (mf.isConnectingToInternet()) {
				call();
			}
		}
		catch (Exception ex) {}
	}

	public void call() {
		AsyncHttpPost at= new AsyncHttpPost();
		at.execute(Constants.SCOMMON_API + "message_deliver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public class AsyncHttpPost extends AsyncTask<String, String, String> {

		public AsyncHttpPost() {}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				RestClient client= new RestClient(params[0]);
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddParam("api_key", api_key);
				client.AddParam("sid", sid);
				client.AddParam("mid", mid);
				client.AddParam("delivered_at", timestamp);
				client.Execute(RestClient.RequestMethod.POST);
				return client.getResponse();
			}
			catch (Exception ex) {
				// A null result makes new JSONObject throw in onPostExecute, so a network failure
				// ends in the generic exception toast.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jObject= new JSONObject(result);
				boolean error= jObject.getBoolean("error");
				if (error) {
					String message= jObject.getString("message");
					mf.showToast(message);
				}
				else {
					// A success reply must still carry message; without it getString throws and
					// the exception toast shows.
					jObject.getString("message");
				}
			}
			catch (Exception ex) {
				mf.showToast(getResources().getString(R.string.str_exception));
			}
			SServiceMessageDeliver.this.stopSelf();
		}
	}
}
