/*
 * Lets a teacher change their password. When the activity is created, init opens the local
 * database, applies the stored language to the app resources, binds the three password fields and
 * the button, and loads the api key from preferences and the teacher's id, username, stored
 * password hash and timezone from the database. A button click validates the input and starts
 * AsyncHttpPost, which posts to the update_password endpoint. If the server reports no error, the
 * new hash is written back locally. onResume reapplies the language using the dba that init
 * opened, because onActivityCreated runs before onResume.
 */
package com.my.arch.teacher.ui.fragments;

import com.my.arch.other.Constants;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.Locale;

import org.json.JSONObject;

public class TFrag2 extends Fragment implements View.OnClickListener{

	Activity activity;
	MyFunctions mf;
	EditText etPass,etPass1,etPass2;
	Button btnChange;
	/**
	 * init fills these from preferences and the database. pass holds the stored MD5 hash, and
	 * pass1 and pass2 hold the new entries read on click, which AsyncHttpPost later sends.
	 */
	String api_key="",tid="",pass="",pass1="",pass2="",username="",timezone="";

	ProgressDialog pd;
	TDBAdapter dba;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tlayout_frag2, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		int lang=0;
		// Each row overwrites lang, so the last row wins. With no rows lang stays 0, which gives
		// English.
		Cursor cl=dba.selectByID101(1);
		for(cl.moveToFirst();!cl.isAfterLast();cl.moveToNext()){
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
		}
		cl.close();
		// A value of 1 selects French. Both 0 and any other value fall back to English.
		switch(lang){
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs = new Configuration();
			configs.locale=Locale.ENGLISH;
			activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			Configuration configf = new Configuration();
			configf.locale=Locale.FRENCH;
			activity.getBaseContext().getResources().updateConfiguration(configf, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configd = new Configuration();
			configd.locale=Locale.ENGLISH;
			activity.getBaseContext().getResources().updateConfiguration(configd, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity=getActivity();
		init();
	}

	private void init(){
		mf=new MyFunctions(activity);
		dba=new TDBAdapter(activity);
		dba.open();
		int lang=0;
		Cursor cl=dba.selectByID101(1);
		for(cl.moveToFirst();!cl.isAfterLast();cl.moveToNext()){
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
		}
		cl.close();
		switch(lang){
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs = new Configuration();
			configs.locale=Locale.ENGLISH;
			activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			Configuration configf = new Configuration();
			configf.locale=Locale.FRENCH;
			activity.getBaseContext().getResources().updateConfiguration(configf, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configd = new Configuration();
			configd.locale=Locale.ENGLISH;
			activity.getBaseContext().getResources().updateConfiguration(configd, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		}

		// The dialog cannot be cancelled. AsyncHttpPost shows it in onPreExecute and dismisses it
		// in onPostExecute.
		pd=new ProgressDialog(activity);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);

		// The views are looked up through the activity, not the fragment's root view, so the
		// inflated layout must already be in the activity's hierarchy when onActivityCreated runs.
		etPass=(EditText)activity.findViewById(R.id.etPass);
		etPass1=(EditText)activity.findViewById(R.id.etPass1);
		etPass2=(EditText)activity.findViewById(R.id.etPass2);
		btnChange=(Button)activity.findViewById(R.id.btnChange2);
		btnChange.setOnClickListener(this);

		//get stored api_key in preferences
		api_key=PreferenceManager.getDefaultSharedPreferences(activity).getString("api_key", "");
		// The last row wins. If there are no rows, these fields keep their empty-string defaults.
		Cursor c=dba.selectByID1(1);
		for(c.moveToFirst();!c.isAfterLast();c.moveToNext()){
			tid=c.getString(c.getColumnIndex("tid"));
			username=c.getString(c.getColumnIndex("username"));
			pass=c.getString(c.getColumnIndex("password"));
			timezone=c.getString(c.getColumnIndex("timezone"));
		} 
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnChange2:
			String tpass=etPass.getText().toString();
			pass1=etPass1.getText().toString();
			pass2=etPass2.getText().toString();
			// Both new entries must be non-empty and equal, otherwise error8 is shown. For
			// example, "abcdef" and "abcdeg" fail here, while "abc12" and "abc12" pass on to the
			// length check.
			if(pass1.length()!=0&&pass2.length()!=0&&pass1.equals(pass2)){
				// The entries must be at least six characters, so "abc12" twice gets error9.
				if(pass1.length()>=6 && pass2.length()>=6&&pass1.equals(pass2)){
					// The typed current password is hashed and compared with the stored hash. A
					// mismatch shows error8, the same message as mismatched new entries.
					tpass=mf.getMD5(tpass);
					if(tpass.equals(pass)){
						if(mf.isConnectingToInternet()){
							// A new task is created on each click because an AsyncTask instance
							// can only be executed once.
							AsyncHttpPost at=new AsyncHttpPost();
							at.execute(Constants.TCOMMON_API + "update_password");
						}else{
							mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
						}
					}else{
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_register_error8));
					}

				}else{
					mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_register_error9));
				}

			}else{
				mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_register_error8));
			}
			break;
		}
	}
	
	/**
	 * An inner class, so it reads the fragment's api_key, tid, username, pass and pass1 at the
	 * moment it runs.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Any exception in the request leaves result null, and that null is handed to
			// onPostExecute.
			String result=null;
			try
			{
				RestClient client=new RestClient(params[0]);
				// The api key is sent both as the Authorization header and as a form parameter.
				// The current password goes as the stored hash, and the new one as the MD5 of
				// pass1.
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddHeader("Authorization", api_key);
				client.AddParam("api_key", api_key);
				client.AddParam("tid", tid);
				client.AddParam("username", username);
				client.AddParam("password", pass);
				client.AddParam("npassword", mf.getMD5(pass1));
				client.AddParam("timestamp", mf.getTimestamp());
				client.Execute(RestClient.RequestMethod.POST);
				result=client.getResponse();
			}catch(Exception e){}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissing before parsing makes sure the dialog closes even when parsing fails.
			pd.dismiss();
			try
			{
				JSONObject jObject=new JSONObject(result);
				boolean error=jObject.getBoolean("error");
				// When error is true, only the server's message is shown and the local hash stays
				// unchanged.
				if(error)
				{
					String message=jObject.getString("message");
					mf.showToast(message);
				}else
				{
					String message=jObject.getString("message");
					mf.showToast(message);
					// The local record changes only after success, so the next change compares
					// against the new hash.
					pass=mf.getMD5(pass1);
					dba.updateByID13(1, pass);
				}
			}catch(Exception e){
				// A null result, unparseable JSON or a missing key all end here with the generic
				// error dialog.
				mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
			}

		}


	}
}
