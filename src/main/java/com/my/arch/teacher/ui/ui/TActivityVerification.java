/*
 * Lets the user confirm a six-character code sent by SMS before going back to the login screen. At
 * startup it applies the stored language, then loads an id, a reset code and a phone number from
 * row 1 of a local table. It fills the phone field and, when the launching intent's "SEND" extra
 * is "1", sends the SMS right away. The verify button and the resend link set the shared field
 * step and then start AsyncHttpPost. That task reads step on both its background and UI threads to
 * choose the form fields and how to judge the reply, so step must be set before execute.
 */
package com.my.arch.teacher.ui.ui;

import com.my.arch.other.Constants;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TActivityVerification extends AppCompatActivity implements View.OnClickListener
{	
	MyFunctions mf;
	EditText etDialog1,etDialog2;
	TextView tvResend;	
	Dialog dialog;
	Button btnDialog1;	
	ProgressDialog pd;
	TDBAdapter dba;
	/**
	 * tid and reset_code are loaded in init from row 1; reset_code is the code placed in the
	 * outgoing SMS, while vreset_code holds what the user typed.
	 */
	String tid="",reset_code="";
	String vreset_code="";
	String phone_number="";
	/**
	 * 1 means an SMS send and 2 means code verification; it stays 0 until the first request, and
	 * the async task reads it when it finishes, not when it starts.
	 */
	int step=0;
	
	/**
	 * Opens the login screen explicitly and finishes, so back always leads there whatever the back
	 * stack holds.
	 */
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		Intent in=new Intent(TActivityVerification.this,TActivityLogin.class);
    	startActivity(in);
    	finish();
	}
	
	/**
	 * Closes the adapter opened in init, which runs from onCreate and so always comes first.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dba.close();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	/**
	 * Re-reads the language row on every resume, so a change made on another screen applies on
	 * return; 0 or any unknown value gives English and 1 gives French.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		int lang = 0;
		  
		  // If no row is found, lang stays 0 and English is used; a non-numeric value makes
		  // parseInt throw NumberFormatException.
		  Cursor cl = dba.selectByID101(1);
			cl.moveToFirst();
			while(cl.isAfterLast() == false)
			{
				lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
				cl.moveToNext();
			}
			switch (lang) 
			{
			case 0:
				Locale.setDefault(Locale.ENGLISH);
		        Configuration configs = new Configuration();
		        configs.locale = Locale.ENGLISH;
		        super.getBaseContext().getResources().updateConfiguration(configs, super.getBaseContext().getResources().getDisplayMetrics());
				break;
			
			case 1:
				Locale.setDefault(Locale.FRENCH);
		        Configuration config1 = new Configuration();
		        config1.locale = Locale.FRENCH;
		        super.getBaseContext().getResources().updateConfiguration(config1, super.getBaseContext().getResources().getDisplayMetrics());
				break;

			default:
				Locale.setDefault(Locale.ENGLISH);
		        Configuration config2 = new Configuration();
		        config2.locale = Locale.ENGLISH;
		        super.getBaseContext().getResources().updateConfiguration(config2, super.getBaseContext().getResources().getDisplayMetrics());
				break;
			}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Display getOrient = getWindowManager().getDefaultDisplay();
		
        // All three branches request portrait, so the screen is portrait whatever the display's
        // shape.
        if(getOrient.getWidth() == getOrient.getHeight())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(getOrient.getWidth() < getOrient.getHeight())
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
                
		// The layout must be set before init, because init looks up views with findViewById.
		setContentView(R.layout.tlayout_registration_confirmation);
		
		init();	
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

	/**
	 * The adapter is opened first because every later step queries it; the language row is seeded,
	 * the action bar and progress dialog are set up, and then stored values are loaded into the
	 * form.
	 */
	private void init()	
	{
		mf = new MyFunctions(TActivityVerification.this);	
		
		dba=new TDBAdapter(this);
		dba.open();	
		
		int lang = 0;
		
		  Cursor cl = dba.selectByID101(1);
			// On first run it inserts "0" so later reads in onResume find a row; lang stays 0,
			// giving English.
			if(cl.getCount() == 0)
			{
				dba.insert101("0");
			}
			else
			{
				cl.moveToFirst();
				while(cl.isAfterLast() == false)
				{
					lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
					cl.moveToNext();
				}
			}
		  
			switch (lang) 
				{
				case 0:
					Locale.setDefault(Locale.ENGLISH);
			        Configuration configs = new Configuration();
			        configs.locale = Locale.ENGLISH;
			        super.getBaseContext().getResources().updateConfiguration(configs, super.getBaseContext().getResources().getDisplayMetrics());
					break;
				
				case 1:
					Locale.setDefault(Locale.FRENCH);
			        Configuration config1 = new Configuration();
			        config1.locale = Locale.FRENCH;
			        super.getBaseContext().getResources().updateConfiguration(config1, super.getBaseContext().getResources().getDisplayMetrics());
					break;

				default:
					Locale.setDefault(Locale.ENGLISH);
			        Configuration config2 = new Configuration();
			        config2.locale = Locale.ENGLISH;
			        super.getBaseContext().getResources().updateConfiguration(config2, super.getBaseContext().getResources().getDisplayMetrics());
					break;
				}
		  
		  
		ActionBar bar =getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));
		bar.setTitle(R.string.str_account_verification);	
		
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		// Not cancelable, so the user can't dismiss it while a request is running.
		pd.setCancelable(false);
		
		etDialog1 = (EditText)findViewById(R.id.etDialog1);
		etDialog2 = (EditText)findViewById(R.id.etDialog2);	
		
		btnDialog1 = (Button)findViewById(R.id.btnDialog1);
		btnDialog1.setOnClickListener(this);
		
		tvResend = (TextView)findViewById(R.id.tvResend);	
		tvResend.setOnClickListener(this);	
		tvResend.setText(Html.fromHtml("<u>"+getResources().getString(R.string.str_resend_code)+"</u>"));
		
		// If the last row repeats, its values win; with no row, all three fields stay "" and the
		// phone field is left blank.
		Cursor c = dba.selectByID1(1);
		c.moveToFirst();
		while(c.isAfterLast() == false)
		{	
			tid = c.getString(c.getColumnIndex("tid"));	
			
			reset_code = c.getString(c.getColumnIndex("reset_code"));		
			
			phone_number = c.getString(c.getColumnIndex("phone_number"));
			
			c.moveToNext();
		}
		
		etDialog1.setText(phone_number);
		
		// This depends on the intent carrying extras with a "SEND" key; without them getExtras or
		// getString returns null and the call throws NullPointerException.
		if(getIntent().getExtras().getString("SEND").equals("1"))
		{
			sendSMS();
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{			
		case R.id.btnDialog1:
			verify();
			break;			
			
		case R.id.tvResend:
			sendSMS();
			break;			
		}		
	}

	/**
	 * Only lengths are checked: a phone shorter than 10 characters shows an alert dialog, and a
	 * code other than exactly 6 characters, such as "12345", shows a field error. Only input that
	 * passes both checks is sent.
	 */
	private void verify()
	{
		vreset_code = etDialog2.getText().toString();
		phone_number = etDialog1.getText().toString();
		
		if(phone_number.length()<10)
		{
			mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_register_error3));
		}
		else if(vreset_code.length()!=6)
		{
			etDialog2.setError(getResources().getString(R.string.str_register_error6));				
		}
		else
		{		
			// step is set before the task starts because doInBackground and onPostExecute both
			// read it.
			step = 2;	
			
			if(mf.isConnectingToInternet())
			{
				String url = "";
				
				switch (step) 
				{				
				case 1:
					url = Constants.SMS_GATEWAY + "?workingkey=YOUR_WORKING_KEY&to="+phone_number+"&sender=ARCHTW&message=Your%20confirmation%20code%20for%20arch%20is%20"+reset_code;
					break;
				
				case 2:
					url = Constants.TCOMMON_API + "verify_code.php";
					break;

				default:
					break;
				}
				AsyncHttpPost at = new AsyncHttpPost(); 
				at.execute(url);
			}
			else
			{
				mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
			}
		}
	}
	
	/**
	 * step was just set to 1, so the switch below always builds the gateway URL. The phone is read
	 * again from the field, so edits take effect, and the number and stored reset_code are joined
	 * into the query string as they are, without encoding.
	 */
	private void sendSMS()
	{
		step = 1;	
		
		if(mf.isConnectingToInternet())
		{
			phone_number = etDialog1.getText().toString();
			
			String url = "";
			
			switch (step) 
			{				
			case 1:
				url = Constants.SMS_GATEWAY + "?workingkey=YOUR_WORKING_KEY&to="+phone_number+"&sender=ARCHTW&message=Your%20confirmation%20code%20for%20arch%20is%20"+reset_code;
				break;
			
			case 2:
				url = Constants.TCOMMON_API + "verify_code.php";
				break;

			default:
				break;
			}
			AsyncHttpPost at = new AsyncHttpPost(); 
			at.execute(url);
		}
		else
		{
			mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
		}
	}
	
	/**
	 * Shows the shared progress dialog, makes the request off the main thread, and returns the
	 * reply body as a string for onPostExecute.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> 
	{
		@Override
	    protected void onPreExecute() 
		{
			super.onPreExecute();
			
			TActivityVerification.this.pd.setMessage(getResources().getString(R.string.str_wait_loading));
	        TActivityVerification.this.pd.show();
	    }
	    
		@Override
	    protected String doInBackground(String... params) 
	    {
	        try 
	        {
	        	HttpClient client = new DefaultHttpClient(); 
	        	HttpPost post = new HttpPost(params[0]);
	        	    	
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	        	
	        	// Form fields are added only for step 2; a step 1 request goes out with an empty
	        	// form and all its data in the URL.
	        	switch (step)
	        	{
	        	case 2:
	        		postParameters.add(new BasicNameValuePair("tid", tid));
	        		postParameters.add(new BasicNameValuePair("reset_code", vreset_code));
	        		postParameters.add(new BasicNameValuePair("phone_number", phone_number));
	        		break;
					
				default:
					break;
				}        	        
	        	
	        	UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
				post.setEntity(formEntity);
	        	
				HttpResponse response = client.execute(post);
	        	
				// Reads the whole body line by line and adds the platform separator after each
				// line; the trailing separator is removed later by trim.
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String NL = System.getProperty("line.separator");
				String line;
				while ((line = in.readLine()) != null)
				{
					sb.append(line + NL);
				}
				in.close();
				return sb.toString();
	 
	        }
	        catch (Exception e)
	        {        	  
	        	// On any exception, the exception text is returned as if it were the reply. In
	        	// step 2 this text is non-empty, so the error dialog is shown.
	        	return e.toString();
	        }	        
	    }
	    
		@Override
	    protected void onPostExecute(String result) 
	    {	    
			
			// The dialog is dismissed before the reply is judged, so it closes on every outcome.
			pd.dismiss();
	        	
        	result = result.trim();	        	
        	
        	switch (step) 
        	{
			case 1:
				// The send counts as successful only if the gateway reply contains the text
				// "Message GID".
				if(!result.contains("Message GID"))
	        	{				
	        		mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
	        	}
	        	else
	        	{					
	        		mf.showToast(getResources().getString(R.string.str_register_info5));					
				}
				break;
			
			case 2:		
				// Verification succeeds only if the trimmed body is empty; for example a reply of
				// only "\n" trims to "" and counts as success, while any other text shows the
				// error dialog.
				if(result.length()!=0)
	        	{				
	        		mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
	        	}
	        	else
	        	{	
	        		dba.updateByID16(1,"");
	        		
	        		mf.showToast(getResources().getString(R.string.str_register_info6));
	        		
	        		// Finishing removes this screen, so back from the login screen does not return
	        		// here.
	        		Intent in=new Intent(TActivityVerification.this,TActivityLogin.class);
	            	startActivity(in);
	            	finish();
				}
				break;

			default:
				break;
			}
	    }
	}
}
