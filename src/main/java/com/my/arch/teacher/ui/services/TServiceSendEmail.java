/*
 * Posts one send_mail request per intent and reports the server's reply. Each intent's extras are
 * copied into the fields, and call() then runs the nested task's doInBackground and onPostExecute
 * directly on the worker thread. Both steps read those shared fields, so they must be set before
 * call() runs. Nothing is sent when mf.isConnectingToInternet returns false.
 */
package com.my.arch.teacher.ui.services;

import com.my.arch.other.Constants;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.MyFunctions;

import org.json.JSONObject;

public class TServiceSendEmail extends IntentService
{
	/**
	 * Filled from the current intent's extras on every onHandleIntent and read by the nested task
	 * when it builds the POST; each field holds the last intent's value.
	 */
	String api_key = "";
	String tid = "";
	String template = "";
	String to = "";
	String name = "";
	String classcode = "";
	String classname = "";
	
	MyFunctions mf;
	public TServiceSendEmail() {
		super("ServiceMessageDeliver");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onHandleIntent(Intent intent) 
	{
		try
		{
			mf = new MyFunctions(this);
			
			// Any exception in this block, such as an intent with no extras, skips the send for
			// that intent without showing anything.
			api_key = intent.getExtras().getString("api_key");
			tid = intent.getExtras().getString("tid");
			template = intent.getExtras().getString("template");
			to = intent.getExtras().getString("to");
			name = intent.getExtras().getString("name");
			classcode = intent.getExtras().getString("classcode");
			classname = intent.getExtras().getString("classname");
			
			if(mf.isConnectingToInternet())	
			{
				call();
			}
		}
		catch(Exception e)
		{
			
		}
	}
	public class AsyncHttpPost extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... url) 
		{
			String response = null;

			try
			{
				// api_key is sent twice, as the Authorization header and as a form field,
				// alongside the other six fields.
				RestClient client = new RestClient(url[0]);
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddHeader("Authorization", api_key);
				
				client.AddParam("api_key", api_key);
				client.AddParam("tid", tid);
				client.AddParam("template", template);
				client.AddParam("to", to);
				client.AddParam("name", name);
				client.AddParam("classcode", classcode);
				client.AddParam("classname", classname);
				
				client.Execute(RestClient.RequestMethod.POST);
				
				response = client.getResponse();
			} 
			catch (Exception ex) 
			{
			}
			// Stays null if building or executing the request throws.
			return response;
		}
		@Override
		protected void onPostExecute(String result) 
		{			
			try
			{
				// A null or non-JSON reply fails here and lands in the catch's generic error
				// dialog; a reply with error true shows its message as a toast, and a successful
				// reply shows nothing.
				JSONObject jObject = new JSONObject(result);
	            
	            boolean error = jObject.getBoolean("error");
	            
	            if(error)
	            {
	            	String message = jObject.getString("message");
	            	
	            	mf.showToast(message);
	            }
	            else
	            {
	            	String message = jObject.getString("message");
	            }
			}
			catch(Exception e)
			{	
				mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
			}
		}
	}
	public void call()
	{
		AsyncHttpPost at=new AsyncHttpPost();
		// onHandleIntent already runs on the service's worker thread: the mail is sent and its
		// reply handled here, before the service takes the next intent or stops.
		at.onPostExecute(at.doInBackground(Constants.TCOMMON_API + "send_mail"));
	}
}
