/*
 * Sends one text feedback from the student to the server. onHandleIntent opens the student
 * database and copies sid, tid, batch_code, feedback, timestamp and the api_key preference into
 * fields. connect() then either starts AsyncHttpPost against send_feedback or, when offline, shows
 * the poor-network toast. The task posts the fields as a form, and onPostExecute toasts any server
 * error before stopping the service.
 */
package com.my.arch.student.ui.services;

import com.my.arch.other.Constants;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;

import org.json.JSONObject;

public class SServiceSendFeedback extends IntentService {

	MyFunctions mf;
	SDBAdapter dba;
	String tid= "", feedback= "", timestamp= "", sid= "", batch_code= "", api_key= "";

	public SServiceSendFeedback() {
		super("ServiceSendFeedback");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onHandleIntent(Intent intent) {
		try {
			mf= new MyFunctions(this);
			dba= new SDBAdapter(this);
			dba.open();
			sid= intent.getExtras().getString("sid");
			tid= intent.getExtras().getString("tid");
			batch_code= intent.getExtras().getString("batch_code");
			feedback= intent.getExtras().getString("feedback");
			timestamp= intent.getExtras().getString("timestamp");
			api_key= PreferenceManager.getDefaultSharedPreferences(this).getString("api_key", "");
			connect();
		}
		catch (Exception ex) {
			mf.showToast(getResources().getString(R.string.str_poor_network));
		}
	}

	public void connect() {
		if (mf.isConnectingToInternet()) {
			AsyncHttpPost at= new AsyncHttpPost();
			at.execute(Constants.SCOMMON_API + "send_feedback");
		}
		else {
			mf.showToast(getResources().getString(R.string.str_poor_network));
		}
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
				client.AddParam("tid", tid);
				client.AddParam("batch_code", batch_code);
				// The type is fixed to text with an empty filename, so no attachment is sent.
				client.AddParam("type", "text");
				client.AddParam("body", feedback);
				client.AddParam("filename", "");
				// created_at is the caller's timestamp from the intent, not the time of sending.
				client.AddParam("created_at", timestamp);
				client.Execute(RestClient.RequestMethod.POST);
				return client.getResponse();
			}
			catch (Exception ex) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null result from a failed request throws here and falls through to the generic
				// exception toast.
				JSONObject jObject= new JSONObject(result);
				boolean error= jObject.getBoolean("error");
				if (error) {
					String message= jObject.getString("message");
					mf.showToast(message);
				}
				else {
					jObject.getString("message");
				}
			}
			catch (Exception ex) {
				mf.showToast(getResources().getString(R.string.str_exception));
			}
			SServiceSendFeedback.this.stopSelf();
		}
	}
}
