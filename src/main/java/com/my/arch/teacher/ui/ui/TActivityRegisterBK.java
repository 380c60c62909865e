/*
 * Runs the teacher registration screen: it collects and checks the form, can copy a picked profile
 * image into a local folder and upload it, then posts the registration and signs in with the same
 * credentials. Tapping Register chains background tasks: with a picked image CopyingTask runs
 * sendFile and then AsyncHttpPost uploads the copy; either way AsyncHttpPost2 registers and, on
 * success, AsyncHttpPost3 logs in. The login task stores the returned profile and batches through
 * dba and opens TActivityHome. The tasks read activity fields captured when Register is tapped
 * rather than the views. init must run before any task because it opens dba and builds the shared
 * dialog pd.
 */
package com.my.arch.teacher.ui.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.my.arch.R;
import com.my.arch.apache.CustomMultiPartEntity;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.services.TServiceSendEmail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TActivityRegisterBK extends AppCompatActivity implements View.OnClickListener  {
	LinearLayout lrProfile;
	ImageView imgProfile;
	Button btnRegister, btnProfile;
	TextView tvATC;
	TableRow trTimezone;
	EditText etFname, etLname, etEmail, etDname, etPass1, etPass2, etMobile, etAbout, etReferredBy;
	/**
	 * unique_id and push_id are filled from the local database by the register and login tasks.
	 * The activity's reset_code is assigned only here, because AsyncHttpPost3 declares its own
	 * reset_code, so register always sends this initial value.
	 */
	String version = "", unique_id = "", push_id = "", timezone = "", referred_by = "", reset_code = "";
	/**
	 * Set by sendFile only when the copy succeeds and passes the size check; filename is sent as
	 * profile_photo_filename, so it keeps its initial value when no image was picked.
	 */
	String filename = "", filepath = "";
	/**
	 * Snapshot of the form taken in onClick when Register is tapped; password holds the value
	 * returned by mf.getMD5(pass1) and is sent to both register and login, while pass1 and pass2
	 * are only compared.
	 */
	String fsname, lname, email, username, dname, pass1, password, pass2, mobile, about;
	String photo, ts;
	AutoCompleteTextView etTimezone;
	/**
	 * ptimezone indexes values. change becomes 1 after a picked image is read without error and 0
	 * otherwise; it chooses between the upload chain and registering directly.
	 */
	int ptimezone = 0, change = 0;
	MyFunctions mf;
	CheckBox cb;
	/**
	 * pd is one indeterminate dialog reused by CopyingTask, AsyncHttpPost2 and AsyncHttpPost3 with
	 * different messages; upd is a horizontal progress dialog created anew for each upload.
	 */
	ProgressDialog pd, upd;	
	TDBAdapter dba;
	Bitmap bmp = null;
	/**
	 * Kept in a field so the Cancel button on upd can reach the running upload task.
	 */
	AsyncHttpPost asyncHttpPost = null;
	/**
	 * Timezone labels from R.array.atimezones, shared by the autocomplete adapter, the picker
	 * dialog and the matching loops.
	 */
	String[] values;

	File f = null;
	/**
	 * State of the picked image: f is the source file, name its file name, fname a 14-character
	 * name built from a timestamp, and ext the extension later checked against
	 * Constants.PROFILE_PHOTO_IMAGE_TYPES.
	 */
	String path = "", name = "", timestamp = "", fname = "", temp = "", ext = "";

	@Override 
	 public void onBackPressed() {
	    super.onBackPressed();
	    // Going back always opens TActivityLogin and closes this screen, unlike the action bar
	    // home button, which only finishes.
	    Intent i = new Intent(this, TActivityLogin.class);
		startActivity(i);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the stored language each time the screen returns to the foreground, with the
		// same rule as init. The cursor loop keeps the language column of the last row, so with no
		// rows lang stays 0 and English is used; 1 selects French and any other value English.
		int lang = 0;
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false) {
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		switch (lang) {
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs = new Configuration();
			configs.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configs,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			Configuration configf = new Configuration();
			configf.locale = Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(configf,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configsd = new Configuration();
			configsd.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configsd,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every branch requests portrait, so the width and height comparison does not change the
		// outcome.
		Display getOrient = getWindowManager().getDefaultDisplay();
		if (getOrient.getWidth() == getOrient.getHeight()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (getOrient.getWidth() < getOrient.getHeight()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		setContentView(R.layout.tlayout_register);
		
		// init looks views up by id, so it has to run after setContentView.
		init();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void init() {
		mf = new MyFunctions(this);
		
		// The adapter is opened here before any query; onResume and the background tasks rely on
		// this open instance.
		dba = new TDBAdapter(this);	
		dba.open();
		
		int lang = 0;
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false) {
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		switch (lang) {
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs = new Configuration();
			configs.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configs,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			Configuration configf = new Configuration();
			configf.locale = Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(configf,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configsd = new Configuration();
			configsd.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configsd,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		}

		// Home-as-up taps arrive in onOptionsItemSelected as android.R.id.home.
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));
		bar.setDisplayShowHomeEnabled(true);
	    bar.setDisplayHomeAsUpEnabled(true);
	    bar.setTitle(R.string.str_register);
	    bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		// Not cancelable, so the user cannot dismiss it while a network call is running; each task
		// dismisses it in onPostExecute.
		pd.setCancelable(false);
		
		imgProfile = (ImageView)findViewById(R.id.imgProfile);
		imgProfile.setOnClickListener(this);
		
		btnRegister = (Button)findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		
		btnProfile = (Button)findViewById(R.id.btnProfile);
		btnProfile.setOnClickListener(this);
		
		lrProfile = (LinearLayout)findViewById(R.id.lrProfile);		
		lrProfile.setOnClickListener(this);

		etFname = (EditText)findViewById(R.id.etFname);
		etLname = (EditText)findViewById(R.id.etLname);
		etEmail = (EditText)findViewById(R.id.etEmail);
		etDname = (EditText)findViewById(R.id.etDname);
		etPass1 = (EditText)findViewById(R.id.etPass1);
		etPass2 = (EditText)findViewById(R.id.etPass2);
		etMobile = (EditText)findViewById(R.id.etMobile);
		etAbout = (EditText)findViewById(R.id.etAbout);
		etReferredBy = (EditText)findViewById(R.id.etReferredBy);
		tvATC = (TextView)findViewById(R.id.tvATC);
		etTimezone = (AutoCompleteTextView)findViewById(R.id.etTimezone);
		trTimezone = (TableRow)findViewById(R.id.trTimezone);
		trTimezone.setOnClickListener(this);
		cb = (CheckBox)findViewById(R.id.cbAccept);
		
		tvATC.setClickable(true);
		// LinkMovementMethod makes the anchor built from Constants.WWW tappable, opening the terms
		// page.
		tvATC.setMovementMethod(LinkMovementMethod.getInstance());
		String text = "<a href='" + Constants.WWW + "index.php/home/terms'>" + getResources().getString(R.string.str_atc ) + "</a>";
		tvATC.setText(Html.fromHtml(text));


		Calendar calendar;
		// Calendar built from the system configuration locale, falling back to the default
		// calendar if reading settings throws; its timezone is only printed.
		try{
			Configuration userConfig = new Configuration();
			Settings.System.getConfiguration(getContentResolver(), userConfig);
			calendar = Calendar.getInstance(userConfig.locale);
		}catch(Exception e){
			calendar = Calendar.getInstance();
		}
		TimeZone tz = calendar.getTimeZone();    
		System.out.println("TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT)+" Timezon id :: " +tz.getID());

		// Takes the six characters after the first "GMT" in the default timezone's text; for
		// example, if that text contained "GMT+05:30", cgmt would be "+05:30".
		int sindex = TimeZone.getDefault().toString().indexOf("GMT");
		String cgmt  = TimeZone.getDefault().toString().substring(sindex+3, sindex+9);
		
		values = getResources().getStringArray(R.array.atimezones);
		
		// The loop does not break, so the last label containing cgmt wins; when none matches, the
		// first entry is preselected.
		ptimezone = 0;
		for (int i=0; i<values.length; i++) {
			if (values[i].contains(cgmt)) {
				ptimezone = i;
			}
		}
		
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(TActivityRegisterBK.this, android.R.layout.simple_list_item_1, values);
		etTimezone.setAdapter(adapter1);		
		etTimezone.setText(values[ptimezone]);
		// Sets the timezone field to the preselected label; it is read again from the text box on
		// Register.
		timezone = values[ptimezone];
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {	
		case android.R.id.home:
			// Only finishes, with no login screen started, unlike onBackPressed.
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		// Three views launch the same gallery picker with request code 0; onActivityResult does
		// not check the code, so all three share one result path.
		switch(v.getId()) {
		case R.id.imgProfile:
			Intent choosePictureIntent1 = new Intent(
			Intent.ACTION_PICK,
			android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(choosePictureIntent1, 0);	
			break;
		case R.id.trTimezone:
			AlertDialog.Builder builder = new AlertDialog.Builder(TActivityRegisterBK.this);
			builder.setTitle("Select Timezone");
			builder.setItems(values, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			       // The chosen index and text are stored here, but on Register the timezone is
			       // read back from the text box.
			       ptimezone = which;
			       etTimezone.setText(values[ptimezone]);
			    }
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		case R.id.btnRegister:
			fsname = etFname.getText().toString();
			lname = etLname.getText().toString();
			email = etEmail.getText().toString();
			// The email also serves as the login username and as the welcome mail recipient.
			username = email;
			dname = etDname.getText().toString();
			pass1 = etPass1.getText().toString();
			password = mf.getMD5(pass1);
			pass2 = etPass2.getText().toString();
			mobile = etMobile.getText().toString();
			about = etAbout.getText().toString();
			referred_by = etReferredBy.getText().toString().toUpperCase();
			timezone = etTimezone.getText().toString();

			// Checks run in order and only the first failure is shown. The email test needs a
			// non-empty value containing both "@" and "." anywhere, so "a.b@c" passes; the mobile
			// needs at least 10 characters, the password at least 6 and both entries equal, and
			// the uppercased referral code must be empty or exactly 5 characters.
			if (fsname.length() == 0 || lname.length() == 0) {
				mf.showDialog(
						getResources().getString(R.string.str_alert_message), 
						getResources().getString(R.string.str_register_error1));
			} else if (email.length() == 0 || (!email.contains("@") || !email.contains("."))) {
				mf.showDialog(
						getResources().getString(R.string.str_alert_message), 
						getResources().getString(R.string.str_register_error2));
			} else if (mobile.length() < 10) {
				mf.showDialog(
						getResources().getString(R.string.str_alert_message), 
						getResources().getString(R.string.str_register_error3));
			} else if (dname.length() == 0) {
				mf.showDialog(
						getResources().getString(R.string.str_alert_message), 
						getResources().getString(R.string.str_register_error4));
			} else if (pass1.length() < 6 || !pass2.equals(pass1)) {
				mf.showDialog(
						getResources().getString(R.string.str_alert_message), 
						getResources().getString(R.string.str_register_error5));
			} else if ((referred_by.length() != 0) && (referred_by.length() != 5)) {
				mf.showDialog(
						getResources().getString(R.string.str_alert_message), 
						getResources().getString(R.string.str_register_error13));
			} else {
				// Looks for an exact label match to the typed text; if none matches, ptimezone
				// falls back to 0 but timezone keeps the typed text, which is what register sends.
				ptimezone = 0;
				for (int i=0; i<values.length; i++) {
					if (timezone.equals(values[i])) {
						ptimezone = i;
						etTimezone.setText(timezone);
						break;
					}
				}
				// The terms checkbox must be ticked, otherwise the terms string is shown as the
				// alert.
				if (cb.isChecked()) {					
					// With a picked image, the network and the extension are checked before
					// copying; without one, register is called directly.
					if (change == 1) {
                        if (mf.isConnectingToInternet()) {
                            if (Arrays.asList(Constants.PROFILE_PHOTO_IMAGE_TYPES).contains(ext)) {
                                CopyingTask ct = new CopyingTask();
                                ct.execute("");
                            } else {
                            	mf.showDialog(
        						getResources().getString(R.string.str_alert_message), 
        						getResources().getString(R.string.str_file_error3));
                            }
                        } else {
                        	mf.showDialog(
    						getResources().getString(R.string.str_alert_message), 
    						getResources().getString(R.string.str_no_network));
                        }
                    } else {
                    	if (mf.isConnectingToInternet()) {
                            AsyncHttpPost2 at = new AsyncHttpPost2();
                            at.execute(Constants.TCOMMON_API + "register");
                        } else {
                        	mf.showDialog(
    						getResources().getString(R.string.str_alert_message), 
    						getResources().getString(R.string.str_no_network));
                        }
                    }
				} else {
					mf.showDialog(
    						getResources().getString(R.string.str_alert_message), 
    						getResources().getString(R.string.str_atc));
				}
				
				
			}			
			break;
		case R.id.lrProfile:
			Intent choosePictureIntent3 = new Intent(
			Intent.ACTION_PICK,
			android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(choosePictureIntent3, 0);	
			break;
		case R.id.btnProfile:
			Intent choosePictureIntent2 = new Intent(
			Intent.ACTION_PICK,
			android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(choosePictureIntent2, 0);	
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK sets change to 1 first; an exception while reading the result sets it back
		// to 0 and shows a toast, as a cancelled pick does.
		if(resultCode == RESULT_OK) {
			try{
				change = 1;
				Uri imageFileUri = data.getData();
			    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			    // With inJustDecodeBounds set, decodeStream fills only the options and returns no
			    // pixels, so bmp stays null; the preview comes from setImageURI.
			    bmpFactoryOptions.inJustDecodeBounds = true;
			    bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageFileUri), null, bmpFactoryOptions);
			    imgProfile.setImageURI(imageFileUri);

				// The source path comes from mf.getRealPathFromURI, and sendFile later reads this
				// File.
				f = new File(mf.getRealPathFromURI(data.getDataString()));
				path = f.getAbsolutePath();
				name = f.getName();
				timestamp = mf.getTimestamp();
				// The timestamp's '.', '-', ' ' and ':' become '_', every '_' is then dropped, and
				// the first 14 characters remain; for example "1234-56-78 90:12:34" becomes
				// "12345678901234". Fewer than 14 remaining characters make substring throw, which
				// lands in the catch and resets change.
				fname = timestamp.trim();
				fname = fname.replace('.', '_');
				fname = fname.replace('-', '_');
				fname = fname.replace(' ', '_');
				fname = fname.replace(':', '_');
				temp = "";
				for (int i=0; i<fname.length(); i++) {
					if (fname.charAt(i) != '_') temp = temp + fname.charAt(i);
				}
				fname = temp.substring(0,14);
				ext = mf.getFileExt(name);
			} catch (Exception e) {
				change = 0;
				mf.showToast(getResources().getString(R.string.str_file_error1));
			}
		} else {
			change = 0;
			mf.showToast(getResources().getString(R.string.str_file_error1));
		}
	}
	
	/**
	 * Shows pd with the optimizing message and runs sendFile off the UI thread; an empty result
	 * means the copy is ready and starts the upload.
	 */
	public class CopyingTask extends AsyncTask<String, String, String> {
		  @Override
		  protected void onPreExecute() {
		    super.onPreExecute();
		    pd.setMessage(getResources().getString(R.string.str_file_optimizing));
			pd.show();
		  }
		  
		  @Override
		  protected String doInBackground(String... arg0) {
			String result;
			try {
				// Any exception is turned into its text, so a failure always reaches onPostExecute
				// as a non-empty string.
				result = sendFile(fname, ext, f);
			} catch (Exception e) {
				result = e.toString();
			}
			return result;
		  }
		  
		  @Override
		  protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		    pd.dismiss();
		    // Every non-empty result, whether a file error message or exception text, shows the
		    // poor network dialog.
		    if (result.length() == 0) {
		    	if (mf.isConnectingToInternet()) {
                    // Created here, after sendFile has set filepath, because AsyncHttpPost reads
                    // filepath when the object is built.
                    asyncHttpPost = new AsyncHttpPost();
                    asyncHttpPost.execute(Constants.TCOMMON_API + "profile_photo_upload");
                } else {
                	mf.showDialog(
					getResources().getString(R.string.str_alert_message), 
					getResources().getString(R.string.str_no_network));
                }
			} else {
				mf.showDialog(
				getResources().getString(R.string.str_error_message), 
				getResources().getString(R.string.str_poor_network));
			}
		  }
	}
	
	/**
	 * Copies f into Constants.PROFILE_IMAGES_PATH as fname plus "." plus ext, then checks that the
	 * copy is non-empty, that the network is up and that it is at most 5 MB. It returns an empty
	 * string on success and a message or exception text otherwise; filepath and filename change
	 * only on success.
	 */
	public String sendFile(String fname, String ext, File f) {
		String result;
		try {
			File dir = new File(Constants.PROFILE_IMAGES_PATH);
			if(!dir.exists()) dir.mkdirs();
			final File nfile =      new File(dir, fname + "." + ext);
			// An existing file with the same name is reused and overwritten by the copy below.
			if(!nfile.exists()) nfile.createNewFile();
			
			//copy file
			if (f.exists()) {				
				InputStream in = new FileInputStream(f);
		        OutputStream out = new FileOutputStream(nfile);
		        // Transfer bytes from in to out
		        byte[] buf = new byte[1024*10];
		        int len;
		        while ((len = in.read(buf)) > 0) {
		           out.write(buf, 0, len);
		        }
		        in.close();
		        out.close();
		        
			} else {
				return getResources().getString(R.string.str_file_error5);
			}
			
			//check file size
			if (nfile.exists() && nfile.length() > 0) {
				//proceed only if network available and file exists in path
				if (mf.isConnectingToInternet() && nfile.exists()) {					
					long length = nfile.length(); 
					// For example, 6291456 bytes gives 6291456 / 1024 / 1024 = 6.0 and is rejected
					// with str_file_error4, while 5242880 bytes gives exactly 5.0 and passes.
					double dlength = length / 1024.0 / 1024.0; //Convert bytes to megabytes.				
					
					if(dlength <= 5) { //if file size is <= 5 Mb
						filepath = nfile.getAbsolutePath();
						filename = nfile.getName();
						
						result = "";
					} else {
						result = getResources().getString(R.string.str_file_error4);
					}
					
				} else {
					result = getResources().getString(R.string.str_file_error5);
				}
			} else {
				result = getResources().getString(R.string.str_file_error6);
			}		
		} catch (Exception e) {
			result = e.toString();
		}
		return result;
	}
	
	/**
	 * Uploads the copied image as a multipart POST and shows percentage progress; on success it
	 * chains to registration.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {
		String result;
		/**
		 * Resolved when the task object is constructed, so filepath must already hold the copied
		 * file's path.
		 */
		File sourceFile = new File(filepath);
		long totalSize = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			upd = new ProgressDialog(TActivityRegisterBK.this);
			upd.setMessage(getResources().getString(R.string.str_file_info1));
			upd.setIndeterminate(false);
			upd.setMax(100);
			upd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			upd.setCancelable(false);
			upd.setButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					// Cancels through the activity field, which holds this task because
					// CopyingTask assigns it before execute.
					asyncHttpPost.cancel(true);
					upd.dismiss();
					
					mf.showDialog(
    				getResources().getString(R.string.str_alert_message), 
    				getResources().getString(R.string.str_file_info2));
				} 
			}); 
			upd.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Each progress value is an integer percentage string produced by publishProgress in
			// doInBackground.
			upd.setProgress(Integer.parseInt(values[0]));
		}   

		@Override
		protected String doInBackground(String... params) {
			try {
				if (!sourceFile.isFile()) {
					result = "Error: Invalid file!";
				} else {                
					HttpClient httpClient = new DefaultHttpClient();
					HttpContext httpContext = new BasicHttpContext();
					HttpPost httpPost = new HttpPost(params[0]);		        

					try {
						CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Percentage of bytes sent; for example 512000 of 2048000 gives
								// 0.25 * 100 = 25. totalSize is set after the entity is built and
								// before execute, so transfer callbacks see the real length.
								publishProgress("" + (int)((num/ (float) totalSize) * 100));								
							}
						});
						// The server receives the image under the part name "uploaded_file".
						multipartContent.addPart("uploaded_file", new FileBody(new File(sourceFile.getAbsolutePath())));
						totalSize = multipartContent.getContentLength();
						httpPost.setEntity(multipartContent);
						HttpResponse response = httpClient.execute(httpPost, httpContext);
						result = EntityUtils.toString(response.getEntity());
					} catch (Exception e) {
						System.out.println(e);
						// A failed request leaves result null, so the JSON parse in onPostExecute
						// throws and the exception dialog is shown.
						result = null;
					}
				}
			} catch (Exception e) {
				result = e.toString();
			}
			return result;
		}   

		@Override
		protected void onPostExecute(String result) {
			upd.dismiss();
			try {
				// The body must be a JSON object with a boolean "error" and a "message"; the
				// message is shown in both cases and registration starts only when error is false.
				JSONObject jObject = new JSONObject(result);
				boolean error = jObject.getBoolean("error");
				if (error) {
					String message = jObject.getString("message");
					mf.showToast(message);
				} else {
					String message = jObject.getString("message");
					mf.showToast(message);

					AsyncHttpPost2 at = new AsyncHttpPost2();
					at.execute(Constants.TCOMMON_API + "register");
				}
			}  catch (Exception e) {
				mf.showDialog(
						getResources().getString(R.string.str_error_message), 
						getResources().getString(R.string.str_exception));
			}
		}
	}
	
	/**
	 * Sends the registration form. onPreExecute runs on the UI thread, so the database read and
	 * the timestamp are ready before doInBackground builds the request.
	 */
	public class AsyncHttpPost2 extends AsyncTask<String, String, String> {
	    @Override
	    protected void onPreExecute() {
	      super.onPreExecute();
	      pd.setMessage(getResources().getString(R.string.str_wait_loading));
	      pd.show();

	      // Takes push_id and unique_id from the last row the cursor returns; with no rows the
	      // fields keep their earlier values.
	      Cursor c = dba.selectByID1(1);
		  c.moveToFirst();
		  while (c.isAfterLast() == false) {
			  push_id = c.getString(c.getColumnIndex("push_id"));
			  unique_id = c.getString(c.getColumnIndex("unique_id"));
			  c.moveToNext();
		  }
		  timestamp = mf.getTimestamp("Asia/Calcutta");
		  // version is stored but the request sends Constants.VERSION instead.
		  version = String.valueOf(android.os.Build.VERSION.SDK_INT);
	    }
	   
	    @Override
	    protected String doInBackground(String... params) {
	    	String result = null;
	    	try {
				RestClient r = new RestClient(params[0]);
				r.AddHeader("Content-Type"	, "application/x-www-form-urlencoded");
				r.AddParam("email_id"				, email);
				r.AddParam("password"			, password);
				r.AddParam("reset_code" 		, reset_code);
				r.AddParam("timezone" 			, timezone);
				r.AddParam("firstname" 			, fsname);
				r.AddParam("lastname" 			, lname);
				r.AddParam("display_name"		, dname);
				r.AddParam("about_me" 			, about);
				r.AddParam("phone_number"		, mobile);
				// Stays at its initial value unless an image was copied and uploaded before this
				// request.
				r.AddParam("profile_photo_filename", filename);
				r.AddParam("unique_id" 	, unique_id);
				r.AddParam("push_id" 	, push_id);
				r.AddParam("platform" 			, "android");
				r.AddParam("version" 			, Constants.VERSION);
				r.AddParam("referred_by" 		, referred_by);
				r.AddParam("timestamp"			, timestamp);
				
				try {
					r.Execute(RestClient.RequestMethod.POST);
					result = r.getResponse();
				}
				catch (Exception e) {
					// Request and setup failures both give a null result, handled in
					// onPostExecute.
					result = null;
				}
			}
			catch (Exception e) {
				result = null;
			}
			return result;
	    }
	   
	    @Override
	    protected void onPostExecute(String result) {
	      pd.dismiss();
	      try {
		    	JSONObject jObject = new JSONObject(result);
		    	boolean error = jObject.getBoolean("error");
		    	if (error) {
		    		String message = jObject.getString("message");
					mf.showToast(message);
		    	} else {		    		
			    	String message = jObject.getString("message");
					mf.showToast(message);

					// On a successful register, login runs with the same username and password so
					// the server's profile can be saved locally.
					if (mf.isConnectingToInternet()) {
		                AsyncHttpPost3 at = new AsyncHttpPost3();
		                at.execute(Constants.TCOMMON_API + "login");
		            } else {
		            	mf.showDialog(
						getResources().getString(R.string.str_alert_message), 
						getResources().getString(R.string.str_no_network));
		            }
				}
			}  catch (Exception e) {	
				// On a parse failure the raw response text is shown as the dialog message.
				mf.showDialog(
						getResources().getString(R.string.str_error_message), 
						result);
			}
	    }
	}
	
	/**
	 * Logs in and stores the returned profile locally. Its fields shadow the activity's timezone
	 * and reset_code, so the parsed values stay inside the task.
	 */
	public class AsyncHttpPost3 extends AsyncTask<String, String, String> {
		String tid, api_key, reset_code, referral_code, timezone, firstname, middlename, lastname, display_name,
		gender, date_of_birth, age, qualification, about_me, teacher_code,
		phone_number, email_id, address, city, country,
		profile_photo_filename, profile_photo_filepath, created_at,
		changed_at, register_from,no_of_subscribers, no_of_feedbacks ;
		
		@Override
	    protected void onPreExecute() {
	      super.onPreExecute();
	      pd.setMessage(getResources().getString(R.string.str_wait_loading));
	      pd.show();
	      
	      Cursor c = dba.selectByID1(1);
		  c.moveToFirst();
		  while (c.isAfterLast() == false) {
			  push_id = c.getString(c.getColumnIndex("push_id"));
			  unique_id = c.getString(c.getColumnIndex("unique_id"));
			  c.moveToNext();
		  }
		  timestamp = mf.getTimestamp("Asia/Calcutta");
	    }
	   
	    @Override
	    protected String doInBackground(String... params) {
	    	String result = "";
	    	try {
				RestClient r = new RestClient(params[0]);
				r.AddHeader("Content-Type", "application/x-www-form-urlencoded");		
				// username is the email typed on the form, and password is the same value sent to
				// register.
				r.AddParam("username", username);
				r.AddParam("password", password);		
				r.AddParam("push_id", push_id);		
				r.AddParam("unique_id", unique_id);
				r.AddParam("platform", "android");		
				r.AddParam("version", Constants.VERSION);
				r.AddParam("timestamp", timestamp);
				r.Execute(RestClient.RequestMethod.POST);
                result = r.getResponse();
			}
			catch (Exception e) {
				result = null;
			}
			return result;
	    }
	   
	    @Override
	    protected void onPostExecute(String result) {
	      pd.dismiss();
	      try {
		    	// getString throws when a key is missing, and any exception shows the generic
		    	// error dialog. Since no_of_subscribers and no_of_feedbacks are read after the
		    	// email service starts, a reply missing them starts the mail without saving the
		    	// profile.
		    	JSONObject jObject = new JSONObject(result);
		    	boolean error = jObject.getBoolean("error");
		    	if (error) {
		    		String message = jObject.getString("message");
		    		Toast.makeText(getApplicationContext(), "Error: " + message, Toast.LENGTH_LONG).show();
		    	} else {
		    		tid 				= jObject.getString("tid");
		    		api_key 			= jObject.getString("api_key");
		    		reset_code 			= jObject.getString("reset_code");
		    		referral_code 		= jObject.getString("referral_code");
		    		timezone 			= jObject.getString("timezone");
		    		firstname 			= jObject.getString("firstname");
		    		middlename 			= jObject.getString("middlename");
		    		lastname 			= jObject.getString("lastname");
		    		display_name 		= jObject.getString("display_name");
		    		gender				= jObject.getString("gender");
		    		date_of_birth 		= jObject.getString("date_of_birth");
		    		age 				= jObject.getString("age");
		    		qualification 		= jObject.getString("qualification");
		    		about_me 			= jObject.getString("about_me");
		    		teacher_code 		= jObject.getString("teacher_code");
		    		phone_number 		= jObject.getString("phone_number");
		    		email_id 			= jObject.getString("email_id");
		    		address 			= jObject.getString("address");
		    		city 				= jObject.getString("city");
		    		country 			= jObject.getString("country");
		    		profile_photo_filename 	= jObject.getString("profile_photo_filename");
		    		profile_photo_filepath 	= jObject.getString("profile_photo_filepath");
		    		created_at 			= jObject.getString("created_at");
		    		changed_at 			= jObject.getString("changed_at");
		    		register_from 		= jObject.getString("register_from");
		    		// The value is discarded, but the call still requires "status" to be present.
		    		jObject.getString	("status");
		    		
		    		//email sending by service
	                Intent m = new Intent(TActivityRegisterBK.this, TServiceSendEmail.class);
	                // Asks TServiceSendEmail to send the "teacherregister" template to the
	                // username, using the new api_key and tid.
	                m.putExtra("api_key", api_key);
	                m.putExtra("tid", tid);
	                m.putExtra("template", "teacherregister");
	                m.putExtra("to", username);
	                m.putExtra("name", dname);
	                m.putExtra("classcode", "");
	                m.putExtra("classname", "");
	                startService(m);
		    		
		    		
		            no_of_subscribers			= jObject.getString("no_of_subscribers");
		            no_of_feedbacks				= jObject.getString("no_of_feedbacks");
		            
		            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TActivityRegisterBK.this);
					// The api_key is also kept in default shared preferences, separate from the
					// database row.
					preferences.edit().putString("api_key", api_key).apply();
						
					// Overwrites profile row 1 with the server values plus the local username,
					// password, unique_id and push_id; batches are replaced and home is opened
					// only when it returns true.
					boolean flag = dba.updateByID11(
							1, tid, username, password, reset_code, referral_code,
							 timezone, firstname, middlename, lastname, display_name,
							gender, date_of_birth, age, qualification, about_me, teacher_code, phone_number,
							email_id, address, city, country, profile_photo_filename,
							profile_photo_filepath, created_at, changed_at, 
							register_from, unique_id, push_id, "android", Constants.VERSION,
							no_of_subscribers, no_of_feedbacks, "1","1");
					
					if (flag) {				
						// All stored batches are removed before inserting the ones from the reply,
						// so the table mirrors the server's list; an empty array leaves it empty.
						dba.deleteAll3();
						
						JSONArray batches_array = jObject.getJSONArray("batches");
						for (int k=0; k<batches_array.length(); k++) {
		                	JSONObject j4 = batches_array.getJSONObject(k);
		                	
		                	String bid 						= j4.getString("bid");
		                	String batch_code 				= j4.getString("batch_code");
		                	// This local password is the batch's own value and shadows the
		                	// activity's password field inside the loop.
		                	String password 				= j4.getString("password");
		                	String title 					= j4.getString("title");
		                	String reference 				= j4.getString("reference");	                	
		                	String verification 			= j4.getString("verification");	                	
		                	String bcreated_at 				= j4.getString("created_at");	                	
		                	String bchanged_at 				= j4.getString("changed_at");
		                	String bno_of_subscribers 		= j4.getString("no_of_subscribers");
		                	String bstatus 					= j4.getString("status");
		                	
		                	dba.insert3(bid, tid, batch_code, password, title,
		                			reference, verification, bcreated_at, bchanged_at, bno_of_subscribers, bstatus);
		            	}						

		                // Finishing after starting home removes registration from the back stack.
		                Intent in = new Intent(TActivityRegisterBK.this, TActivityHome.class);
		            	startActivity(in);
		            	finish();
					} else {
						mf.showDialog(
								getResources().getString(R.string.str_error_message), 
								getResources().getString(R.string.str_exception));
					}
	               
				}
			}  catch (Exception e) {	
				mf.showDialog(
						getResources().getString(R.string.str_error_message), 
						getResources().getString(R.string.str_exception));
			}
		}
	}
	
	public void sendVerification() {
		// Opens TActivityVerification with SEND set to "1" and closes this screen.
		Intent i = new Intent(this, TActivityVerification.class);
		i.putExtra("SEND", "1");
		startActivity(i);
		finish();
	}	
}
