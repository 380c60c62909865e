/*
 * Shows a student's subscribed batches and lets them subscribe to new ones by code. On every
 * resume, init reads the stored language and student id from SDBAdapter, applies the locale, sets
 * up the image loader and views, registers three broadcast receivers and builds the list from
 * batch rows joined with teacher rows. When no batch row exists it subscribes automatically with a
 * default code. AsyncHttpPost posts api_key, sid and batch_code, then upserts the returned teacher
 * and batch rows, fetches the teacher photo and rebuilds the list. The receivers registered in
 * init are unregistered in onPause, so those two must stay paired.
 */
package com.my.arch.student.ui.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.adapters.SBatchesListAdapter;
import com.my.arch.student.ui.adapters.SBatchesRecords;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.ui.ActivityBlog;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SActivityHome  extends AppCompatActivity{

	ImageLoadingListener animateFirstListener;
	ImageLoaderConfiguration config;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	String[] imageUrls;

	ProgressBar pbLoading;
	TextView tvMessage;
	LinearLayout lrLoading,lrMessage,lr1,lr2;


	ProgressDialog pd;
	MyFunctions mf;
	SDBAdapter dba;
	Cursor c;
	ListView list;
	EditText et1;
	Button btn8,btn2;
	Dialog dialog;
	ArrayList<SBatchesRecords> a_batches;


	/**
	 * Parallel lists filled row by row in refresh_list: index i in every list describes the same
	 * batch, and the merge loop there reads all eight lists at the same index.
	 */
	ArrayList<String> a_batch_code =new ArrayList <String>();
	ArrayList<String> a_tid =new ArrayList <String>();
	ArrayList<String> a_title  =new ArrayList <String>();
	ArrayList<String> a_subscribed_date =new ArrayList <String>();
	ArrayList<String> a_last_ts  =new ArrayList <String>();
	ArrayList<String> a_counter=new ArrayList <String>();
	ArrayList<String> a_display_name=new ArrayList <String>();
	ArrayList<String> a_profile_photo_filename=new ArrayList <String>();

	/**
	 * Shared with AsyncHttpPost: batch_code must be set before subscribe() because both the
	 * background request and onPostExecute read it. sid and api_key come from init and stay ""
	 * when nothing is stored.
	 */
	String sid="",batch_code="",api_key="";

	/**
	 * Ends the whole app process rather than just returning from this activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		android.os.Process.killProcess( android.os.Process.myPid() );
		this.finish();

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
		// Each receiver was registered in init from onResume; unregistering one that is not
		// registered throws IllegalArgumentException, so this depends on that pairing.
		unregisterReceiver(successReceiver);
		unregisterReceiver(finishReceiver);
		unregisterReceiver(restartReceiver);


	}

	@Override
	protected void onResume() {

		super.onResume();
		// Refreshes the menu, then init rebuilds locale, views, receivers and list from scratch on
		// every resume.
		this.invalidateOptionsMenu();
		init();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}



	/**
	 * Clears the data and attaches an empty adapter so no stale rows remain, then hides the list
	 * container and shows the no-batches message.
	 */
	public void showEmpty(){
		clearAll();
		setAdapter();
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		lrMessage.setVisibility(View.VISIBLE);
		lrLoading.setVisibility(View.GONE);
		tvMessage.setText(R.string.str_batch_no_batches_and_subscriptions);
	}
	/**
	 * Same reset as showEmpty, but shows the spinner instead of the message.
	 */
	public void showLoading(){
		clearAll();
		setAdapter();
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		lrMessage.setVisibility(View.GONE);
		lrLoading.setVisibility(View.VISIBLE);
	}
	/**
	 * Shows the list container and rebuilds its contents from the database.
	 */
	public void showList(){
		lr1.setVisibility(View.VISIBLE);
		lr2.setVisibility(View.GONE);
		refresh_list();
	}
	private void setAdapter(){
		// Builds a fresh adapter over a_batches each time; sid and api_key are passed at
		// construction, so they must be loaded before this runs.
		list.setAdapter(new SBatchesListAdapter(this,a_batches,sid,api_key));
	}

	/**
	 * Accepts only a bare file name with no directory part. "a.jpg" passes; "x/a.jpg" fails
	 * because getName gives "a.jpg"; null, "", "." and ".." fail. Guards the name used to save the
	 * downloaded photo.
	 */
	private static boolean isPlainFileName(String name){
		return name!=null && name.length()>0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}












	/**
	 * Rebuilds the list when "com.my.arch.home.refresh" arrives, which is sent after a teacher
	 * photo finishes loading.
	 */
	private BroadcastReceiver restartReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showList();

		}
	};
	/**
	 * Registered for "com.my.arch.home" but does nothing on receipt.
	 */
	private BroadcastReceiver successReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			

		}
	};
	/**
	 * Closes this activity when "com.my.arch.home.finish" is broadcast.
	 */
	private  BroadcastReceiver finishReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();


		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All three branches below request portrait, so the screen is locked to portrait whatever
		// the display's width and height.
		Display getOrient = getWindowManager().getDefaultDisplay();
        // Sometimes you may want to see the device in specific orientation - no matter of it's natural orientation
        if(getOrient.getWidth()==getOrient.getHeight()){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else{ 
            if(getOrient.getWidth() < getOrient.getHeight()){
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else { 
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

		// Only the layout is set here; views, data and receivers are bound later in init from
		// onResume.
		setContentView(R.layout.slayout_home);


	}
	@Override
	public void onStart(){
		super.onStart();


	}
	@Override
	public void onStop(){
		super.onStop();


	}


	private void init(){




		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) getSystemService(ns);
		// Removes any shown notification with id 0.
		nMgr.cancel(0);

		mf=new MyFunctions(this);





		//langugae
		dba=new SDBAdapter(this);
		// Must be opened before the queries below; closed in onDestroy.
		dba.open();

		Cursor cl;
		int lang = 0;
		// Takes the language from the row with id 1. If there are several rows the last one wins;
		// with no row lang stays 0. A non-numeric value makes parseInt throw out of init, since
		// nothing here catches it.
		cl = dba.selectByID101(1);
		for(cl.moveToFirst();!cl.isAfterLast();cl.moveToNext()){
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
		}
		// 0 selects English, 1 selects French, and any other value falls back to English. The base
		// context's resources are updated, so strings loaded afterwards use that locale.
		switch (lang) {
			case 0:
				Locale.setDefault(Locale.ENGLISH);
				Configuration configs = new Configuration();
				configs.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
				break;

			case 1:
				Locale.setDefault(Locale.FRENCH);
				Configuration configf = new Configuration();
				configf.locale = Locale.FRENCH;
				getBaseContext().getResources().updateConfiguration(configf, getBaseContext().getResources().getDisplayMetrics());
				break;
			default:
				Locale.setDefault(Locale.ENGLISH);
				Configuration configsDef = new Configuration();
				configsDef.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configsDef, getBaseContext().getResources().getDisplayMetrics());
				break;
		}

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));
		bar.setDisplayShowHomeEnabled(false);
		bar.setTitle(R.string.str_dashboard);


















		// LIFO processing loads the most recently requested images first; disk cache files are
		// named by MD5 of the URL.
		config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.MIN_PRIORITY + 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();

		imageLoader=ImageLoader.getInstance(); 
		imageLoader.init(config);
		// Both caches are wiped on every init, so profile images are downloaded again after each
		// resume.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();

		// The profile icon stands in while loading, for an empty URI and on failure; loaded images
		// get corners rounded with radius 10.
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
				.displayer(new RoundedBitmapDisplayer(10))
				.build();


		// Non-cancellable dialog that AsyncHttpPost shows and dismisses around each request.
		pd=new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);

		lr1=(LinearLayout)findViewById(R.id.lr1);
		lr2=(LinearLayout)findViewById(R.id.lr2);
		lrMessage=(LinearLayout)findViewById(R.id.lrMessage);
		lrLoading=(LinearLayout)findViewById(R.id.lrLoading);
		tvMessage=(TextView)findViewById(R.id.tvMessage);
		pbLoading=(ProgressBar)findViewById(R.id.pbLoading);
		list=(ListView) findViewById(R.id.list1);
		// A new list on each init; setAdapter hands this instance to the adapter.
		a_batches=new ArrayList<SBatchesRecords>();

		api_key=PreferenceManager.getDefaultSharedPreferences(this).getString("api_key",  "");

		// Reads sid from the first row the selectByID1 cursor returns; it stays "" if the cursor
		// is empty.
		c=dba.selectByID1(1);
		c.moveToFirst();
		if(!c.isAfterLast()){
			sid=c.getString(c.getColumnIndex("sid"));
			c.moveToNext();
		}

		// These three registrations are undone in onPause.
		registerReceiver(successReceiver, new IntentFilter("com.my.arch.home"));
		registerReceiver(finishReceiver, new IntentFilter("com.my.arch.home.finish"));
		registerReceiver(restartReceiver, new IntentFilter("com.my.arch.home.refresh"));


		showList();


	}




	/**
	 * Empties the lists, then reads every batch row and adds the teacher's display name and photo
	 * file for each one, merges them into SBatchesRecords and attaches a new adapter.
	 */
	private void refresh_list(){
		clearAll();


		try{
			Cursor cs,c6;
			cs=dba.selectAllOrderByLASTTS3();
			// With no stored batch it shows the empty state and subscribes to the default code
			// "arch1"; if that succeeds, onPostExecute calls showList, which comes back here with
			// a row present.
			if(cs.getCount()==0){
				showEmpty();
				batch_code="arch1";
				subscribe();
			}else{
				for(cs.moveToFirst();!cs.isAfterLast();cs.moveToNext()){
					String sbatch_code,stid,stitle,ssubscribed_date,slast_ts,scounter,sdisplay_name,sprofile_photo_filename;
					sbatch_code=cs.getString(cs.getColumnIndex("batch_code"));
					stid=cs.getString(cs.getColumnIndex("tid"));
					stitle=cs.getString(cs.getColumnIndex("title"));
					ssubscribed_date=cs.getString(cs.getColumnIndex("subscribed_at"));
					slast_ts=cs.getString(cs.getColumnIndex("last_ts"));
					scounter=cs.getString(cs.getColumnIndex("counter"));

					// Looks up the teacher rows for this batch's tid. Each matching row adds one
					// display name and one photo file name.
					c6=dba.selectByTID2(stid);
					for(c6.moveToFirst();!c6.isAfterLast();c6.moveToNext()){
						sdisplay_name=c6.getString(c6.getColumnIndex("display_name"));
						sprofile_photo_filename=c6.getString(c6.getColumnIndex("profile_photo_filename"));					
						a_display_name.add(sdisplay_name);
						a_profile_photo_filename.add(sprofile_photo_filename);

					}

					a_batch_code.add(sbatch_code);
					a_tid.add(stid);
					a_title.add(stitle);
					a_subscribed_date.add(ssubscribed_date);
					a_last_ts.add(slast_ts);
					a_counter.add(scounter);
					




				}



				// Merges the parallel lists into records by index. For example, two batch rows
				// with one teacher row each give two records, each pairing a batch's fields with
				// its teacher's name and photo.
				for(int i=0;i<a_batch_code.size();i++){
					a_batches.add(new SBatchesRecords(a_batch_code.get(i),a_tid.get(i),a_title.get(i),a_subscribed_date.get(i),a_last_ts.get(i),a_counter.get(i),a_display_name.get(i),a_profile_photo_filename.get(i)));

				}
				setAdapter();

			}			
		}catch(Exception e){
			// Any exception while reading cursors or building records shows a generic error
			// dialog, and the list keeps whatever adapter it had before.
			mf.showDialog(
					getResources().getString(R.string.str_error_message),
					getResources().getString(R.string.str_exception)
					);
		}





	}

	/**
	 * Empties every parallel list and a_batches together so their indices start aligned at zero on
	 * the next fill.
	 */
	private void clearAll(){
		a_batch_code.clear();
		a_last_ts.clear();
		a_counter.clear();
		a_subscribed_date.clear();
		a_title.clear();
		a_tid.clear();
		a_display_name.clear();
		a_profile_photo_filename.clear();
		a_batches.clear();

	}






	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.saction_menu2, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent in;
		boolean itemSelected = true; 

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		switch (item .getItemId()) {
			case R.id.madd: 
				showSubscribeDialog();
				break;
			case R.id.blog: 
				// The blog title and URL are written to default preferences before ActivityBlog is
				// started.
				sharedPreferences.edit().putString("blog_title", "Tips for Students").apply();
				sharedPreferences.edit().putString("blog_url", Constants.STUDENTS_BLOG).apply();
				in = new Intent(this, ActivityBlog.class);
				startActivity(in);
				break;
			case R.id.settings: 
				Intent i = new Intent(this, SActivitySettings.class);	 	
				startActivity(i);
				break;        
			case R.id.about_us:
				Intent i2= new Intent(this, SActivityAbout.class);
				startActivity(i2);
				break;

			case R.id.rate_app: 
			      // Tries the store app through a market: URI first and falls back to the web page
			      // when no activity can handle it.
			      Uri uri = Uri.parse("market://details?id=" + getPackageName());
			      Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			      try {
			          startActivity(goToMarket);

			      } catch (ActivityNotFoundException e) {
			          startActivity(new Intent(Intent.ACTION_VIEW,
			                  Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
			      }
			      
				break;

			default:
				itemSelected = super.onOptionsItemSelected(item);
				break;
		}
		return itemSelected;
	}





	/**
	 * Builds the subscription dialog; when its button is pressed, the code is validated and a
	 * request is started.
	 */
	private void showSubscribeDialog(){
		try{

			dialog=new Dialog(this);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			// The copied window attributes are widened to full width but only applied after show,
			// at the end of this block.
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

			dialog.setContentView(R.layout.sdialog_subscription);
			dialog.setTitle(getResources().getString(R.string.str_batch_info1)+" ");




			et1=(EditText)dialog.findViewById(R.id.etCode);

			btn2 =(Button)dialog.findViewById(R.id.btn2);
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			// The second button has an empty listener and is hidden.
			btn2.setVisibility(View.GONE);
			btn8  =(Button)dialog.findViewById(R.id.btn8);
			btn8.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					Cursor c;
					// The code is lowercased before checks, so "MATH1" becomes "math1". Empty
					// input or any space ("math 1") is rejected.
					batch_code=et1.getText().toString().toLowerCase();
					if((batch_code.length()==0)){
						et1.setError(getResources().getString(R.string.str_invalid_field));
					}else if(batch_code.contains(" ")){
						et1.setError(getResources().getString(R.string.str_invalid_field));
					}else{
						c=dba.selectByBATCHCODE3(batch_code);
						// Exactly one stored batch row with this code means the student already
						// has it, so an error is shown and no request is made.
						if(c.getCount()==1){
							et1.setError(getResources().getString(R.string.str_subscriber_error1));
						}else{
							//add to server
							subscribe();

						}

					}


				}
			});

			dialog.show();
			dialog.getWindow().setAttributes(lp);

		}catch(Exception e){
			mf.showDialog(
					getResources().getString(R.string.str_error_message),
					getResources().getString(R.string.str_exception)
					);
		}

	}
	private void subscribe(){


		// Starts the request only when a connection is available; otherwise it shows a no-network
		// alert and leaves the stored data unchanged.
		if(mf.isConnectingToInternet()){
			AsyncHttpPost at=new AsyncHttpPost();
			at.execute(Constants.SCOMMON_API + "single_subscribe");
		}else{
			mf.showDialog(
					getResources().getString(R.string.str_alert_message),
					getResources().getString(R.string.str_no_network)
					);
		}

	}


	/**
	 * Posts the subscription in the background. It shows the shared progress dialog while the
	 * request runs, then applies the JSON reply on the UI thread.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {

		String response=null;
		protected void onPreExecute() {
			super.onPreExecute();
		
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();

		}
		@Override
		protected String doInBackground(String... params) {
			try{

				// The URL comes in params[0]; api_key, sid and batch_code are sent as form-encoded
				// fields.
				RestClient client = new RestClient(params[0]);
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddParam("api_key", api_key);

				client.AddParam("sid", sid);
				client.AddParam("batch_code", batch_code);



				client.Execute(RestClient.RequestMethod.POST);
				response = client.getResponse();

			}catch(Exception e){

			}

			// Any failure in the request is swallowed, so null is returned; parsing a null result
			// in onPostExecute throws and ends in the generic error dialog.
			return response;	
		}
		protected void onPostExecute(String result){
			pd.dismiss();
			try{

				String message;
				JSONObject jObject = new JSONObject(result);
				boolean error=jObject.getBoolean("error");
				

				// When "error" is true, only the server's message is toasted and nothing is
				// stored.
				if(error){
					message=jObject.getString("message");
					mf.showToast(message);
				}else{
					message=jObject.getString("message");
					mf.showToast(message);

					JSONObject j = jObject.getJSONObject("teacher_details");
					
					String tid = j.getString("tid");
					final String timezone = j.getString("timezone");
					final String firstname = j.getString("firstname");
					final String middlename = j.getString("middlename");
					final String lastname = j.getString("lastname");
					final String display_name = j.getString("display_name");
					final String gender = j.getString("gender");
					final String date_of_birth = j.getString("date_of_birth");
					final String age = j.getString("age");
					final String qualification = j.getString("qualification");
					final String about_me = j.getString("about_me");
					final String phone_number = j.getString("phone_number");
					final String email_id = j.getString("email_id");
					final String address = j.getString("address");
					final String city = j.getString("city");
					final String country = j.getString("country");
					final String tprofile_photo_filename = j.getString("profile_photo_filename");
					final String profile_photo_filepath = j.getString("profile_photo_filepath");
					final String status = j.getString("status");
					// Upsert keyed on tid: exactly one existing row is updated, otherwise a row is
					// inserted. Fields absent from the reply are stored as empty strings.
					if(dba.selectByTID2(tid).getCount()==1){
						dba.updateByTID2(tid, "", "", "", timezone, firstname, middlename, lastname, display_name, gender, date_of_birth, age, qualification, about_me, "", phone_number, email_id, address, city, country, tprofile_photo_filename, profile_photo_filepath, "", "", "", "", "", "","",status);
					}else{
						dba.insert2(tid, "", "", "", timezone, firstname, middlename, lastname, display_name, gender, date_of_birth, age, qualification, about_me, "", phone_number, email_id, address, city, country, tprofile_photo_filename, profile_photo_filepath, "", "", "", "", "", "","",status);
					}


					imageUrls=new String[1];

					// The photo URL is SFILES_API followed by the file name from the reply.
					imageUrls[0]=Constants.SFILES_API+tprofile_photo_filename;


					imageLoader.loadImage(imageUrls[0], new SimpleImageLoadingListener() {
					    @Override
					    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					    	// With a bitmap, the file is saved only if its name is a bare file
					    	// name, and the refresh broadcast is sent either way, which makes
					    	// restartReceiver rebuild the list.
					    	if(loadedImage!=null){
					    		if(isPlainFileName(tprofile_photo_filename)){
					    			mf.saveBitmapToSDBoolean(loadedImage,Constants.PROFILE_IMAGES_PATH,tprofile_photo_filename);
					    		}
					    		Intent k=new Intent();
								k.setAction("com.my.arch.home.refresh");
								sendBroadcast(k);
					    	}

					    }
					});



					j = jObject.getJSONObject("batch_details");
					
					// tid is reused for the batch's teacher id from batch_details; the status
					// value is read but not kept.
					tid = j.getString("tid");
					final String title = j.getString("title");
					final String reference = j.getString("reference");
					j.getString("status");
					// The local subscription time fills both timestamp columns, and the counter
					// starts at "0".
					final String subscribed_at=mf.getTimestamp();

					// Upsert keyed on batch_code, the same code the request sent.
					if(dba.selectByBATCHCODE3(batch_code).getCount()==1){
						dba.updateByBATCHCODE3(batch_code, tid, title, reference, "","",subscribed_at,subscribed_at,"0");
					}else{
						dba.insert3(batch_code, tid, title, reference, "","",subscribed_at,subscribed_at,"0");
						
					}
					
					// no dialog exists when the default batch is subscribed automatically
					if(dialog!=null){
						dialog.dismiss();
					}
					// Rebuilds the list so the new batch appears without waiting for the photo.
					showList();

				}

			}catch(Exception e){
				mf.showDialog(
						getResources().getString(R.string.str_error_message),
						getResources().getString(R.string.str_exception)
						);
			}

		}
	}

}
