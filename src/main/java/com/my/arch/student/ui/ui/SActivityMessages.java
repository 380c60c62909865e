/*
 * Shows the message thread for one tid and batch_code, read from a local SQLite adapter, and lets
 * the student pull new messages from a server and send feedback. init reads intent extras and
 * database rows, applies the saved language, configures the image loader, action bar and storage
 * folders, registers three broadcast receivers, then calls showList. showList runs refresh_list,
 * which rebuilds parallel string lists from the database rows, zips them into a_messages and hands
 * them to a new adapter. The refresh menu item starts AsyncHttpPost, which stores messages it does
 * not already have and then calls showList again. The send button stores a feedback row locally
 * and starts a service with the same data.
 */
package com.my.arch.student.ui.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.adapters.SMessagesListAdapter;
import com.my.arch.student.ui.adapters.SMessagesRecords;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.services.SServiceSendFeedback;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that btn1 and btn2 share the onClick method below.
 */
public class SActivityMessages extends AppCompatActivity implements View.OnClickListener {
	
	LinearLayout lr1, lr2, lrMessage, lrLoading;
	TextView tvMessage;
	ProgressBar pbLoading;
	ListView list;
	/**
	 * Parallel lists that refresh_list fills with one entry per database row, so index i in each
	 * list describes the same message. They are zipped by index into a_messages.
	 */
	ArrayList<String> a_mid = new ArrayList<String>();
	ArrayList<String> a_type = new ArrayList<String>();
	ArrayList<String> a_body = new ArrayList<String>();
	ArrayList<String> a_feedback_reply = new ArrayList<String>();
	ArrayList<String> a_filename = new ArrayList<String>();
	ArrayList<String> a_filepath = new ArrayList<String>();
	ArrayList<String> a_topic_id = new ArrayList<String>();
	ArrayList<String> a_topic_title = new ArrayList<String>();
	ArrayList<String> a_topic_body = new ArrayList<String>();
	ArrayList<String> a_schedule_data = new ArrayList<String>();
	ArrayList<String> a_timestamp = new ArrayList<String>();
	ArrayList<String> a_load_status = new ArrayList<String>();
	ArrayList<String> a_percentage = new ArrayList<String>();
	/**
	 * Created in init and emptied by clearAll. It is the list each new SMessagesListAdapter
	 * receives.
	 */
	ArrayList<SMessagesRecords> a_messages;
	/**
	 * Shared cursor field, reassigned in init and on each loop pass in
	 * AsyncHttpPost.onPostExecute.
	 */
	Cursor c;
	SDBAdapter dba;
	EditText et1;
	Button btn1, btn2;
	MyFunctions mf;
	Dialog dialog;
	ProgressDialog pd;
	/**
	 * Static, so these values are shared by every instance of this class. batch_code is set from
	 * the intent in init and can be overwritten by a sync.
	 */
	static String type = "", body = "", topic_title = "", batch_code = "";
	MenuItem menuItem;
	/**
	 * Per-message fields that onPostExecute overwrites for every element of the server's messages
	 * array. tid also starts as an intent extra.
	 */
	String tid = "", mid = "", feedback_reply = "", filename = "", filepath = "", 
			topic_id = "", topic_body = "", schedule_data = "", timestamp = "";
	/**
	 * First taken from the intent, then replaced in init by the sid stored in row 1 of the local
	 * table, if that row exists.
	 */
	String sid = "";
	String unique_id = "";
	String push_id = "";
	String profile_photo_filename = "";
	String display_name = "";
	String sub_title = "";
	/**
	 * Local student id, re-read during a sync and compared with each incoming message's sid.
	 */
	String asid = "";
	String api_key = "";
	/**
	 * Built in init as Constants.APP_DIR + batch_code + "/Images/" or "/Files/". Passed to the
	 * adapter and used by refresh_list to check for files.
	 */
	String image_folder_path = "";
	String file_folder_path = "";
	
	//Image loader
	ImageLoaderConfiguration config;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;
    
    String[] imageUrls;
	
    @Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}
    
    /**
     * Undoes what init set up: it unregisters the three receivers registered there and closes the
     * database opened there. If init had not run, these calls would fail.
     */
    @Override
	protected void onDestroy(){
		super.onDestroy();
		unregisterReceiver(successReceiver);
		unregisterReceiver(finishReceiver);
		unregisterReceiver(restartReceiver);
		
		//Database close
		dba.close();
	}
    
    @Override
	protected void onPause(){
		super.onPause();
	}
    
    @Override
	protected void onResume(){
		super.onResume();
		
		//Change language
		int lang = 0;
		Cursor cl = dba.selectByID101(1);
		for(cl.moveToFirst(); !cl.isAfterLast(); cl.moveToNext()){
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
		}
		switch(lang){
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			Configuration config2 = new Configuration();
			config2.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(config2, 
	           getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			Configuration config3 = new Configuration();
			config3.locale = Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(config3, 
		      getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			Configuration config4 = new Configuration();
			config4.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(config4, 
	           getBaseContext().getResources().getDisplayMetrics());
			break;
		}
		
		// Cancels any notification this app posted with id 0 and no tag.
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(0);
		
		//Reset counter
		dba.updateCOUNTERByBATCHCODE3(batch_code, "0");
	}
    
    @Override
	protected void onRestart(){
		super.onRestart();
	}

	/**
	 * Rebuilds the list when a "com.my.arch.messages.refresh" broadcast arrives.
	 */
	private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showList();	
		}
	};
	
	private BroadcastReceiver successReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	
	//Finish receiver
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	/**
	 * Called by refresh_list when the batch has no rows. It gives the list an adapter over the
	 * now-empty records, hides the list layout lr1 and shows lr2 with the "no messages" text.
	 */
	public void showEmpty(){
		//Clear lists
		clearAll();
		
		//Update list adapter
		setAdapter();
				
		//Show layouts
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		lrMessage.setVisibility(View.VISIBLE);
		lrLoading.setVisibility(View.GONE);
		
		//Set text
		tvMessage.setText(R.string.str_messages_no);
	}
	
	/**
	 * Same as showEmpty, except that lr2 shows the loading panel instead of the message text.
	 */
	public void showLoading(){
		//Clear lists
		clearAll();
		
		//Update list adapter
		setAdapter();
				
		//Show layouts
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		lrMessage.setVisibility(View.GONE);
		lrLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Makes lr1 visible before reloading. If refresh_list finds no rows, it calls showEmpty, which
	 * hides lr1 again, so the final layout depends on the data.
	 */
	public void showList(){
		lr1.setVisibility(View.VISIBLE);
		lr2.setVisibility(View.GONE);
		
		//Reload list on UI thread
		runOnUiThread(new Runnable() {  
			@Override
			public void run() {
				pd.show();
				refresh_list();
				pd.dismiss();
			}
		});
	}
	
	/**
	 * Builds a new adapter from the current field values on every call. After a sync has changed
	 * tid, batch_code or sid, the adapter receives those new values.
	 */
	private void setAdapter(){
		//Update list adapter
		list.setAdapter(new SMessagesListAdapter(this, a_messages, tid, batch_code, sid, profile_photo_filename, display_name, 
				sub_title, image_folder_path, file_folder_path));
		
		//Scroll
		scrollMyListViewToBottom();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every branch requests portrait, so the screen is held in portrait whatever the display's
		// width and height are.
		final Display getOrient = getWindowManager().getDefaultDisplay();
		if(getOrient.getWidth()==getOrient.getHeight()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else { 
			if(getOrient.getWidth() < getOrient.getHeight()){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{ 
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		// The layout must be set before init, because init looks up views with findViewById.
		setContentView(R.layout.slayout_messages);
		init();
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}
	
    /**
     * The order matters. The database is opened first because the language, sid and photo filename
     * come from it. pd and the views must exist before showList runs at the end.
     */
    private void init(){
    	mf = new MyFunctions(this);
		dba = new SDBAdapter(this);
		dba.open();
		
		//Change language
		int lang = 0;
		// Reads the language from row 1. The loop keeps the last value. Code 1 selects French; 0,
		// any other number and an empty cursor select English.
		Cursor cl = dba.selectByID101(1);
		for(cl.moveToFirst(); !cl.isAfterLast(); cl.moveToNext()){
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
		}
		switch(lang){
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			Configuration config = new Configuration();
			config.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(config, 
	           getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			config = new Configuration();
			config.locale = Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(config, 
	           getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			config = new Configuration();
			config.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(config, 
	           getBaseContext().getResources().getDisplayMetrics());
			break;
		}
		
		//Action bar
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));
		
		//Image loader config
		config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// Shows the profile icon while an image loads, when the URI is empty and when loading
		// fails. Images are drawn with corners rounded at radius 5 and decoded as RGB_565, which
		// uses 2 bytes per pixel instead of 4.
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
	    .displayer(new RoundedBitmapDisplayer(5))
		.build();
		
		//Progress dialog
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		
		lr1 = (LinearLayout)findViewById(R.id.lr1);
		lr2 = (LinearLayout)findViewById(R.id.lr2);
		lrMessage = (LinearLayout)findViewById(R.id.lrMessage);
		lrLoading = (LinearLayout)findViewById(R.id.lrLoading);
		tvMessage = (TextView)findViewById(R.id.tvMessage);
		pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
		list = (ListView)findViewById(R.id.list1);
		a_messages = new ArrayList<SMessagesRecords>();
		et1 = (EditText)findViewById(R.id.et1);
		btn1 = (Button)findViewById(R.id.btn1);
		btn1.setOnClickListener(this);
		btn2 = (Button)findViewById(R.id.btn2);
		btn2.setOnClickListener(this);
		
		// The launching intent must carry extras. getExtras() returns null without them, and this
		// line would then throw.
		tid = getIntent().getExtras().getString("tid");
		batch_code = getIntent().getExtras().getString("batch_code");
		sid = getIntent().getExtras().getString("sid");
		display_name = getIntent().getExtras().getString("display_name");
		sub_title = getIntent().getExtras().getString("sub_title");
		
		//Get Student ID
		c = dba.selectByID1(1);
		c.moveToFirst();
		if(!c.isAfterLast()){
			sid = c.getString(c.getColumnIndex("sid"));
			c.moveToNext();
		}
		
		//Get photo filename
		c = dba.selectByTID2(tid);
		c.moveToFirst();
		if(!c.isAfterLast()){
			profile_photo_filename = c.getString(c.getColumnIndex("profile_photo_filename"));
			c.moveToNext();
		}
		
		//Action bar
		bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);
        
        // Decide what to show in the action bar.
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.slayout_message_custom_action_bar, null);
		TextView mTitle = (TextView)mCustomView.findViewById(R.id.tTitle);
		mTitle.setText(display_name);
		TextView mSubTitle = (TextView)mCustomView.findViewById(R.id.tSubTitle);
		mSubTitle.setText(sub_title);
		TableRow trBack = (TableRow)mCustomView.findViewById(R.id.trBack);
		trBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	finish();
            }
		});
        
		// Show custom action bar but hide title
        bar.setCustomView(mCustomView);
        bar.setDisplayShowCustomEnabled(true);
        // setDisplayOptions replaces all display flags, so only the custom view is shown and the
        // default title and home are hidden.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        //Initialize storage paths
		image_folder_path = Constants.APP_DIR + batch_code + "/Images/";
		File f1 = new File(image_folder_path);
		f1.mkdirs();
		
		file_folder_path = Constants.APP_DIR + batch_code + "/Files/";
		File f2 = new File(file_folder_path);
		f2.mkdirs();
		
		//Reset counter
		dba.updateCOUNTERByBATCHCODE3(batch_code, "0");
		
		//Get api key
		api_key = PreferenceManager.getDefaultSharedPreferences(this).getString("api_key", "");
		
		//Update home
		Intent k = new Intent();
		k.setAction("com.my.arch.home.refresh");
		sendBroadcast(k);
		
		//Register receivers
		registerReceiver(successReceiver, new IntentFilter("com.my.arch.messages"));
		registerReceiver(finishReceiver, new IntentFilter("com.my.arch.messages.finish"));
		registerReceiver(restartReceiver, new IntentFilter("com.my.arch.messages.refresh"));
		
		//Initialize list
		showList();
    }
    
    /**
     * Reads every row for batch_code. For each row it appends one value to each parallel list,
     * fills in topic fields by message type, and may mark a file as loaded. It then zips the lists
     * into a_messages and sets the adapter. Any exception stops the rebuild and shows a generic
     * error dialog, and no adapter is set on that path.
     */
    private void refresh_list(){
    	//Clear lists
    	clearAll();
    		
    	try{
    		Cursor cs = dba.selectByBATCHCODE4(batch_code);
    		// With zero rows the empty panel is shown along with a toast, and the loop below is
    		// skipped.
    		if(cs.getCount()==0){
    			showEmpty();
    			mf.showToast(getResources().getString(R.string.str_message_info2));
    		} else {
    			for(cs.moveToFirst(); !cs.isAfterLast(); cs.moveToNext()){
    				String s1 = cs.getString(cs.getColumnIndex("mid"));
    				String s2 = cs.getString(cs.getColumnIndex("type"));
    				String s3 = cs.getString(cs.getColumnIndex("body"));
    				String s4 = cs.getString(cs.getColumnIndex("feedback_reply"));
    				String s5 = cs.getString(cs.getColumnIndex("filename"));
    				String s6 = cs.getString(cs.getColumnIndex("filepath"));
    				String s7 = cs.getString(cs.getColumnIndex("topic_id"));
    				String s8 = cs.getString(cs.getColumnIndex("created_at"));
    				String s11 = cs.getString(cs.getColumnIndex("load_status"));
    				String s12 = cs.getString(cs.getColumnIndex("percentage"));
    				
    				a_mid.add(s1);
        			a_type.add(s2);
        			a_body.add(s3);
        			a_feedback_reply.add(s4);
        			a_filename.add(s5);
        			a_filepath.add(s6);
        			a_topic_id.add(s7);
        			a_timestamp.add(s8);
        			// load_status is needed as a number for the checks below. A non-numeric value
        			// throws and ends the whole refresh in the catch. percentage stays a string.
        			int load_status = Integer.parseInt(s11);
        			
        			String filename = s5;
        			
        			//Find topic
        			if(s2.equals("text")){
        				a_topic_title.add("");
    					a_topic_body.add("");
        			} else if(s2.equals("image")){
        				a_topic_title.add("");
    					a_topic_body.add("");
    					
    					// Example: a row with load_status "0" whose file already exists in the
    					// Images folder is changed to "2" in the database and in this record. A
    					// row that is already at 2 is not written again.
    					File fimg = new File(image_folder_path + filename);
    					if(fimg.exists()){
    						if(load_status!=2){
    							load_status = 2;
    							dba.updateLOADSTATUSBYMID4(s1, "2");
    						}
    					}
        			} else if(s2.equals("file")){
        				a_topic_title.add("");
    					a_topic_body.add("");
    					
    					File fimg = new File(file_folder_path + filename);
    					if(fimg.exists()){
    						if(load_status!=2){
    							load_status = 2;
    							dba.updateLOADSTATUSBYMID4(s1, "2");
    						}
    					}
        			} else if(s2.equals("schedule")){
        				// Uses the first topic row for s7. With no match, both the title and the
        				// body are "". The cursor is closed right after use.
        				Cursor c10 = dba.selectByTOPICID5(s7);
        				c10.moveToFirst();
        				String s9 = "", s10 = "";
    					if(!c10.isAfterLast()){
    						s9 = c10.getString(c10.getColumnIndex("topic_title"));
    						s10 = c10.getString(c10.getColumnIndex("topic_body"));
    					}
    					a_topic_title.add(s9);
    					a_topic_body.add(s10);
    					c10.close();
        			} else {
        				a_topic_title.add("");
    					a_topic_body.add("");
        			}
        			
        			// Stored back as a string, for example 2 becomes "2", because SMessagesRecords
        			// takes strings.
        			a_load_status.add(load_status + "");
        			a_percentage.add(s12);
    			}
    			
    			//Build message records and add to list
    			for(int i=0; i<a_mid.size(); i++){
    				a_messages.add(
    						new SMessagesRecords(
    								a_mid.get(i), 
    								a_type.get(i), 
    								a_body.get(i),
    								a_feedback_reply.get(i),
    								a_filename.get(i),
    								a_filepath.get(i),
    								a_topic_id.get(i),
    								a_topic_title.get(i),
    								a_topic_body.get(i),
    								a_timestamp.get(i),
    								a_load_status.get(i),
    								a_percentage.get(i)
    								)
    							);
    			}
    				
    			//Update list adapter
    			setAdapter();
    		}
    	} catch(Exception e){
    		mf.showDialog(
    				getResources().getString(R.string.str_error_message), 
    				getResources().getString(R.string.str_exception));
    	}
    }
    
    /**
     * Empties every list, including a_messages. refresh_list, showEmpty and showLoading call it
     * first so that no rows are added twice.
     */
    private void clearAll(){
    	a_mid.clear();
    	a_type.clear();
		a_body.clear();
		a_feedback_reply.clear();
		a_filename.clear();
		a_filepath.clear();
		a_topic_id.clear();
		a_topic_title.clear();
		a_topic_body.clear();
		a_schedule_data.clear();
		a_timestamp.clear();
		a_load_status.clear();
		a_percentage.clear();
		a_messages.clear();
    }
	
    //Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.saction_menu3, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            finish();
            return true;
		// Keeps the item in menuItem and swaps its view for a progress bar. onPostExecute restores
		// it, so menuItem must be set before the task finishes.
		case R.id.mrefresh:
			menuItem = item;
			menuItem.setActionView(R.layout.sprogressbar);
			menuItem.expandActionView();
			syncMessages();
			return true;
		case R.id.mprofile:
			// Opens the profile screen with batch_code, tid and sub_title as extras.
			Intent i = new Intent(this, SActivityTeacherProfile.class);
			i.putExtra("batch_code", batch_code);
			i.putExtra("tid", tid);
			i.putExtra("sub_title", sub_title);
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * With no connection it only shows an alert and starts no task. Otherwise it posts to
	 * Constants.SCOMMON_API + "message_synchronize".
	 */
	private void syncMessages(){
		if(mf.isConnectingToInternet()){
			mf.showToast(getResources().getString(R.string.str_message_info3));
			
			AsyncHttpPost at = new AsyncHttpPost();
			at.execute(Constants.SCOMMON_API + "message_synchronize");
		} else {
			mf.showDialog(
					getResources().getString(R.string.str_alert_message), 
					getResources().getString(R.string.str_no_network));
		}
	}
	
	/**
	 * Inner, non-static task that reads and writes the activity's fields. onPreExecute and
	 * onPostExecute run on the UI thread, and doInBackground runs on a worker thread.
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
			// Any failure in the request leaves result null. new JSONObject in onPostExecute then
			// throws, and its catch reports the failure.
			String result = null;
			try{
				RestClient client = new RestClient(params[0]);
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddParam("api_key", api_key);
				client.AddParam("sid", sid);
				client.AddParam("tid", tid);
				client.AddParam("batch_code", batch_code);
				// delivered_at is the device's current timestamp.
				client.AddParam("delivered_at", mf.getTimestamp());
				client.Execute (RestClient.RequestMethod.POST);
				result = client.getResponse();
			} catch(Exception e){}
			return result;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			// The dialog is dismissed and the menu item restored before parsing, so both happen
			// even when parsing fails.
			pd.dismiss();
			menuItem.setActionView(null);
			menuItem.collapseActionView();
			try {
				// The response must be an object with a boolean "error" and a string "message".
				// When error is false, it must also hold a "messages" array. A missing key makes
				// the get call throw into the catch below.
				JSONObject jObject = new JSONObject(result);
				boolean error = jObject.getBoolean("error");
				if(error){
					String message = jObject.getString("message");
					mf.showToast(message);
				} else {
					String message = jObject.getString("message");
					mf.showToast(message);
					int counter = 0;
					
					JSONArray jArray = jObject.getJSONArray("messages");
					for(int k=0; k<jArray.length(); k++){
						// jObject is reused for each element. The assignments below overwrite the
						// activity's tid, batch_code and sid, so after a sync those fields hold
						// the last message's values. showList, setAdapter and onClick then use
						// those values.
						jObject = jArray.getJSONObject(k);
						tid = jObject.getString("tid");
						mid = jObject.getString("mid");
						batch_code = jObject.getString("batch_code");
						type = jObject.getString("type");
						body = jObject.getString("body");
						feedback_reply = jObject.getString("feedback_reply");
						filename = jObject.getString("filename");
						filepath = jObject.getString("filepath");
						topic_id = jObject.getString("topic_id");
						topic_title = jObject.getString("topic_title");
						topic_body = jObject.getString("topic_body");
						schedule_data = jObject.getString("schedule_data");
						timestamp = jObject.getString("scheduled_at");
						sid = jObject.getString("sid");
						
						// asid is re-read from row 1 on each pass. If no row exists, it keeps its
						// earlier value, starting at "". Only messages whose sid equals asid are
						// stored.
						c = dba.selectByID1(1);
						c.moveToFirst();
						if(!c.isAfterLast()){
							asid = c.getString(c.getColumnIndex("sid"));
							c.moveToNext();
						}
						
						if(asid.equals(sid)){
							//Check if data fields with mid have a match in local database
							c = dba.selectByMID4(mid);
							if(c.getCount()==0){	
								//Message not stored yet
								long l = 0;
								// Text and schedule rows, and image or file rows whose file is
								// already on disk, get "2","100" as their last two arguments.
								// Images or files not yet on disk get "0","0". refresh_list later
								// changes a row's load_status to 2 once the file appears.
								if(type.equals("text")){
									l = dba.insert4(mid, tid, batch_code, sid, type, 
											body, feedback_reply, filename, filepath, topic_id, 
											timestamp, timestamp, timestamp, mf.getTimestamp(), "1", "2", "100");
								} else if(type.equals("image")){
									// This local variable hides the field. It is built the same
									// way, but from this message's batch_code.
									String image_folder_path = Constants.APP_DIR + batch_code + "/Images/";
									File dir =  new File(image_folder_path);
					            	dir.mkdirs();
					                
					                //Check image file if it exists in folder
									File fimg = new File(image_folder_path + filename);
					                if(fimg.exists()){
					                	l = dba.insert4(mid, tid, batch_code, sid, type, 
												body, feedback_reply, filename, filepath, topic_id, 
												timestamp, timestamp, timestamp, mf.getTimestamp(), "1", "2", "100");
					                } else {
					                	l = dba.insert4(mid, tid, batch_code, sid, type, 
												body, feedback_reply, filename, filepath, topic_id, 
												timestamp, timestamp, timestamp, mf.getTimestamp(), "1", "0", "0");
					                }
								} else if(type.equals("file")){
									String file_folder_path = Constants.APP_DIR + batch_code + "/Files/";
									File dir =  new File(file_folder_path);
					            	dir.mkdirs();
					                
					                //Check file if it exists in folder
									File fimg = new File(file_folder_path + filename);
					                if(fimg.exists()){
					                	l = dba.insert4(mid, tid, batch_code, sid, type, 
												body, feedback_reply, filename, filepath, topic_id, 
												timestamp, timestamp, timestamp, mf.getTimestamp(), "1", "2", "100");
					                } else {
					                	l = dba.insert4(mid, tid, batch_code, sid, type, 
												body, feedback_reply, filename, filepath, topic_id, 
												timestamp, timestamp, timestamp, mf.getTimestamp(), "1", "0", "0");
					                }
								} else if(type.equals("schedule")){
									l = dba.insert4(mid, tid, batch_code, sid, type, 
											body, feedback_reply, filename, filepath, topic_id, 
											timestamp, timestamp, timestamp, mf.getTimestamp(), "1", "2", "100");
								}
								
								// Only a positive return from insert4 counts as a stored message.
								// A type that matches none of the branches leaves l at 0 and is
								// not counted.
								if(l > 0){
									counter++;
																
									if(type.equals("text")){
									} else if(type.equals("image")){
									} else if(type.equals("file")){
									} else if(type.equals("schedule")){
										//Insert to topic table
										dba.insert5(topic_id, tid, batch_code, topic_title, topic_body);
										
										//Insert to schedule table
										JSONArray jArray2 = new JSONArray(schedule_data);
										for (int i=0; i<jArray2.length(); i++){
											JSONObject jObject2 = jArray2.getJSONObject(i);
											String s1 = jObject2.getString("topic_id");
											String s2 = jObject2.getString("date");
											String s3 = jObject2.getString("time");
											String s4 = jObject2.getString("details");
											dba.insert6(s1, tid, batch_code, s2, s3, s4);
										}
									}
								}
							}
						}
					}
					// Example: three new messages show "3 " followed by the info4 string, and the
					// list is reloaded. With none stored, the "no messages" dialog is shown and
					// the list is not reloaded.
					if(counter > 0){
						mf.showDialog(
								getResources().getString(R.string.str_message), 
								counter + " " + getResources().getString(R.string.str_message_info4));
						showList();
					}
					else {
						mf.showDialog(
								getResources().getString(R.string.str_message), 
								getResources().getString(R.string.str_messages_no));
					}
				}
			} catch(Exception e){
				// Shows the exception text followed by the raw response, which may be "null".
				mf.showDialog(
						getResources().getString(R.string.str_error_message), 
						e.toString() + " " + result);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn1:
			Intent i1 = new Intent(this, SActivityFeedbacks.class);
			i1.putExtra("tid", tid);
			i1.putExtra("batch_code", batch_code);
			i1.putExtra("sid", sid);
			i1.putExtra("profile_photo_filename", profile_photo_filename);
			i1.putExtra("sub_title", sub_title);
			i1.putExtra("display_name", display_name);
			startActivity(i1);
			break;
		case R.id.btn2:
			String message = et1.getText().toString();
			// Only an empty field is rejected. Text made only of spaces has a non-zero length and
			// is sent.
			if(message.length()==0){
				//Empty message
				et1.setError(getResources().getString(R.string.str_invalid_field));
			} else {
				if(mf.isConnectingToInternet()){
					String ts = mf.getTimestamp();
					
					mf.showToast(getResources().getString(R.string.str_feedback_info1));
					// The local copy is stored before the service starts, and both use the same
					// timestamp ts.
					dba.insert7(sid, tid, batch_code, "text", message, "", "", ts, "1");
					
					//Message service code
					Intent i2 = new Intent(this, SServiceSendFeedback.class);
					i2.putExtra("sid", sid);
					i2.putExtra("tid", tid);
					i2.putExtra("batch_code", batch_code);
					// Doubles single quotes only in the copy sent to the service. For example,
					// it's becomes it''s, while the local insert above keeps the raw text.
					i2.putExtra("feedback", message.replaceAll("'", "''"));
					i2.putExtra("timestamp", ts);
					startService(i2);
					
					// The input is cleared only on the online path; when offline, the typed text
					// stays in the field.
					et1.setText("");
				} else {
					mf.showDialog(
							getResources().getString(R.string.str_alert_message), 
							getResources().getString(R.string.str_no_network));
				}
			}
			break;
		}
	}

	//List events
	private void scrollMyListViewToBottom() {
		// Posted to the list so that it runs after the current UI work, once the new adapter is in
		// place. It selects the last index; for example, 5 rows select index 4.
		list.post(new Runnable() {
	        @Override
	        public void run() {
	        	list.setSelection(list.getAdapter().getCount() - 1);
	        }
	    });
	}
	
}
