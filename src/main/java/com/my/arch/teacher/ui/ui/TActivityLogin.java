/*
 * Signs a teacher in and syncs their data to the local database. init opens the TDBAdapter,
 * applies the stored language, builds the progress dialog and wires the login, forgot-password and
 * sign-up links. A login tap checks the email and password, passes the password through mf.getMD5
 * and starts AsyncHttpPost: onPreExecute reads push and device ids from the database on the UI
 * thread, doInBackground posts them with the credentials, and onPostExecute saves the returned
 * profile, quick messages and batches before opening the home screen. The fields username,
 * password, push_id, unique_id and timestamp carry values between these steps.
 */
package com.my.arch.teacher.ui.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TActivityLogin extends AppCompatActivity implements View.OnClickListener 
{
	EditText etPassword, etUsername;
	Button btnLogin;
	TextView tvForgot, tvSignUp;
	ProgressDialog pd;
	
	/**
	 * Written by onClick and onPreExecute on the UI thread and read in doInBackground; AsyncTask
	 * runs onPreExecute before doInBackground, so these values are set by the time the request is
	 * built.
	 */
	String username = "", password = "", timestamp = "";
	String unique_id = "", push_id = "";
	
	TDBAdapter dba;
	MyFunctions mf;
	@Override
    public void onBackPressed() 
    {	
        super.onBackPressed();
        // Kills the app's own process, ending every activity in it, not just this one.
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the adapter opened in init.
		dba.close();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
    protected void onResume() 
    {
        super.onResume();
        
    	// Same language lookup as init: 0 or no rows gives English, 1 gives French, anything else
    	// English.
    	int language = 0;
        Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false) 
		{
				language=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
				cl.moveToNext();
		}
		
		switch(language)
		{
			case 0:
				Locale locale = new Locale("en");
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				break;
			case 1:
				Locale locale1 = new Locale("fr");
				Locale.setDefault(locale1);
				Configuration config1 = new Configuration();
				config1.locale = locale1;
				getBaseContext().getResources().updateConfiguration(config1, getBaseContext().getResources().getDisplayMetrics());
				break;
			default:
				Locale locale2 = new Locale("en");
				Locale.setDefault(locale2);
				Configuration config2 = new Configuration();
				config2.locale = locale2;
				getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
				break;
		}
    	
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Must come before any content is added, so it precedes setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		Display getOrient = getWindowManager().getDefaultDisplay();
		
		// All three branches request portrait, whatever the display's shape.
		if(getOrient.getWidth()==getOrient.getHeight())
		{
		      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 
		else 
		{ 
			if(getOrient.getWidth() < getOrient.getHeight())
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    } 
			else 
			{  
				 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		
		this.setContentView(R.layout.tlayout_login);
		
		ActionBar actionBar = getSupportActionBar();
		// The support action bar is hidden here in addition to the no-title window feature
		// requested above.
		actionBar.hide();
		
		this.init();
	}
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	@Override
	public void onStop() 
	{
		super.onStop();
	}
	private void init()
	{
		mf = new MyFunctions(TActivityLogin.this);
		
		//===================DECLARE THE DATABASE FILE======================//
		dba= new TDBAdapter(TActivityLogin.this);
		dba.open();
		
		//===================RECALL LANGUAGE SETTINGS=========================//
		int language = 0;
        Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false) 
		{
				language=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
				cl.moveToNext();
		}
		
		// Applied before the strings below are fetched, so the progress text and both link labels
		// come from the stored language.
		switch(language)
		{
			case 0:
				Locale locale = new Locale("en");
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				break;
			case 1:
				Locale locale1 = new Locale("fr");
				Locale.setDefault(locale1);
				Configuration config1 = new Configuration();
				config1.locale = locale1;
				getBaseContext().getResources().updateConfiguration(config1, getBaseContext().getResources().getDisplayMetrics());
				break;
			default:
				Locale locale2 = new Locale("en");
				Locale.setDefault(locale2);
				Configuration config2 = new Configuration();
				config2.locale = locale2;
				getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
				break;
		}
		
		pd = new ProgressDialog(TActivityLogin.this);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		// Not cancelable, so the user waits until onPostExecute dismisses it.
		pd.setCancelable(false);
		
		etUsername = (EditText)findViewById(R.id.etUsername);
		etPassword = (EditText)findViewById(R.id.etPassword);
		
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		
		// The sign-up link uses the tvResend id, which is why onClick routes tvResend to the
		// register screen.
		tvSignUp = (TextView)findViewById(R.id.tvResend);
		tvSignUp.setOnClickListener(this);
		// Wrapping the label in u tags and parsing it with Html.fromHtml shows it underlined.
		tvSignUp.setText(Html.fromHtml("<u>"+getResources().getString(R.string.str_register_info11)+"</u>"));
		
		tvForgot = (TextView)findViewById(R.id.tvForgot);
		tvForgot.setOnClickListener(this);
		String text = "" + getResources().getString(R.string.str_forgot_password);
		tvForgot.setText(Html.fromHtml(text));
	}
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.tvForgot:
				Intent in = new Intent(Intent.ACTION_VIEW);
				// Opens Constants.FORGOT_PASSWORD in whatever app handles ACTION_VIEW for that
				// URI, then closes the login screen.
				in.setData(Uri.parse(Constants.FORGOT_PASSWORD));
				startActivity(in);
				finish();
				break;
			case R.id.btnLogin:
				username = etUsername.getText().toString();
				password = etPassword.getText().toString();
				
				if(username.contains("@") && username.contains("."))
				{
					if(password.length()==0)
					{
						etPassword.setError(getResources().getString(R.string.str_invalid_password));
						return;
					}
					
					// From here on the field holds the mf.getMD5 result, which is what gets posted
					// and later stored by updateByID11; the next tap reads etPassword again, so it
					// is never hashed twice.
					password = mf.getMD5(password);
					
					if(mf.isConnectingToInternet())	
					{
						AsyncHttpPost at=new AsyncHttpPost();
						at.execute(Constants.TCOMMON_API + "login");
					}
					else
					{
						// Without a connection nothing is sent and only a dialog is shown.
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
					}
				}
				else
				{
					etUsername.setError(getResources().getString(R.string.str_register_error2));
				}
				
				break;
			case R.id.tvResend:
				Intent i = new Intent(TActivityLogin.this,TActivityRegister.class);
				startActivity(i);
				finish();
				break;
		}
	}
	public class AsyncHttpPost extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();

			// Record 1 of selectByID1 supplies the push and device ids; with several rows the last
			// one wins, and with none both keep their earlier values.
			Cursor c=dba.selectByID1(1);

			c.moveToFirst();
			while (c.isAfterLast() == false) 
			{
				push_id = c.getString(c.getColumnIndex("push_id"));
				unique_id = c.getString(c.getColumnIndex("unique_id"));
				c.moveToNext();
			}	
			
			// Taken in the Asia/Calcutta time zone on the UI thread just before the request.
			timestamp = mf.getTimestamp("Asia/Calcutta");
		}
		@Override
		protected String doInBackground(String... url) 
		{
			String response = null;

			try
			{
				 // Form-encoded POST of seven fields; platform is always "android" and version
				 // comes from Constants.
				 RestClient client = new RestClient(url[0]);
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				
				client.AddParam("username", username);
				client.AddParam("password", password);
				client.AddParam("push_id", push_id);
				client.AddParam("unique_id", unique_id);
				client.AddParam("platform", "android");
				client.AddParam("version", Constants.VERSION);
				client.AddParam("timestamp", timestamp);
				
				client.Execute(RestClient.RequestMethod.POST);
				
				response = client.getResponse();
			} 
			catch (Exception ex) 
			{
			}
			// Null when the request throws; onPostExecute then fails to parse it and shows the
			// error dialog.
			return response;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			// Dismissed first so the dialog closes on every outcome, including the parse-failure
			// path.
			pd.dismiss();
			
			try
			{
				JSONObject jObject = new JSONObject(result);
				
	            boolean error = jObject.getBoolean("error");
	            
	            // A server-side failure shows the server's message as a toast and leaves the user
	            // on this screen.
	            if(error)
	            {
	            	String message = jObject.getString("message");
	            	
	            	mf.showToast(message);
	            }
	            else
	            {
	            	// Every key is read with getString, so a reply missing any of them throws and
	            	// ends in the generic error dialog before anything is saved.
	            	String tid = jObject.getString("tid");
	            	String api_key = jObject.getString("api_key");
	            	String reset_code = jObject.getString("reset_code");
	            	String referral_code = jObject.getString("referral_code");
	            	String timezone = jObject.getString("timezone");
	            	String firstname = jObject.getString("firstname");
	            	String middlename = jObject.getString("middlename");
	            	String lastname = jObject.getString("lastname");
	            	String display_name = jObject.getString("display_name");
	            	String gender = jObject.getString("gender");
	            	String date_of_birth = jObject.getString("date_of_birth");
	            	String age = jObject.getString("age");
	            	String qualification = jObject.getString("qualification");
	            	String about_me = jObject.getString("about_me");
	            	String teacher_code = jObject.getString("teacher_code");
	            	String phone_number = jObject.getString("phone_number");
	            	String email_id = jObject.getString("email_id");
	            	String address = jObject.getString("address");
	            	String city = jObject.getString("city");
	            	String country = jObject.getString("country");
	            	String profile_photo_filename = jObject.getString("profile_photo_filename");
	            	String profile_photo_filepath = jObject.getString("profile_photo_filepath");
	            	String created_at = jObject.getString("created_at");
	            	String changed_at = jObject.getString("changed_at");
	            	String register_from = jObject.getString("register_from");
	            	String status = jObject.getString("status");
	            	String no_of_subscribers = jObject.getString("no_of_subscribers");
	            	String no_of_feedbacks = jObject.getString("no_of_feedbacks");
	            
	            	SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(TActivityLogin.this);
					// The API key goes to default SharedPreferences, separate from the profile row
					// written next.
					sprefs.edit().putString("api_key", api_key).apply();
	            	
	            	// Overwrites local record 1 with the hashed password, the ids gathered in
	            	// onPreExecute and the profile; the trailing "android", version and two "1"
	            	// values are fixed. A false return shows the error dialog and skips the sync
	            	// below.
	            	if(dba.updateByID11(1,tid,username,password,reset_code,referral_code,timezone,firstname,middlename,lastname,display_name,gender,date_of_birth,age,qualification,about_me,teacher_code,phone_number,email_id,address,city,country,profile_photo_filename,profile_photo_filepath,created_at,changed_at,register_from,unique_id,push_id,"android",Constants.VERSION,no_of_subscribers,no_of_feedbacks,"1","1"))
	            	{
	            		// Quick messages are replaced wholesale: the table is cleared, then each
	            		// array entry is inserted with its id, text and status.
	            		dba.deleteAll13();
	            		JSONArray quick_messages_array = jObject.getJSONArray("quick_messages");
		            	for(int i = 0; i < quick_messages_array.length(); i++)
		            	{
		            		JSONObject quickMessage = quick_messages_array.getJSONObject(i);
		            		
		            		String qid = quickMessage.getString("id");
				            String qmessage = quickMessage.getString("message");
				            String qstatus = quickMessage.getString("status");
				            
				            dba.insert13(qid,qmessage,qstatus);
		            	}
		            	
		            	// Batches are replaced the same way, each row tied to the teacher's tid
		            	// from this reply.
		            	dba.deleteAll3();
		            	
		            	JSONArray batches_array = jObject.getJSONArray("batches");
		            	for(int i = 0; i < batches_array.length(); i++)
		            	{
		            		JSONObject batch = batches_array.getJSONObject(i);
		            		
		            		String bid = batch.getString("bid");
				            String batch_code = batch.getString("batch_code");
				            // This local password is the batch's own and hides the field inside
				            // the loop; the field was already used by updateByID11 above.
				            String password = batch.getString("password");
				            String title = batch.getString("title");
				            String reference = batch.getString("reference");
				            String verification = batch.getString("verification");
				            String bcreated_at = batch.getString("created_at");
				            String bchanged_at = batch.getString("changed_at");
				            String bno_of_subscribers = batch.getString("no_of_subscribers");
				            String bstatus = batch.getString("status");
				            
				            dba.insert3(bid,tid,batch_code,password,title,reference,verification,bcreated_at,bchanged_at,bno_of_subscribers,bstatus);
		            	}
	            		
	            		// Reached only after both tables are rewritten; the login screen finishes
	            		// so back does not return to it.
	            		Intent in = new Intent(TActivityLogin.this,TActivityHome.class);
	            		startActivity(in);
	            		finish();
	            	}
	            	else
	            	{
	            		mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
	            	}
	            }
			}
			catch(Exception e)
			{	
				// A null or malformed reply, a missing key and errors from the sync loops all end
				// in this same generic dialog.
				mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
			}
		}
	}
}
