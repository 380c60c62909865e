/*
 * Lets a student enter up to six batch codes, subscribe to all of them in one POST request, see a
 * pass or fail marker for each code, and store the returned teacher and batch records locally.
 * onCreate locks the screen to portrait and calls init, which opens the local database, applies
 * the saved language, sets up the image loader, hides rows 2 to 6 and every marker button, and
 * reads api_key and sid. The submit menu item starts AsyncHttpPost, whose onPostExecute fills res1
 * to res6 and sets the markers that onClick reads when a marker is tapped. menu_title also acts as
 * the screen's mode: it holds the submit string until a successful reply switches it to the done
 * string, and from then on the same menu item opens the home screen.
 */
package com.my.arch.student.ui.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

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
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also handles clicks for btn2 to btn8, routing each one by view id in onClick.
 */
public class SActivitySubscription extends AppCompatActivity implements View.OnClickListener{

	ProgressDialog pd;
	
	/**
	 * btn8 reveals the next hidden row; btn2 to btn7 are the per-code result markers, paired in
	 * order with rows tr1 to tr6 and messages res1 to res6.
	 */
	Button btn2,btn3,btn4,btn5,btn6,btn7,btn8; 
	/**
	 * et1 to et6 hold the batch codes and tr1 to tr6 are their table rows, of which only tr1
	 * starts visible.
	 */
	EditText et1,et2,et3,et4,et5,et6;
	TableRow tr1,tr2,tr3,tr4,tr5,tr6;
	
	/**
	 * Opened in init and closed in onDestroy, so it is usable only between those two calls.
	 */
	SDBAdapter dba;
	/**
	 * Holds the rows that init reads to get sid.
	 */
	Cursor c;
	
	MyFunctions mf;

	/**
	 * Request credentials: api_key comes from the default shared preferences and sid from database
	 * row 1, and each stays empty when its source has no value.
	 */
	String sid = "",api_key = "";
	
	/**
	 * Lowercased batch codes taken from et1 to et6 at submit time; a field left empty keeps the
	 * value this variable already had, which starts as an empty string.
	 */
	String ubc1 = "",ubc2 = "",ubc3 = "",ubc4 = "",ubc5 = "",ubc6 = "";
	/**
	 * Server message for each result slot, set in onPostExecute and shown by onClick when the
	 * matching marker button is tapped.
	 */
	String res1 = "",res2 = "",res3 = "",res4 = "",res5 = "",res6 = "";
	
	/**
	 * Title of the submit menu item and the screen's mode flag, compared against the submit string
	 * in onOptionsItemSelected.
	 */
	String menu_title = "";
	ArrayList<String> batches = new ArrayList<String>();
	ArrayList<String> results = new ArrayList<String>();	

	///////////Images/////////////
	ImageLoader imageLoader;
	/**
	 * Built and passed to the shared ImageLoader in init before any image is loaded.
	 */
	ImageLoaderConfiguration config;
	ImageLoadingListener animateFirstListener;
	DisplayImageOptions options;
	/**
	 * Holds the one URL built for each teacher photo before it is handed to imageLoader.
	 */
	String[] imageUrls;
	////////////Images//////////////	
    
	public void onBackPressed() {
		// After the normal back handling, the app's whole process is ended, not just this screen.
		super.onBackPressed();
		// Clearing the process
		android.os.Process.killProcess(android.os.Process.myPid());
		finish();
	}
	
	protected void onDestroy() {
	      super.onDestroy();
	      
	      // Closes the database that init opened; dba must not be used after this.
	      dba.close();
	}
	
	protected void onPause() {
	      super.onPause();
	}
    
	protected void onResume() {
	      super.onResume();
		
		//////////////Language Begin///////////////
		int lang = 0;
		
		// Reads the saved language code from row 1. If several rows come back the last one wins,
		// and if none come back lang stays 0, which means English.
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false) {
			// A value that is not numeric makes parseInt throw here.
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		cl.close();
			
		// Re-applies the locale each time the screen resumes: code 1 selects French, while 0 and
		// any other code select English.
		switch (lang) {
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs = new Configuration();
			configs.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configs,getBaseContext().getResources().getDisplayMetrics());	
			break;		
		case 1:
			Locale.setDefault(Locale.FRENCH);
			Configuration configs1 = new Configuration();
			configs1.locale = Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(configs1,getBaseContext().getResources().getDisplayMetrics());		
			break;		
		default:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs2 = new Configuration();
			configs2.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configs2,getBaseContext().getResources().getDisplayMetrics());		
			break;		
		}
		//////////////Language End///////////////	      
	}	

	@SuppressWarnings("deprecation") 
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Every branch below requests portrait, so the screen is locked to portrait whatever the
        // display's width and height.
        Display getOrient = getWindowManager().getDefaultDisplay();
        if(getOrient.getWidth()==getOrient.getHeight()){
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else{ 
          if(getOrient.getWidth() < getOrient.getHeight()){
        	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }else {
        	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }
        }
        // The layout must be set before init, because init looks up its views with findViewById.
        setContentView(R.layout.slayout_subscription);
        
        init();
    }	
	
	@Override
	public void onStart() {
	      super.onStart();

	}	
	
	public void onStop() {
	      super.onStop();

	}	
	
	/**
	 * Prepares everything the screen needs; it runs once from onCreate, after the layout is set.
	 */
	private void init(){
		mf = new MyFunctions(this);
		dba = new SDBAdapter(this);
		dba.open();
		
		//////////////Language Begin///////////////
		int lang = 0;

		// Same language lookup as onResume, done here so that strings read later in init, such as
		// the title and menu_title, are read after the chosen locale is applied.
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
			getBaseContext().getResources().updateConfiguration(configs,getBaseContext().getResources().getDisplayMetrics());	
			break;		
		case 1:
			Locale.setDefault(Locale.FRENCH);
			Configuration configs1 = new Configuration();
			configs1.locale = Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(configs1,getBaseContext().getResources().getDisplayMetrics());		
			break;		
		default:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs2 = new Configuration();
			configs2.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configs2,getBaseContext().getResources().getDisplayMetrics());		
			break;		
		}     	
		//////////////Language End///////////////	

		ActionBar bar = getSupportActionBar();        
        // Styles the action bar with the title-bar background, hides the home icon and sets the
        // screen title.
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));
		bar.setDisplayShowHomeEnabled(false);
        bar.setTitle(R.string.str_subscriber_info3);

        /////////////////////////Images(Begin)///////////////////////////////////
        
        config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();  
        // The shared loader is initialised with this configuration, and both its caches are
        // emptied each time the screen is created, so teacher photos are fetched again.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
        animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
        // The profile icon is shown while an image loads, when the URI is empty and when loading
        // fails.
        options = new DisplayImageOptions.Builder()
           .showImageOnLoading(R.drawable.sicon_profile) // resource or drawable
           .showImageForEmptyUri(R.drawable.sicon_profile) // resource or drawable
           .showImageOnFail(R.drawable.sicon_profile) // resource or drawable
           .resetViewBeforeLoading(true)
           .imageScaleType(ImageScaleType.EXACTLY)
           .bitmapConfig(Bitmap.Config.RGB_565)
           .cacheInMemory(true)
           .cacheOnDisk(true)
           .considerExifParams(true)
           .displayer(new FadeInBitmapDisplayer(300))
           .displayer(new RoundedBitmapDisplayer(10))
           .build(); 

        /////////////////////////Images(End)///////////////////////////////////
        
        pd = new ProgressDialog(this);
        // The dialog cannot be cancelled by the user, so it stays up until onPostExecute dismisses
        // it.
        pd.setMessage(getResources().getString(R.string.str_wait_loading));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        
		et1 = (EditText)findViewById(R.id.et1);
		et2 = (EditText)findViewById(R.id.et2);
		et3 = (EditText)findViewById(R.id.et3);
		et4 = (EditText)findViewById(R.id.et4);
		et5 = (EditText)findViewById(R.id.et5);
		et6 = (EditText)findViewById(R.id.et6);

		tr1 = (TableRow)findViewById(R.id.tr1);
		tr2 = (TableRow)findViewById(R.id.tr2);
		tr3 = (TableRow)findViewById(R.id.tr3);
		tr4 = (TableRow)findViewById(R.id.tr4);
		tr5 = (TableRow)findViewById(R.id.tr5);
		tr6 = (TableRow)findViewById(R.id.tr6);
		// Only the first code row starts visible; btn8 reveals the others one at a time.
		tr2.setVisibility(View.GONE);
		tr3.setVisibility(View.GONE);
		tr4.setVisibility(View.GONE);
		tr5.setVisibility(View.GONE);
		tr6.setVisibility(View.GONE);
		
        btn2 = (Button)findViewById(R.id.btn2);
        btn2.setOnClickListener(this);
        btn3 = (Button)findViewById(R.id.btn3);
        btn3.setOnClickListener(this);
        btn4 = (Button)findViewById(R.id.btn4);
        btn4.setOnClickListener(this);
        btn5 = (Button)findViewById(R.id.btn5);
        btn5.setOnClickListener(this);
        btn6 = (Button)findViewById(R.id.btn6);
        btn6.setOnClickListener(this);
        btn7 = (Button)findViewById(R.id.btn7);
        btn7.setOnClickListener(this);
        btn8 = (Button)findViewById(R.id.btn8);
        btn8.setOnClickListener(this);
        
		// The result markers stay hidden until a reply reports on their slot.
		btn2.setVisibility(View.GONE);
		btn3.setVisibility(View.GONE);
		btn4.setVisibility(View.GONE);
		btn5.setVisibility(View.GONE);
		btn6.setVisibility(View.GONE);
		btn7.setVisibility(View.GONE);
		
		
		// The screen starts in submit mode.
		menu_title=this.getResources().getString(R.string.str_submit);
		
        ///////////////////Placed Cursor If DB Filled
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(SActivitySubscription.this);
		api_key = prefs.getString("api_key", "");
		
        // sid comes from row 1 of the database; when the cursor is empty, sid keeps its empty
        // default.
        c = dba.selectByID1(1);
        c.moveToFirst();
        if (c.isAfterLast() == false) {
            sid = c.getString(c.getColumnIndex("sid"));
            c.moveToNext();
        }        		
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn8:
				// Shows the first hidden row in the order tr2 to tr6, one per tap. Revealing tr6
				// also hides btn8 because no rows are left. For example, three taps from the start
				// leave tr1 to tr4 showing.
				if (tr2.getVisibility() == View.GONE) {
					tr2.setVisibility(View.VISIBLE);
				} else if (tr3.getVisibility() == View.GONE) {
					tr3.setVisibility(View.VISIBLE);
				} else if (tr4.getVisibility() == View.GONE) {
					tr4.setVisibility(View.VISIBLE);
				} else if (tr5.getVisibility() == View.GONE) {
					tr5.setVisibility(View.VISIBLE);
				} else if (tr6.getVisibility() == View.GONE) {
					tr6.setVisibility(View.VISIBLE);
					btn8.setVisibility(View.GONE);
				}
				break;
				
			// Each marker shows the server message stored for its slot, in a dialog.
			case R.id.btn2:
				mf.showDialog(getResources().getString(R.string.str_message), res1);
				break;
				
			case R.id.btn3:
				mf.showDialog(getResources().getString(R.string.str_message), res2);
				break;
				
			case R.id.btn4:
				mf.showDialog(getResources().getString(R.string.str_message), res3);
				break;
				
			case R.id.btn5:
				mf.showDialog(getResources().getString(R.string.str_message), res4);
				break;
				
			case R.id.btn6:
				mf.showDialog(getResources().getString(R.string.str_message), res5);
				break;
				
			case R.id.btn7:
				mf.showDialog(getResources().getString(R.string.str_message), res6);
				break;
				
			default:
				break;
		}
		
	}
	
	/**
	 * True only for a non-empty name that is not . or .. and has no directory part. File.getName
	 * returns the text after the last separator, so photo.jpg passes, while a/photo.jpg yields
	 * photo.jpg, does not match, and fails.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0
				&& !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.saction_menu, menu);
		
        // The submit item's title follows menu_title, so after invalidateOptionsMenu it shows the
        // done string.
        MenuItem item1 = menu.findItem(R.id.submit);
        item1.setTitle(menu_title);

	return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.submit:

				// In submit mode a tap validates the fields and posts them; in done mode it opens
				// the home screen and closes this one.
				if(menu_title.equals(getResources().getString(R.string.str_submit))){
					
					// et1 is required. The break leaves the switch without sending anything, and
					// the method still returns true.
					if(et1.getText().toString().length()==0){
	            		et1.setError(getResources().getString(R.string.str_invalid_field));
		            	break; 
		            }
					// Non-empty fields are lowercased into ubc1 to ubc6; empty ones are skipped,
					// so their earlier value stays.
					if (et1.getText().toString().length() != 0) {
						ubc1 = et1.getText().toString().toLowerCase();
					}
					if (et2.getText().toString().length() != 0) {
						ubc2 = et2.getText().toString().toLowerCase();
					}
					if (et3.getText().toString().length() != 0) {
						ubc3 = et3.getText().toString().toLowerCase();
					}
					if (et4.getText().toString().length() != 0) {
						ubc4 = et4.getText().toString().toLowerCase();
					}
					if (et5.getText().toString().length() != 0) {
						ubc5 = et5.getText().toString().toLowerCase();
					}
					if (et6.getText().toString().length() != 0) {
						ubc6 = et6.getText().toString().toLowerCase();
					}
					
					Boolean isInternetPresent = false;					
					// The request is only started when there is a connection; otherwise the
					// no-network dialog is shown and nothing is sent.
					isInternetPresent = mf.isConnectingToInternet();
					
					if (isInternetPresent) {
						AsyncHttpPost at = new AsyncHttpPost();
						// The endpoint is the shared API base with multiple_subscribe appended,
						// and it reaches doInBackground as params[0]. A new task is created for
						// each submit because a task can only be executed once.
						at.execute(Constants.SCOMMON_API + "multiple_subscribe");
					} else {
						mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_no_network));
					}					
					
				}else{
					// Done mode: opens the home screen and finishes this activity so it is not
					// left on the back stack.
					Intent in = new Intent(SActivitySubscription.this,SActivityHome.class);
					startActivity(in);
					finish();
				}
				
				break;
				
			default:
				
			// Other items get the default handling; the submit item always returns true below.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}	
	
	/**
	 * Posts the batch codes off the UI thread and applies the per-code reply on the UI thread,
	 * using the activity's fields and views.
	 */
	@SuppressWarnings("deprecation")
	public class AsyncHttpPost extends AsyncTask<String, String, String> {

	    @SuppressWarnings("deprecation")
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Shows the blocking dialog on the UI thread before the request starts.
	        pd.setMessage(getResources().getString(R.string.str_wait_loading));
	        pd.show();
	    }

	    @Override
	    protected String doInBackground(String... params) {
	    	String response = null;
	        // Any exception while building or running the request is dropped, and response stays
	        // null.
	        try {
	        	RestClient client = new RestClient(params[0]);
	    		client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
	    		client.AddParam("api_key", api_key);
	        	client.AddParam("sid", sid);
	        	// batch_codes always carries six comma-separated entries in field order, with
	        	// empty ones included. With only abc in et1 and xyz in et2 it is abc,xyz,,,, and
	        	// onPostExecute maps result indices 0 to 5 back onto these positions.
	        	client.AddParam("batch_codes", ubc1.toLowerCase()+","+ubc2.toLowerCase()+","+ubc3.toLowerCase()+","+ubc4.toLowerCase()+","+ubc5.toLowerCase()+","+ubc6.toLowerCase());
	        	
	    		client.Execute(RestClient.RequestMethod.POST);
	            response = client.getResponse();	             
	        } catch (Exception e) {
	        }
	        return response;
	    }

	    @SuppressWarnings("deprecation")
		@Override
	    protected void onPostExecute(String result){
	        // Dismissed before parsing so the dialog closes whatever the outcome.
	        pd.dismiss();
	        try {
	        	
	        	String message="";
	        	
	        	String batch_code="",tid="",title="",reference="";

	        	String timezone="",firstname="",middlename="",lastname="",display_name="",gender=""; 
	        	String date_of_birth="",age="",qualification="",about_me=""; 
	        	String phone_number="",email_id="",address="",city="",country="";
	        	String profile_photo_filepath=""; 
	        	String status="";
	        	
				// Any parse or lookup failure below, including a null result from doInBackground,
				// ends in the catch at the bottom, which shows the generic error dialog.
				JSONObject jObject = new JSONObject(result);
	            // A top-level error only shows its message as a toast; the fields stay editable
	            // and the mode stays submit, so the user can send again.
	            boolean error = jObject.getBoolean("error");
                // Checking whether the request failed
                if (error) {
                	message = jObject.getString("message");
    				mf.showToast(message);	            	 
                }else {
                	message = jObject.getString("message");
                	
                	JSONArray jArray = jObject.getJSONArray("result");
                	
                	// Entry k1 reports on batch code k1 plus one: index 0 drives btn2 and res1,
                	// and index 5 drives btn7 and res6. Indices above 5 match no case, but a
                	// successful one still stores its teacher and batch.
                	for(int k1=0; k1<jArray.length(); k1++) {
                		JSONObject m = jArray.getJSONObject(k1);

                		Boolean errorx = m.getBoolean("error");
                		// A failed code gets a red F marker and its message.
                		if (errorx) {
                    		switch (k1) {
        					case 0:
                        		res1 = m.getString("message");

                        		btn2.setBackgroundResource(R.drawable.sbutton_red);                       		
                        		btn2.setText("F");	
                        		btn2.setVisibility(View.VISIBLE);
    							
    							// The row stays only if it was showing and its field has text;
    							// otherwise it is hidden while its marker still shows. The same
    							// rule applies to each slot below, so a visible tr3 with an empty
    							// et3 is hidden.
    							if(tr1.getVisibility() == View.VISIBLE && et1.getText().toString().length() != 0){
    								tr1.setVisibility(View.VISIBLE);
    							}else{
    								tr1.setVisibility(View.GONE);
    							}
                        		break;
        					case 1:
                        		res2 = m.getString("message");

                        		btn3.setBackgroundResource(R.drawable.sbutton_red);                      		
                        		btn3.setText("F");
                        		btn3.setVisibility(View.VISIBLE);
                        		
    							if(tr2.getVisibility() == View.VISIBLE && et2.getText().toString().length() != 0){
    								tr2.setVisibility(View.VISIBLE);
    							}else{
    								tr2.setVisibility(View.GONE);
    							}                		
                        		break;
        					case 2:
                        		res3 = m.getString("message");

                        		btn4.setBackgroundResource(R.drawable.sbutton_red);                        		
                        		btn4.setText("F");
                        		btn4.setVisibility(View.VISIBLE);                        		

                        		if(tr3.getVisibility() == View.VISIBLE && et3.getText().toString().length() != 0){
    								tr3.setVisibility(View.VISIBLE);
    							}else{
    								tr3.setVisibility(View.GONE);
    							}                		
                        		break;
        					case 3:
                        		res4 = m.getString("message");

                        		btn5.setBackgroundResource(R.drawable.sbutton_red);                       		
                        		btn5.setText("F");
                        		btn5.setVisibility(View.VISIBLE);

                        		if(tr4.getVisibility() == View.VISIBLE && et4.getText().toString().length() != 0){
    								tr4.setVisibility(View.VISIBLE);
    							}else{
    								tr4.setVisibility(View.GONE);
    							}                		
                        		break;
        					case 4:
                        		res5 = m.getString("message");

                        		btn6.setBackgroundResource(R.drawable.sbutton_red);                        		
                        		btn6.setText("F");
                        		btn6.setVisibility(View.VISIBLE);

                        		if(tr5.getVisibility() == View.VISIBLE && et5.getText().toString().length() != 0){
    								tr5.setVisibility(View.VISIBLE);
    							}else{
    								tr5.setVisibility(View.GONE);
    							}                		
                        		break;
        					case 5:
                        		res6 = m.getString("message");

                        		btn7.setBackgroundResource(R.drawable.sbutton_red);                        		
                        		btn7.setText("F");
                        		btn7.setVisibility(View.VISIBLE);

                        		if(tr6.getVisibility() == View.VISIBLE && et6.getText().toString().length() != 0){
    								tr6.setVisibility(View.VISIBLE);
    							}else{
    								tr6.setVisibility(View.GONE);
    							}                		
                        		break;
        					}                        		
                		} else {
                    		// A successful code gets a green S marker and its message, and then
                    		// its teacher and batch records are saved.
                    		switch (k1) {
        					case 0:
                        		res1 = m.getString("message");

                        		btn2.setBackgroundResource(R.drawable.sbutton_green);
                        		
                        		btn2.setText("S");
                        		btn2.setVisibility(View.VISIBLE);                        		
                        		break;
        					case 1:
                        		res2 = m.getString("message");

                        		btn3.setBackgroundResource(R.drawable.sbutton_green);
                        		btn3.setText("S");
                        		btn3.setVisibility(View.VISIBLE);                        		
                        		break;
        					case 2:
                        		res3 = m.getString("message");

                        		btn4.setBackgroundResource(R.drawable.sbutton_green);
                        		btn4.setText("S");
                        		btn4.setVisibility(View.VISIBLE);                        		
                        		break;
        					case 3:
                        		res4 = m.getString("message");

                        		btn5.setBackgroundResource(R.drawable.sbutton_green);
                        		btn5.setText("S");
                        		btn5.setVisibility(View.VISIBLE);                        		
                        		break;
        					case 4:
                        		res5 = m.getString("message");

                        		btn6.setBackgroundResource(R.drawable.sbutton_green);
                        		btn6.setText("S");
                        		btn6.setVisibility(View.VISIBLE);                        		
                        		break;
        					case 5:
                        		res6 = m.getString("message");

                        		btn7.setBackgroundResource(R.drawable.sbutton_green);
                        		btn7.setText("S");
                        		btn7.setVisibility(View.VISIBLE);                        		
                        		break;
        					}

                			///////////////TEACHER/////////////////
    						JSONObject j1 = m.getJSONObject("teacher_details");
    						// Every teacher key is read with getString, so a missing key throws
    						// and the rest of the reply goes to the catch; markers already set for
    						// earlier slots stay as they are.
    						tid=j1.getString("tid"); 
    						timezone=j1.getString("timezone"); 
    						firstname=j1.getString("firstname"); 
    						middlename=j1.getString("middlename"); 
    						lastname=j1.getString("lastname"); 
    						display_name=j1.getString("display_name"); 
    						gender=j1.getString("gender"); 
    						date_of_birth=j1.getString("date_of_birth");  
    						age=j1.getString("age"); 
    						qualification=j1.getString("qualification");  
    						about_me=j1.getString("about_me");  
    						phone_number=j1.getString("phone_number");
    						email_id=j1.getString("email_id");  
    						address=j1.getString("address");  
    						city=j1.getString("city");  
    						country=j1.getString("country");
    						// Declared final so the image listener below can still use it after
    						// onPostExecute returns.
    						final String profile_photo_filename=j1.getString("profile_photo_filename");  
    						profile_photo_filepath=j1.getString("profile_photo_filepath");  
    						status=j1.getString("status");
    						
    						// Upsert by tid: it updates when exactly one row matches and inserts
    						// otherwise, and columns the reply does not supply are written as
    						// empty strings.
    						if (dba.selectByTID2(tid).getCount() == 1) {
    							dba.updateByTID2(tid, "", "", "", timezone,firstname, middlename, lastname, display_name, gender, date_of_birth,age, qualification, about_me, "", phone_number,email_id, address, city, country, profile_photo_filename,profile_photo_filepath, "", "", "", "", "", "", "", status);
    						} else {
    							dba.insert2(tid, "", "", "", timezone,firstname, middlename, lastname, display_name, gender, date_of_birth,age, qualification, about_me, "", phone_number,email_id, address, city, country, profile_photo_filename,profile_photo_filepath, "", "", "", "", "", "", "", status);
    						}

    						//////////IMAGE
    						imageUrls = new String[1];
    						// The photo URL is the files base plus the file name; the listener
    						// runs later, when loading ends.
    						imageUrls[0] = Constants.SFILES_API + profile_photo_filename;
							imageLoader.loadImage(imageUrls[0],new  SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
									// The bitmap is saved under the profile images path only when
									// it loaded and the name is a bare file name; after saving,
									// the com.my.arch.home.refresh broadcast is sent.
									if (loadedImage != null && isPlainFileName(profile_photo_filename)) {
										mf.saveBitmapToSDBoolean(loadedImage,Constants.PROFILE_IMAGES_PATH, profile_photo_filename);            		                	    					
										
										Intent k = new Intent();
										k.setAction("com.my.arch.home.refresh");
										sendBroadcast(k);
										
									}
								}
							});	
    						//////////IMAGE
    						
    						///////////BATCH/////////////////     						
    						JSONObject j2 = m.getJSONObject("batch_details");
    						// tid and status are overwritten with the batch's own values, reusing
    						// the teacher variables.
    						batch_code=j2.getString("batch_code"); 
    						tid=j2.getString("tid"); 
    						title=j2.getString("title"); 
    						reference=j2.getString("reference");  
    						status=j2.getString("status");
    						
							// Both timestamp columns get the same current value and the last
							// column is set to 0, on insert and on update alike.
							String timestamp = mf.getTimestamp();
    						
    						// Upsert by batch code, using the same exactly-one-match rule as the
    						// teacher record.
    						if (dba.selectByBATCHCODE3(batch_code).getCount() == 1) {
    							dba.updateByBATCHCODE3(batch_code, tid, title, reference,"","",timestamp,timestamp, "0");
    						} else {
    							dba.insert3(batch_code, tid, title, reference, "","", timestamp, timestamp, "0");
    						}   					
                		}
                	}
                	
                	// After any reply without a top-level error, adding rows and editing codes are
                	// disabled, whatever each slot's outcome.
                	btn8.setVisibility(View.GONE);
                	
            		et1.setEnabled(false);
            		et2.setEnabled(false);
            		et3.setEnabled(false);
            		et4.setEnabled(false);
            		et5.setEnabled(false);
            		et6.setEnabled(false);
            		
            		// Switching menu_title to the done string and invalidating the menu makes
            		// onCreateOptionsMenu rebuild the item, so the next tap goes home.
            		menu_title=getResources().getString(R.string.str_done);
    				invalidateOptionsMenu();
                }
	        } catch (Exception e) {
	        	// Reached for a missing or malformed response as well as for any failure while
	        	// saving results.
	        	mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
	        }
	      }
	}		
}
