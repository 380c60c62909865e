/*
 * Shows a teacher's subscribers as a paged list that a batch spinner can filter, loading each page
 * from the server and saving it to the local database. Choosing a spinner entry resets the list
 * and calls getDetails, which starts AsyncHttpPost with the current batch_code, offset lfirst and
 * page size llimit. Its onPostExecute reads the server's total and passes the subscriber array to
 * BackgroundProcess, which writes each row to the database off the UI thread and then, back on the
 * UI thread, appends the page, moves lfirst forward, updates the title and broadcasts the new
 * count. The load-more listener calls getDetails again until lfirst reaches total. init must run
 * first, because it creates the database adapter, views, item list and list adapter that every
 * other method uses.
 */
package com.my.arch.teacher.ui.ui;

import com.my.arch.other.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.LoadMoreListView;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.adapters.TSubscribersListAdapter;
import com.my.arch.teacher.ui.adapters.TSubscribersRecords;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TActivitySubscribers extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Image loader state, built in init with placeholder, rounded-corner and cache options.
	 */
	ImageLoader imageLoader; 
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener;
	ImageLoaderConfiguration config;
	 
	Activity activity;
	Context context;
	
	/**
	 * lr1 holds the list and lr2 the status panel (mtv1 text, mpb1 spinner, mbtn1 retry button);
	 * each show method sets all five views to one of the screen's states.
	 */
	LinearLayout lr1, lr2;
	TextView mtv1;
	ProgressBarCircularIndeterminate mpb1;
	Button mbtn1;
	
	LoadMoreListView list;
	TSubscribersListAdapter iadapter = null;
	ProgressDialog pd;
	/**
	 * Parallel lists in which the same index describes one subscriber; setAdapter reads them by a
	 * shared index, so all four must stay the same length.
	 */
	ArrayList<String> a_sid = new ArrayList<String>();
	ArrayList<String> a_firstname = new ArrayList<String>();
	ArrayList<String> a_batch_code = new ArrayList<String>();
	ArrayList<String> a_subscribed_at = new ArrayList<String>();
	
	/**
	 * Backing list of iadapter; init creates it before the adapter is built, and it is changed
	 * only on the UI thread.
	 */
	ArrayList<TSubscribersRecords> a_items;
	
	/**
	 * Lists that match the spinner entries by position: index 0 is the "ALL" entry, and
	 * ubc_batches holds the raw batch code that becomes the filter.
	 */
	List<CharSequence> ubc_codes = new ArrayList<CharSequence>();
	List<CharSequence> ubc_batches = new ArrayList<CharSequence>();
	List<CharSequence> ubc_nos = new ArrayList<CharSequence>();
	Spinner spin;
	
	TDBAdapter dba;
	MyFunctions mf;

	/**
	 * Credentials and settings that init loads from preferences and database row 1; they are sent
	 * with each request and passed to the list adapter.
	 */
	String api_key = "";
	String tid = "";
	String username = "";
	String password = "";
	/**
	 * Current batch filter, where "ALL" means every batch; AsyncHttpPost sends it with each
	 * request.
	 */
	String batch_code = "ALL";
	TextView tvInfo;
	String no_of_subscribers = "";
 	String no_of_feedbacks = "";
 	String timezone = "";
	
	/**
	 * The latest request and parse tasks, kept so onDestroy and onItemSelected can cancel them.
	 */
	AsyncHttpPost ap = null;
	BackgroundProcess bp = null;
	/**
	 * destroy becomes 1 in onDestroy and stops the show methods from touching views; err is 1
	 * while the error state is shown; lfirst is the offset, equal to the rows received so far;
	 * total is the server's count; ctotal is the size of the last page. Example: total 120 and
	 * llimit 50 give requests at offsets 0, 50 and 100, and after the third page lfirst is 120, so
	 * loading stops.
	 */
	int destroy = 0, err = 0, llimit = 50, ctotal = 0, lfirst = 0, total = 0;
	
	 @Override
	 public void onPause() {
		 super.onPause();
	 }
	 
	 @Override
	 public void onResume() {
		 super.onResume();
		 
		 // Reads the language setting from row 1, where the last row read wins; parseInt throws if
		 // the stored value is not numeric.
		 int lang = 0;
		 Cursor cl = dba.selectByID101(1);
		 cl.moveToFirst();
		 while (cl.isAfterLast() == false) {
			 lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			 cl.moveToNext();
		 }
		 
		 // 1 selects French; 0 and any other value select English. The locale is applied again on
		 // every resume so the resources follow the stored setting.
		 switch(lang) {
		 case 0:
			 Locale.setDefault(Locale.ENGLISH);
		     Configuration configs = new Configuration();
		     configs.locale = Locale.ENGLISH;
		     getBaseContext().getResources().updateConfiguration(configs,
		    		 getBaseContext().getResources().getDisplayMetrics());
		     break;
		 case 1:
			 Locale.setDefault(Locale.FRENCH);
		     Configuration config_fa = new Configuration();
		     config_fa.locale = Locale.FRENCH;
		     getBaseContext().getResources().updateConfiguration(config_fa,
		    		 getBaseContext().getResources().getDisplayMetrics());
		     break;
		 default:
			 Locale.setDefault(Locale.ENGLISH);
		     Configuration config_def = new Configuration();
		     config_def.locale = Locale.ENGLISH;
		     getBaseContext().getResources().updateConfiguration(config_def,
		    		 getBaseContext().getResources().getDisplayMetrics());
		 }
	 }
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 // These receivers are registered in init; they are unregistered here so no broadcast
		 // reaches the activity after it is destroyed.
		 unregisterReceiver(refreshReceiver);
		 unregisterReceiver(retry);
		 unregisterReceiver(gotop);
		 // Set before the tasks are cancelled, so any callback that still runs finds the flag and
		 // skips the view updates in showEmpty, showError and showList.
		 destroy = 1;
		 // A task cancelled before it finishes gets onCancelled instead of onPostExecute, so its
		 // result never reaches the list.
		 if(bp!=null && bp.getStatus()!=AsyncTask.Status.FINISHED) {
			 bp.cancel(true);
		 }
		 
		 if(ap!=null && ap.getStatus()!=AsyncTask.Status.FINISHED) {
			 ap.cancel(true);
		 }
		 
		 dba.close();
	 }
	 
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	 }
	 
	 @Override
	 public void onBackPressed() {   
		super.onBackPressed();
		finish();
	 }
	 
    /**
     * Clears all rows and resets paging, then shows only the "No Subscribers Found." message; err
     * 0 makes the retry paths do nothing.
     */
    public void showEmpty() {
    	
    	if(destroy != 1) {
    		err = 0;
    		clearAll();
    		setAdapter();
    		
        	lr1.setVisibility(View.GONE);
        	lr2.setVisibility(View.VISIBLE);
        	mtv1.setVisibility(View.VISIBLE);
        	mpb1.setVisibility(View.GONE);
        	mbtn1.setVisibility(View.GONE);
            mtv1.setText("No Subscribers Found.");
    	}
    }
    
    /**
     * Used for the first page only; unlike the other show methods it does not check destroy.
     */
    public void showLoading() {
    	
    		err = 0;
    		clearAll();
    		setAdapter();
    		
        	lr1.setVisibility(View.GONE);
        	lr2.setVisibility(View.VISIBLE);
        	mtv1.setVisibility(View.VISIBLE);
        	mpb1.setVisibility(View.VISIBLE);
        	mbtn1.setVisibility(View.GONE);
            mtv1.setText("Loading...");            
    }
    
    /**
     * Shows the dialog and sets err to 1, which lets both the dialog's RETRY and mbtn1 reload from
     * offset 0.
     */
    public void showError(String error) {
    	
    	if(destroy != 1) {
    		showErrorDialog("Error Message", error);
    		
    		err = 1;
    		clearAll();
    		setAdapter();
    		
        	lr1.setVisibility(View.GONE);
        	lr2.setVisibility(View.VISIBLE);
        	mtv1.setVisibility(View.VISIBLE);
        	mpb1.setVisibility(View.GONE);
        	mbtn1.setVisibility(View.VISIBLE);
            mtv1.setText("Oops!!! Please Try Again!");
    	}
    }
    
    /**
     * Built on the context field, so init must already have run.
     */
    public void showErrorDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setNegativeButton("RETRY", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				// RETRY reloads only while the error state is still active; if another outcome has
				// cleared err since then, it only closes the dialog.
				if(err==1) {
					clearAll();
					getDetails();
				}
			}
		});
		builder.setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    
    /**
     * Unlike showEmpty and showError, it does not clear, so the parallel lists' rows are copied
     * into a_items.
     */
    public void showList() {
    	
    	if(destroy != 1) {
        	err = 0;
        	setAdapter();
    		
        	lr1.setVisibility(View.VISIBLE);
        	lr2.setVisibility(View.GONE);
        	mtv1.setVisibility(View.VISIBLE);
        	mpb1.setVisibility(View.GONE);
        	mbtn1.setVisibility(View.GONE);
            mtv1.setText("Success");
    	}
    }
    
    /**
     * Appends every entry of the parallel lists to a_items on each call. After clearAll both are
     * empty, so the loop runs zero times and notify only redraws the empty list.
     */
    private void setAdapter() {
 	   for (int i = 0; i < a_sid.size(); i++) {
 		   
 		  a_items.add(new TSubscribersRecords(a_sid.get(i),
 				  	a_firstname.get(i),
 				  	a_batch_code.get(i),
 				  	a_subscribed_at.get(i)));
 	   }
 	   iadapter.notifyDataSetChanged();
    }
    
    /**
     * Resetting lfirst to 0 makes the next getDetails show the full loading panel and ask for the
     * first page.
     */
    private void clearAll() {
    	ctotal = 0;
    	lfirst = 0;
    	total = 0;
 	   
 	   a_items.clear();
 	   a_sid.clear();
 	   a_firstname.clear();
 	   a_batch_code.clear();
 	   a_subscribed_at.clear();
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All three branches request portrait, so the width and height only choose the branch.
		Display getOrient = getWindowManager().getDefaultDisplay();
         
		// Every branch locks the screen to portrait
		if(getOrient.getWidth()==getOrient.getHeight()){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(getOrient.getWidth() < getOrient.getHeight()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		 
		setContentView(R.layout.tlayout_feedbacks);
		// init performs all setup and registers the receivers that onDestroy later unregisters.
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
  	   
  	   registerReceiver(refreshReceiver, new IntentFilter("com.my.archteacher.subscribers.refresh"));
  	   
  	   context = this;
  	   activity = this;
  	   mf = new MyFunctions(this);
  	   
  	   dba = new TDBAdapter(this);
  	   dba.open();
  	   
  	   // If the settings row is missing, it is created with "0" and lang stays 0, which means
  	   // English.
  	   int lang = 0;
  	   Cursor cl = dba.selectByID101(1);
  	   if(cl.getCount()==0) {
  		   dba.insert101("0");
  	   } else {
  		   cl.moveToFirst();
  		   while (cl.isAfterLast() == false) {
  		 	 lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
  		 	 cl.moveToNext();
  		   }
  	   }
 		 
		 switch(lang) {
		 case 0:
			 Locale.setDefault(Locale.ENGLISH);
		     Configuration configs = new Configuration();
		     configs.locale = Locale.ENGLISH;
		     getBaseContext().getResources().updateConfiguration(configs,
		    		 getBaseContext().getResources().getDisplayMetrics());
		     break;
		 case 1:
			 Locale.setDefault(Locale.FRENCH);
		     Configuration config_fa = new Configuration();
		     config_fa.locale = Locale.FRENCH;
		     getBaseContext().getResources().updateConfiguration(config_fa,
		    		 getBaseContext().getResources().getDisplayMetrics());
		     break;
		  default:
			  Locale.setDefault(Locale.ENGLISH);
		      Configuration config_def = new Configuration();
		      config_def.locale = Locale.ENGLISH;
		      getBaseContext().getResources().updateConfiguration(config_def,
		    		  getBaseContext().getResources().getDisplayMetrics());
		 }  	   
  	   
  	   // Action bar with home-as-up enabled; onOptionsItemSelected handles the home press.
  	   getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));
		
  	   getSupportActionBar().setDisplayShowHomeEnabled(true);
  	   getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  	   getSupportActionBar().setTitle(R.string.str_subscribers);
  	   getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
  		  	   
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();

		// Loads images in LIFO order on lowered-priority threads; both caches are emptied each
		// time the activity is created, so images are fetched again.
		config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();

		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// The profile icon stands in while loading, for an empty URI and on failure; images are
		// scaled exactly and drawn with corner radius 10.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.sicon_profile).showImageForEmptyUri(R.drawable.sicon_profile).showImageOnFail(R.drawable.sicon_profile).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(10)).build();

  	   
  	   // The progress dialog cannot be cancelled by the user.
  	   pd = new ProgressDialog(this);
  	   pd.setMessage(getResources().getString(R.string.str_wait_loading));
  	   pd.setIndeterminate(true);
  	   pd.setCancelable(false);
  	   
  	   dba.updateByID9(1, "0", "0");
  	   
  	   tvInfo = (TextView) findViewById(R.id.tvInfo);
  	   spin = (Spinner) findViewById(R.id.spin1);
  	   tvInfo.setText(getResources().getString(R.string.str_feedback_info5));
	   
  	   lr1 = (LinearLayout) findViewById(R.id.lr1);
  	   lr2 = (LinearLayout) findViewById(R.id.lr2);
  	   lr1.setVisibility(View.GONE);
  	   lr2.setVisibility(View.VISIBLE);
  	   mtv1 = (TextView) findViewById(R.id.mtv1);
  	   mpb1 = (ProgressBarCircularIndeterminate) findViewById(R.id.mpb1);
       mbtn1 = (Button) findViewById(R.id.mbtn1);
       mbtn1.setOnClickListener(this);
  	    
    list = (LoadMoreListView) findViewById(R.id.list1);
    // At the end of the list, it stops when the offset has reached the server total and otherwise
    // requests the next page. Example: lfirst 100 with total 120 fetches again, while lfirst 120
    // shows complete.
    list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
         @Override
         public void onLoadMore() {
        	 if(lfirst >= total) {
        		 list.showComplete();
        	 } else {
            	 getDetails();        		 
        	 }
         }
    });
  	 
    // Must exist before the adapter is constructed below.
    a_items = new ArrayList<TSubscribersRecords>();
  	
  	// retry continues paging from the current offset; gotop scrolls to the first row.
  	registerReceiver(retry, new IntentFilter("com.my.arch.retry"));
  	registerReceiver(gotop, new IntentFilter("com.my.arch.gotop"));
  	
  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  	// Falls back to an empty key when the preference is missing.
  	api_key = prefs.getString("api_key", "");
  	
	//Fetching details
  	Cursor c = dba.selectByID1(1);
  	 c.moveToFirst();
  	 while (c.isAfterLast() == false) {
   		tid = c.getString(c.getColumnIndex("tid"));
   		no_of_subscribers = c.getString(c.getColumnIndex("no_of_subscribers"));
   		no_of_feedbacks = c.getString(c.getColumnIndex("no_of_feedbacks"));
   			
   	    username = c.getString(c.getColumnIndex("username"));
   	    password = c.getString(c.getColumnIndex("password"));
   	    
   	    timezone = c.getString(c.getColumnIndex("timezone"));
   			
   		c.moveToNext();
   	}

    // Position 0 is "Select All", matched by "ALL" in the three lists; each batch row then adds
    // one entry labelled "code (title)". Example: choosing position 2 filters by the code of the
    // second batch row.
    ubc_batches.clear();
	ubc_codes.clear();
	ubc_nos.clear();
	
	ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    adapter1.add("Select All");
    ubc_batches.add("ALL");
	ubc_codes.add("ALL");
	ubc_nos.add("0");
    
	Cursor c1 = dba.selectAll3();
	c1.moveToFirst();
	while (c1.isAfterLast() == false) {
		// These locals shadow the batch_code and no_of_subscribers fields, so the loop leaves the
		// fields unchanged.
		String batch_code, batch_title, no_of_subscribers;
		
		batch_code = c1.getString(c1.getColumnIndex("batch_code"));
		batch_title = c1.getString(c1.getColumnIndex("title"));
		no_of_subscribers = c1.getString(c1.getColumnIndex("no_of_subscribers"));

		ubc_batches.add(batch_code);
		ubc_codes.add(batch_code + " (" + batch_title + ")");
		ubc_nos.add(no_of_subscribers);
		adapter1.add(batch_code + " (" + batch_title + ")");
		
		c1.moveToNext();
	}
    spin.setAdapter(adapter1);
    spin.setOnItemSelectedListener(this);
	  	  
  	//Setting List Adapter				  	
    iadapter = new TSubscribersListAdapter (activity, a_items, api_key, tid, username, password, timezone);	  
    list.setAdapter(iadapter);	
    
    // init does not call getDetails itself; the fetch starts from onItemSelected when the spinner
    // reports this selection.
    spin.setSelection(0);
  }
     
     /**
      * At offset 0 it shows the full loading or error panel; on a later page it uses the list
      * footer's loading or retry view instead. Each call replaces ap with a new task.
      */
     protected void getDetails() {
    	 if(mf.isConnectingToInternet()) {
    		 if(lfirst == 0) {
       			 showLoading();    			 
    		 } else {
    			 list.showLoading();
    		 }
    		 ap = new AsyncHttpPost();
    	     // Posts to the common API base with the get_subscribers endpoint appended.
    	     ap.execute(Constants.TCOMMON_API + "get_subscribers");
         } else {
    		 if(lfirst == 0) {
     			 showError("No internet connection!");    			 
    		 } else {
    			 list.showRetry();
    		 }
         }
     }
     
     /**
      * Builds the list from the local subscriber table for the current filter instead of from the
      * server; an empty result shows the empty state.
      */
     private void refresh_list() {
     	
     	try {
     		Cursor c;

         	if(batch_code == "ALL") {
         		c = dba.selectAll4();
         	} else {
         		c = dba.selectByBATCHCODE4(batch_code);
         	}
 			
 			if(c.getCount() == 0) {
 				showEmpty();
 			} else {
 				fillData(c);
 			}		
     	
 		} catch (Exception e) {
 			showError(e.toString());
 			mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
 		}
 	}
     
     /**
      * Sets total, ctotal and llimit to the row count and lfirst to 0, so any later request sends
      * llimit equal to this count. Each first name comes from the second table and is left empty
      * if no row matches. Example: 3 rows give total 3 and llimit 3.
      */
     private void fillData(Cursor c) {
     	ctotal = total = llimit = c.getCount();
     	lfirst = 0;
 		
 		c.moveToFirst();
 		while (c.isAfterLast() == false) {
 			String sid = c.getString(c.getColumnIndex("sid"));
 			String batch_code = c.getString(c.getColumnIndex("batch_code"));
 			String subscribed_at = c.getString(c.getColumnIndex("subscribed_at"));
 			
 			String firstname = "";
 			Cursor ch = dba.selectBySID2(sid);
 			ch.moveToFirst();
 			while (ch.isAfterLast() == false) {
 				firstname = ch.getString(ch.getColumnIndex("firstname"));
 				ch.moveToNext();
 			}
 		
 			//for new list
 			a_sid.add(sid);
 			a_firstname.add(firstname);
 			a_batch_code.add(batch_code);
 			a_subscribed_at.add(subscribed_at);
 		
 			c.moveToNext();
 		}
 		showList();
	}
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
     	// The up arrow closes the screen; every other item goes to the default handling.
     	boolean ifdone = false;
  	    switch (item.getItemId()) {
  	    	case android.R.id.home:
  	    		finish();
  	    		ifdone = true;
  	    		break;
  	    	default:
  	    		ifdone = super.onOptionsItemSelected(item);	
  	    }
  	    return ifdone;
     }
     
     /**
      * Sends a form-encoded POST with the api_key header and parameters; the fields are read on
      * the background thread when the task runs. Any exception leaves result null, so parsing
      * fails in onPostExecute and its catch shows the generic exception message.
      */
     public class AsyncHttpPost extends AsyncTask<String, String, String> {
 		@Override
 		protected void onPreExecute() {
 			super.onPreExecute();
 		}
 		
 		@Override
 		protected String doInBackground(String... params) {
 			
 			String result = null;
 			try {
 				RestClient restClient = new RestClient(params[0]); 
 				restClient.AddHeader("Content-Type", "application/x-www-form-urlencoded");
 				restClient.AddHeader("Authorization", api_key);
				
				restClient.AddParam("api_key", api_key);
				
				restClient.AddParam("tid", tid);
				restClient.AddParam("batch_code", batch_code);
				
				restClient.AddParam("lfirst", "" + lfirst);
				restClient.AddParam("llimit", "" + llimit);
				
				restClient.Execute(RestClient.RequestMethod.POST);
				result = restClient.getResponse();			
			} catch (Exception ex) {	
			}
 			return result;
 		}
 		
 		@Override
 		protected void onPostExecute(String result) {
 			try {
 				JSONObject obj = new JSONObject(result);
 				// The response carries a boolean error, a message when it is true, and otherwise
 				// total and a subscribers array.
 				Boolean error = obj.getBoolean("error");
 		 	    // A server-side error shows a toast, and the error state on a first page or the
 		 	    // footer's retry on a later one.
 		 	    if(error == true) {
 		 	    	String message = obj.getString("message");
 		 	    	mf.showToast(message);		 	    	
 		 	    	if(lfirst == 0) {
 		 	    		showError(message);
 		 	    	} else {
 		 	    		list.showRetry();
 		 	    	}
 		 	    } else {
 		 	    	// total comes as a string; a non-numeric value throws and reaches the catch
 		 	    	// below.
 		 	    	total = Integer.parseInt(obj.getString("total"));
 		 	    	
 		 	    	JSONArray subscribers_array = obj.getJSONArray("subscribers");
 		 	    	
 		 	    	// The array is passed as its JSON text because the task takes String
 		 	    	// parameters, and BackgroundProcess parses it again.
 		 	    	bp = new BackgroundProcess();
 		 	    	bp.execute("" + subscribers_array);
 		 	     }
 		 	    
 			} catch (Exception ex) {
				showError(getResources().getString(R.string.str_exception));
 			}
    	}
     }
     
     /**
      * Reports its outcome through the result string: empty for success, "0" for an empty array,
      * and any other text for an error or cancellation.
      */
     public class BackgroundProcess extends AsyncTask<String, String, String> {
    	 // This page's rows; the list's own a_items changes on the UI thread only.
    	 ArrayList<TSubscribersRecords> page = new ArrayList<TSubscribersRecords>();

  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();
  		}
  		
  		@Override
  		protected String doInBackground(String... params) {
  			JSONObject jObject2;	
			int i;
  			String result = "";
  			try {
  					String res = params[0];  							
  					JSONArray jArray = new JSONArray(res);
  					
  					// Cancellation is checked once before the loop; once the loop starts it runs
  					// to the end.
  					if(isCancelled()) {
               			result = "Unable to fetch data!";
               		} else {
               			if(jArray.length() == 0) {
               				result = "0";
               			} else {
               				for (i = 0; i < jArray.length(); i++) {
               					jObject2 = jArray.getJSONObject(i);
                				
                				String sid = jObject2.getString("sid");
                				String firstname = jObject2.getString("firstname");
                				String batch_code = jObject2.getString("batch_code");
                				String subscribed_at = jObject2.getString("subscribed_at");
                				String status = jObject2.getString("status");
                					
                				// Each subscriber is inserted into the subscription table; the
                				// name row in the second table is updated when exactly one row
                				// exists for the sid and inserted otherwise.
                				dba.insert4(sid, tid, batch_code, subscribed_at);
                				
                				if(dba.selectBySID2(sid).getCount()==1) {
                					dba.updateBySID2(sid, "", "", firstname, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                				} else {
	                				dba.insert2(sid, "", "", firstname, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                				}
                				
          			 			// Rows are gathered in page here and reach a_items later on the UI
          			 			// thread.
          			 			page.add(new TSubscribersRecords(sid, firstname, batch_code, subscribed_at));	
                				
                			}
               			}
               		}
   			} catch (Exception ex) {
   				result = ex.toString();
   			}   	
  			return result;
  		}
  		
  		@Override
          protected void onCancelled() {
              super.onCancelled();
          }
  		
  		@Override
  		protected void onPostExecute(String result) {
  			super.onPostExecute(result);
  			
  			try {
  				// The page reaches the parallel lists and the paging offset here, on the UI thread.
  				for (TSubscribersRecords r : page) {
  					a_sid.add(r.sid);
  					a_firstname.add(r.firstname);
  					a_batch_code.add(r.batch_code);
  					a_subscribed_at.add(r.subscribed_at);
  				}
  				// The offset grows only on success. Example: lfirst 50 plus a 50-row page gives
  				// 100, and the title reads "Subscribers (100/120)".
  				if(result.length() == 0) {
  					ctotal = page.size();
  					lfirst = lfirst + ctotal;
  				}
  				getSupportActionBar().setTitle("Subscribers" + " ("+ lfirst +"/" + total + ")");
  				
  				// With no batch filter, total is the teacher's full subscriber count; it is
  				// broadcast with the unchanged feedback count so other screens can update their
  				// numbers.
  				if(batch_code.equals("ALL")) {
  					no_of_subscribers = "" + total;
  					
  					Intent intent = new Intent();
  	                intent.setAction("com.my.archteacher.refresh_numbers");
  	                intent.putExtra("no_of_subscribers", no_of_subscribers);
  	                intent.putExtra("no_of_feedbacks", no_of_feedbacks);
  	                sendBroadcast(intent);
  				}
  				
  				if(result.length() != 0) {
  					// An empty array shows the empty state on the first page; on a later page the
  					// footer shows complete or ready.
  					if(result.equals("0")) {
  						if(lfirst == 0) {
     						showEmpty(); 
     					} else {
     						if(lfirst >= total) {
             	        		 list.showComplete();
             	        	 } else {
             	        		 list.onLoadMoreComplete(); 
             	        	 }
     					}
                   } else {
                	   // An error fills the whole screen on the first page; on later pages the
                	   // footer offers a retry unless every row is already loaded.
                	   if(lfirst == 0) {
                		   showError(result);
                	   } else {
                		   if(lfirst >= total) {
                       		 list.showComplete();
                       	 	} else {
                       	 		list.showRetry();
                       	 	}
                	   }
                   }
                } else {
                	// This page's rows are appended here, on the UI thread.
                	a_items.addAll(page);
                	// a_items and the parallel lists received the same page, so they stay in step
                	// without calling setAdapter.
                	iadapter.notifyDataSetChanged();
                	if(lfirst >= total) {
                		 list.showComplete();
                	} else {
                		 list.onLoadMoreComplete(); 
                	}
                	// Sets the same views as showList, without copying the rows again.
                	err = 0;
                	lr1.setVisibility(View.VISIBLE);
                	lr2.setVisibility(View.GONE);
                	mtv1.setVisibility(View.VISIBLE);
                	mpb1.setVisibility(View.GONE);
                	mbtn1.setVisibility(View.GONE);
                    mtv1.setText("Success");
                }
			} catch (Exception e) {
				// Any failure while applying the page shows the error state.
				showError(e.toString());
			}
  		}
     }

	@Override
	public void onClick(View v) {
	   switch(v.getId()) {
	   case R.id.mbtn1:
		   // mbtn1 is visible only in the error state; err 1 confirms that before reloading from
		   // offset 0.
		   if(err == 1) {
			 clearAll();
			 getDetails();					
		   }
		   break;
	   }
	}
	
	/**
	 * Triggered by the subscribers refresh broadcast.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	    	// Reloads from the first page, so a removed subscriber leaves the list.
	    	clearAll();
	    	getDetails();
	     }
	};
	  	
	/**
	 * Retries without clearing, so paging continues from the current lfirst.
	 */
	private BroadcastReceiver retry = new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	    	 try {
	    		 getDetails();
	    	 } catch(Exception ex) {
	    		 showError(ex.toString());
	    	 }
	    }
	};
	
	/**
	 * Scrolls the list back to its first row.
	 */
	private BroadcastReceiver gotop = new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	    	 try {
	    		 list.setSelection(0);
	    	 } catch(Exception ex) {
	    		 showError(ex.toString());
	    	 }
	     }
	};

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		
		// Position 0 maps to "ALL"; any other position uses ubc_batches at the same index.
		if(position == 0) {
			batch_code = "ALL";
		} else {
			batch_code = ubc_batches.get(position).toString();
		}
		
		// A new filter must restart from offset 0, so the previous filter's requests are cancelled
		// and paging state and rows are reset before fetching.
		if(ap != null) ap.cancel(true);
		if(bp != null) bp.cancel(true);
		clearAll();
		getDetails();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
}
