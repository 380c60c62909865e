/*
 * Student registration screen. It collects name, age and gender, then runs two chained POST
 * requests on one AsyncTask class: first "register", then "single_subscribe". The shared field
 * step tells each task which parameters to send and how to read the reply. A successful register
 * reply is saved to the local database and preferences before the subscribe call starts. A
 * successful subscribe reply stores the teacher and batch records, caches the teacher photo and
 * opens SActivitySubscription. The UI language comes from a database setting read in init and
 * again in every onResume.
 */
package com.my.arch.student.ui.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity that handles its own button and radio clicks. It owns the database adapter, which is
 * opened in init and closed in onDestroy, and the progress dialog that both request steps share.
 */
public class SActivityRegister extends AppCompatActivity implements View.OnClickListener{
	EditText etName,etAge;
	Button btnSubmit;
	RadioButton rb1,rb2;
	
	MyFunctions mf;
	SDBAdapter dba;
	ProgressDialog pd;
	
	/**
	 * Form values read on submit and sent as the step 1 parameters; gender starts as "male" to
	 * match the first radio button.
	 */
	String firstname="";
	String gender="male";
	String age="";
	String city="";
	
	/**
	 * Device identifiers read from database row 1 in onPreExecute and sent with the register
	 * request.
	 */
	String unique_id="";
    String push_id="";
    
    /**
     * Filled from the register reply: sid is kept in memory, while api_key is also written to
     * preferences so the next task's onPreExecute reads it back.
     */
    String sid="";
    String api_key="";
	
	/**
	 * Request stage shared by the activity and AsyncHttpPost: 1 means register, 2 means subscribe.
	 * It must be set before execute, because doInBackground and onPostExecute read it when they
	 * run.
	 */
	int step = 0;
	
	ImageLoaderConfiguration config;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener;
	String [] imageUrls;

	/**
	 * Besides the normal back handling, this kills the whole app process, so no earlier activity
	 * is shown again.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		android.os.Process.killProcess(android.os.Process.myPid());
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		dba.close();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Applies the saved language again each time the screen returns to the foreground, so a change
	 * made elsewhere takes effect here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int lang=0;
        // If several rows come back, the last row's "language" value wins. A value that is not
        // numeric makes parseInt throw.
        Cursor cl = dba.selectByID101(1);
        cl.moveToFirst();
        while (!cl.isAfterLast()) {
                lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
                cl.moveToNext();
        }
        // 0 selects English and 1 French; any other value falls back to English. Example: a stored
        // "1" gives Locale("fr").
        switch(lang)
        {
                case 0:
                {
                        Locale locale = new Locale("en");
                        Locale.setDefault(locale);
                        Configuration configs = new Configuration();
                        configs.locale = locale;
                        getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
                }
                break;
                case 1:
                {
                        Locale locale = new Locale("fr");
                        Locale.setDefault(locale);
                        Configuration configs = new Configuration();
                        configs.locale = locale;
                        getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
                }
                break;
                default:
                {
                        Locale locale = new Locale("en");
                        Locale.setDefault(locale);
                        Configuration configs = new Configuration();
                        configs.locale = locale;
                        getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
                }
                break;
        }
	}

	/**
	 * Fixes the orientation, inflates the layout and then wires everything up in init.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		 // All three branches request portrait, so the screen's width and height do not change the
		 // outcome.
		 Display getOrient = getWindowManager().getDefaultDisplay();
	        if(getOrient.getWidth()==getOrient.getHeight()){
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        else{
	            if(getOrient.getWidth()<getOrient.getHeight()){
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            }else {
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            }
	        }

	        setContentView(R.layout.slayout_register);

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
	/**
	 * Must run after setContentView, because it looks up views. It opens the database, which
	 * onResume and the request task then rely on.
	 */
	private void init(){
		mf = new MyFunctions(this);
		dba = new SDBAdapter(this);
		dba.open();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.getBoolean("auto_download", true);
		
		// Same language lookup as onResume, done here so the action bar title and dialog strings
		// below load in the chosen locale.
		int lang=0;
        Cursor cl = dba.selectByID101(1);
        cl.moveToFirst();
        while (!cl.isAfterLast()) {
                lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
                cl.moveToNext();
        }
        switch(lang)
        {
                case 0:
                {
                        Locale locale = new Locale("en");
                        Locale.setDefault(locale);
                        Configuration configs = new Configuration();
                        configs.locale = locale;
                        getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
                }
                break;
                case 1:
                {
                        Locale locale = new Locale("fr");
                        Locale.setDefault(locale);
                        Configuration configs = new Configuration();
                        configs.locale = locale;
                        getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
                }
                break;
                default:
                {
                        Locale locale = new Locale("en");
                        Locale.setDefault(locale);
                        Configuration configs = new Configuration();
                        configs.locale = locale;
                        getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
                }
                break;
        }	
        
		final ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));
		bar.setDisplayShowHomeEnabled(false);
		bar.setTitle(R.string.str_register);
		
	    // Sets up the shared ImageLoader singleton used later to fetch the teacher photo after a
	    // successful subscribe.
	    config = new ImageLoaderConfiguration.Builder(this)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .build();
		imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        // Both caches are cleared, so the photo is always fetched fresh from the server.
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
        
        animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.sicon_profile)
        .showImageForEmptyUri(R.drawable.sicon_profile)
        .showImageOnFail(R.drawable.sicon_profile)
        .resetViewBeforeLoading(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .displayer(new FadeInBitmapDisplayer(300))
        .displayer(new RoundedBitmapDisplayer(10))
        .build();
        
        // One non-cancelable dialog is reused for both request stages; only its message changes
        // between them.
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.str_wait_loading));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
		
		etName = (EditText) findViewById(R.id.etName);
		etAge = (EditText) findViewById(R.id.etAge);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb1.setOnClickListener(this);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb2.setOnClickListener(this);
	}
	
	/**
	 * Allows only a bare file name before it is used as a save path. It rejects null, empty, "."
	 * and "..", any backslash, and any name that File.getName would shorten. Example: "a/b.png"
	 * gives "b.png", which differs, so it returns false; "pic.png" returns true.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}
	
	/**
	 * Lists the cities string array; tapping an item stores cities[which] in the city field.
	 */
	private void showCitiesDialog(){
		final String [] cities = getResources().getStringArray(R.array.cities);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(cities, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for(int i=0;i<cities.length;i++){
					city = cities[which];
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Radio clicks update gender only while that button is checked. Submit checks the fields in
	 * order (name, then age) and marks the first empty one with an error instead of sending.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.rb1:
				if(rb1.isChecked()){
					gender = "male";
				}
				break;
			case R.id.rb2:
				if(rb2.isChecked()){
					gender = "female";
				}
				break;
			case R.id.btnPick:
				showCitiesDialog();
				break;
			case R.id.btnSubmit:
				firstname = etName.getText().toString();
				age = etAge.getText().toString();
				city = "";
				if(firstname.length()==0){
					etName.setError(getResources().getString(R.string.str_invalid_field));
				}else if(age.length()==0){
					etAge.setError(getResources().getString(R.string.str_invalid_field));
				}else if(city.length()!=0){
					mf.showToast(getResources().getString(R.string.str_register_info1));
				}else{
					// The request is only started with a network connection; otherwise an alert is
					// shown and step stays unchanged.
					if (mf.isConnectingToInternet() ){
						pd.setMessage(getResources().getString(R.string.str_wait_loading));
						pd.show();
		
						// Step 1 must be set before execute so that doInBackground sends the
						// register parameters.
						step=1;
						
						AsyncHttpPost at = new AsyncHttpPost();
				    	at.execute(Constants.SCOMMON_API + "register");
					
					} else {
						mf.showDialog(getResources().getString(R.string.str_alert_message),
								getResources().getString(R.string.str_no_network));
					}
				}
				break;
		}
	}
	
	/**
	 * One POST per instance, with its behaviour chosen by the outer step field. A new instance is
	 * needed for each request, because an AsyncTask can execute only once.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {
		/**
		 * Fixed batch code sent with the subscribe request and used as the key for the local batch
		 * record.
		 */
		String batch_code = "arch1";
		
    	/**
    	 * Runs on the UI thread before the request. It loads push_id and unique_id from database
    	 * row 1 and api_key from preferences, so they are ready when doInBackground builds the
    	 * form.
    	 */
    	@Override
        protected void onPreExecute() {
           super.onPreExecute();
           
           pd.setMessage(getResources().getString(R.string.str_wait_loading));
           pd.show();
           

           // If row 1 is missing, the cursor is empty and both identifiers keep their previous
           // values.
           Cursor c = dba.selectByID1(1);
           c.moveToFirst();
           while (!c.isAfterLast()) {
        	   push_id = c.getString(c.getColumnIndex("push_id"));
        	   unique_id = c.getString(c.getColumnIndex("unique_id"));
               c.moveToNext();
           }
           
           SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(SActivityRegister.this);
           api_key = mPrefs.getString("api_key", "");
    	}
    	
    	/**
    	 * Sends params[0] as a form-encoded POST. Any exception produces a null result, which
    	 * onPostExecute then reports through its catch.
    	 */
    	@Override
		protected String doInBackground(String... params){
			String response;
			try {
				RestClient client = new RestClient(params[0]);		
				
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				
				// Step 1 sends the registration form plus platform and app version. Step 2 sends
				// the api_key, sid and batch_code gathered in step 1. Any other value sends
				// headers only.
				switch(step){
				case 1:
					client.AddParam("firstname", firstname);
					client.AddParam("age", age);
					client.AddParam("gender", gender);
					client.AddParam("city", city);
					client.AddParam("unique_id", unique_id);
					client.AddParam("push_id", push_id);
					client.AddParam("platform", "android");
					client.AddParam("version", Constants.VERSION);
					break;
				case 2:
					client.AddParam("api_key", api_key);
					client.AddParam("sid", sid);
					client.AddParam("batch_code", batch_code);
					break;
				}
				
				client.Execute(RestClient.RequestMethod.POST);
				response = client.getResponse();

			} catch(Exception e) {
				response = null;
			}
			
			return response;
		}
    	
	    /**
	     * Parses the JSON reply. When error is true, only the message is shown as a toast. A null
	     * or malformed result, or a missing key, throws and is reported as a generic error dialog.
	     */
	    @Override
		protected void onPostExecute(String result){
			pd.dismiss();
			try {
				JSONObject jObject = new JSONObject(result);
				boolean error = jObject.getBoolean("error");
				String message;
				if (error) {
					message = jObject.getString("message");
					mf.showToast(message);
				}else{
					message = jObject.getString("message");
					mf.showToast(message);
					switch (step) {
					case 1:
						// Kept in fields, because the subscribe request started below reads sid
						// directly and api_key through preferences.
						sid = jObject.getString("sid");
						api_key = jObject.getString("api_key");
						// These locals shadow the form fields, so database row 1 is updated with
						// the server's values rather than the typed ones.
						String firstname = jObject.getString("firstname");
						String middlename = jObject.getString("middlename");
						String lastname = jObject.getString("lastname");
						String gender = jObject.getString("gender");
						String date_of_birth = jObject.getString("date_of_birth");
						String age = jObject.getString("age");
						String qualification = jObject.getString("qualification");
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
						
						// apply updates the in-memory preferences at once, so the next task's
						// onPreExecute reads this key even before it is written to disk.
						SharedPreferences.Editor mEditor1 = PreferenceManager.getDefaultSharedPreferences(SActivityRegister.this).edit();
						mEditor1.putString("api_key", api_key).apply();
				    	
						// The subscribe step starts only if row 1 was updated; otherwise an error
						// dialog is shown and the flow stops here.
						if(dba.updateByID1(1, sid, "", "", firstname, middlename, lastname, gender, date_of_birth, age, 
								qualification, phone_number, email_id, address, city, country, profile_photo_filename, 
								profile_photo_filepath, created_at, changed_at, register_from, unique_id, push_id, 
								"android", Constants.VERSION, status)){
							if (mf.isConnectingToInternet() ){
								pd.setMessage(getResources().getString(R.string.str_subscriber_info5)+" Portal...");
								pd.show();
				
								// Step is switched to 2 before the new task starts, so its
								// doInBackground and onPostExecute take the subscribe branches.
								step=2;
								
								AsyncHttpPost at = new AsyncHttpPost();
						    	at.execute(Constants.SCOMMON_API + "single_subscribe");
							
							} else {
								mf.showDialog(getResources().getString(R.string.str_alert_message),
										getResources().getString(R.string.str_no_network));
							}
						}else{
							mf.showDialog(getResources().getString(R.string.str_error_message),
									getResources().getString(R.string.str_exception));
						}
						
						break;
					case 2:
						JSONObject j;
						
						// Teacher record, keyed by tid. Fields the reply does not supply are
						// stored as empty strings.
						j = jObject.getJSONObject("teacher_details");
						String tid = j.getString("tid");
						String timezone = j.getString("timezone");
						String firstname2 = j.getString("firstname");
						String middlename2 = j.getString("middlename");
						String lastname2 = j.getString("lastname");
						String display_name = j.getString("display_name");
						String gender2 = j.getString("gender");
						String date_of_birth2 = j.getString("date_of_birth");
						String age2 = j.getString("age");
						String qualification2 = j.getString("qualification");
						String about_me = j.getString("about_me");
						String phone_number2 = j.getString("phone_number");
						String email_id2 = j.getString("email_id");
						String address2 = j.getString("address");
						String city2 = j.getString("city");
						String country2 = j.getString("country");
						final String tprofile_photo_filename = j.getString("profile_photo_filename");
						String profile_photo_filepath2 = j.getString("profile_photo_filepath");
						String status2 = j.getString("status");
						
						// The existing row is updated only when exactly one row matches tid; any
						// other count leads to an insert.
						if(dba.selectByTID2(tid).getCount()==1){
							dba.updateByTID2(tid, "", "", "", timezone, firstname2, 
                 					middlename2, lastname2, display_name, gender2, date_of_birth2, 
									age2, qualification2, about_me, "", phone_number2, email_id2, 
									address2, city2, country2, tprofile_photo_filename, profile_photo_filepath2, 
									"", "", "", "", "", "", "", status2);
						}else{
							dba.insert2(tid, "", "", "", timezone, firstname2, 
                 					middlename2, lastname2, display_name, gender2, date_of_birth2, 
									age2, qualification2, about_me, "", phone_number2, email_id2, 
									address2, city2, country2, tprofile_photo_filename, profile_photo_filepath2, 
									"", "", "", "", "", "", "", status2);
						}
						// The photo URL is the files base plus the file name from the reply.
						imageUrls = new String[1];
						imageUrls[0] = Constants.SFILES_API+tprofile_photo_filename;
						
						// The load runs asynchronously, so the activity may already have finished
						// when the callback fires.
						imageLoader.loadImage(imageUrls[0],new SimpleImageLoadingListener() {
			        		@Override
			        		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        			// The bitmap is saved under the server-given name only when it
			        			// passes isPlainFileName. After saving, a broadcast asks listeners
			        			// to refresh the home screen.
			        			if (loadedImage != null && isPlainFileName(tprofile_photo_filename)) {
			        				mf.saveBitmapToSDBoolean(loadedImage, Constants.PROFILE_IMAGES_PATH, tprofile_photo_filename);
			        				
			        				Intent k = new Intent();
			        				k.setAction("com.my.arch.home.refresh");
			        				sendBroadcast(k);
			        			}
			        		}
			        	});
						
						// The batch reply reuses tid for the batch's own tid, which is then stored
						// with the batch record.
						j = jObject.getJSONObject("batch_details");
						tid = j.getString("tid");
						String title = j.getString("title");
						String reference = j.getString("reference");
						j.getString("status");
						
						String timestamp = mf.getTimestamp();
						
						// Upsert keyed by batch_code. The same timestamp is passed for both time
						// columns, and the last argument is "0".
						if(dba.selectByBATCHCODE3(batch_code).getCount()==1){
                 			dba.updateByBATCHCODE3(batch_code, tid, title, reference, "", "", timestamp, timestamp, "0");
                 		}else{
                 			dba.insert3(batch_code, tid, title, reference, "", "", timestamp, timestamp, "0");
                 		}
						
						// The flow ends here: the subscription screen opens and this one finishes,
						// so back navigation does not return to registration.
						Intent i = new Intent(SActivityRegister.this, SActivitySubscription.class);
						startActivity(i);
						finish();
						break;
					default:
						break;
					}
				}
			}catch(Exception e){
				mf.showDialog(getResources().getString(R.string.str_error_message),
						getResources().getString(R.string.str_exception));
			}
	    }
    	
    }
}
