/*
 * Runs as an unbound started service that keeps itself scheduled: each start re-arms a repeating
 * one-minute alarm aimed at SReceiverInterval, which starts the service again. Each start also
 * reopens the student database and, when online, queries the batches cursor. AsyncHttpPost gathers
 * the sid and the comma-joined batch codes on the UI thread, posts them as a form, and
 * onPostExecute resets both fields.
 */
package com.my.arch.student.ui.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;

import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SMessageService extends Service {

	MyFunctions mf;
	SDBAdapter dba;
	/**
	 * Filled by AsyncHttpPost.onPreExecute and cleared in onPostExecute; batches is appended to,
	 * so it must start empty.
	 */
	String batches= "", sid= "";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Done before the try block so the next start stays scheduled even when the database or
		// network step throws.
		restartService();
		try {
			mf= new MyFunctions(this);
			// Each start opens a fresh adapter, so the one from the previous start is closed
			// first.
			if (dba != null) dba.close();
			dba= new SDBAdapter(this);
			dba.open();
			if (mf.isConnectingToInternet()) {
				Cursor cs= dba.selectAllOrderByLASTTS3();
				cs.getCount();
				cs.close();
			}
		}
		catch (Exception ex) {}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dba.close();
	}

	// Re-arms the alarm that starts this service again through SReceiverInterval
	private void restartService() {
		Intent intent= new Intent(this, SReceiverInterval.class);
		// A fixed request code with the same intent resolves to the same PendingIntent, so
		// re-arming replaces the alarm instead of adding another.
		PendingIntent pendingIntent= PendingIntent.getBroadcast(getApplicationContext(), 233824454, intent, 0);
		AlarmManager alarmManager= (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device; the first fire is 60,000 ms (one minute) from now, then
		// every minute after.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, 60000, pendingIntent);
	}

	public class AsyncHttpPost extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Cursor c= dba.selectByID1(1);
			// Only the first row's sid is read; with no rows, sid keeps its previous value.
			c.moveToFirst();
			if (!c.isAfterLast()) {
				sid= c.getString(c.getColumnIndex("sid"));
				c.moveToNext();
			}
			Cursor cs= dba.selectAllOrderByLASTTS3();
			int rcount= cs.getCount();
			int counter= 0;
			cs.moveToFirst();
			while (!cs.isAfterLast()) {
				// With three codes A, B, C, rcount is 3 and only counter 2 skips the comma, giving
				// A,B,C; an empty cursor leaves batches empty.
				String bid= cs.getString(cs.getColumnIndex("batch_code"));
				// Joins all batch codes with commas
				if (counter == rcount - 1) batches+= bid;
				else batches+= bid + ",";
				counter++;
				cs.moveToNext();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpClient= new DefaultHttpClient();
				HttpPost httpPost= new HttpPost(params[0]);
				ArrayList<NameValuePair> postParameters= new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("sid", sid));
				postParameters.add(new BasicNameValuePair("batches", batches));
				UrlEncodedFormEntity formEntity= new UrlEncodedFormEntity(postParameters);
				httpPost.setEntity(formEntity);
				HttpResponse httpResponse= httpClient.execute(httpPost);
				BufferedReader inputStreamReader= new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				StringBuffer sb= new StringBuffer("");
				String line= "";
				String NL= System.getProperty("line.separator");
				while ((line= inputStreamReader.readLine()) != null) {
					sb.append(line + NL);
				}
				inputStreamReader.close();
				String result= sb.toString();
				return result;
			}
			catch (Exception ex) {
				// On failure the exception text is returned as the result, so it arrives through
				// the same path as a server reply.
				return ex.toString();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			batches= "";
			sid= "";
		}
	}
}
