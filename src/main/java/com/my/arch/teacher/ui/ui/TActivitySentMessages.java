/*
 * Shows a teacher's sent messages, filtered by a batch spinner and loaded page by page from the
 * server into a load-more list. Choosing a batch resets the paging state and calls getDetails,
 * which starts AsyncHttpPost. Its JSON reply goes to BackgroundProcess, which stores new messages
 * in the local database off the UI thread. On the UI thirteen parallel a_* lists and the adapter's
 * a_items list are extended, and the paging offset advances. The fields lfirst, total and err are
 * shared by the tasks, the footer callbacks and the show* screen methods, which swap between a
 * status panel (lr2) and the list panel (lr1). The UI language is read from the database in init
 * and again in onResume.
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
import com.my.arch.teacher.ui.adapters.TSentMessagesListAdapter;
import com.my.arch.teacher.ui.adapters.TSentMessagesRecords;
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

/**
 * Acts as the click listener for the retry button mbtn1 and as the item listener for the batch
 * spinner.
 */
public class TActivitySentMessages extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * BackgroundProcess does not write these static fields: its loop declares locals with the same
	 * names that hide them.
	 */
	static String type = "";
	static String body = "";
	static String topic_title = "";
	
	Activity activity;
	
	TextView tvInfo;
	Spinner spin;
	LinearLayout lr1,lr2;
	TextView mtv1;
	ProgressBarCircularIndeterminate mpb1;
	TDBAdapter dba;
	MyFunctions mf;
	Context context;
	
	LoadMoreListView list;
	TSentMessagesListAdapter iadapter = null;
	/**
	 * The list the adapter draws; it is filled only from the a_* lists or from a finished page,
	 * never directly from the server.
	 */
	ArrayList<TSentMessagesRecords> a_items;
	
	/**
	 * Parallel lists: index i of every one of them describes the same message, so they must always
	 * grow and be cleared together, as setAdapter reads them all by the same index.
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
	ArrayList<String> a_created_at = new ArrayList<String>();
	ArrayList<String> a_scheduled_at = new ArrayList<String>();
	ArrayList<String> a_load_status = new ArrayList<String>();
	ArrayList<String> a_percentage = new ArrayList<String>();
	
	/**
	 * Parallel to the spinner's adapter positions: index 0 is the "Select All" entry (batch "ALL",
	 * count "0"), and each later index is one batch row from the database.
	 */
	List<CharSequence> ubc_codes = new ArrayList<CharSequence>();
	List<CharSequence> ubc_batches = new ArrayList<CharSequence>();
	List<CharSequence> ubc_nos = new ArrayList<CharSequence>();
	
	Button mbtn1;
	String api_key = "";
	String tid = "";
	/**
	 * Batch sent with each request and used by refresh_list; "ALL" means no batch filter.
	 */
	String batch_code = "ALL";
	
	/**
	 * The running request and parse tasks, kept so onItemSelected and onDestroy can cancel them.
	 */
	AsyncHttpPost ap = null;
	BackgroundProcess bp = null;
	ProgressDialog pd;
	
	/**
	 * Set to 1 in onDestroy; showEmpty, showError and showList then do nothing, so no view changes
	 * after teardown.
	 */
	int destroy = 0;
	/**
	 * 1 while the error screen is shown; the RETRY dialog button and mbtn1 only re-fetch when it
	 * is 1.
	 */
	int err = 0;
	/**
	 * Page size sent as llimit; fillData overwrites it with its cursor's row count, which changes
	 * the size of later requests.
	 */
	int llimit = 50;
	/**
	 * ctotal holds the row count of the last page, lfirst the offset of the next page (rows loaded
	 * so far), and total the server's reported count. clearAll zeroes all three.
	 */
	int ctotal = 0;
	int lfirst = 0;
	int total = 0;
	
	String mid = "";
	String feedback_reply="";
	String filename="";
	String filepath="";
	String topic_id="";
	String topic_body="";
	String schedule_data="";
	String created_at="";
	String scheduled_at="";
	
	String profile_photo_filename = "";
	
	String atid = "";
	String amid = "";
	String abatch_code = "";
	String atype = "";
	String abody = "";
	String afeedback_reply = "";
	String afilename = "";
	String afilepath = "";
	String atopic_id = "";
	String atopic_title = "";
	String atopic_body = "";
	String aschedule_data = "";
	String acreated_at = "";
	String ascheduled_at = "";
	
	ImageLoaderConfiguration config;
	ImageLoader imageLoader;
	ImageLoadingListener animateFirstListener;
	DisplayImageOptions options;
	
	String[] imageUrls;
	
	@Override
	public void onPause() {
        super.onPause();
	}
	
	@Override
    public void onResume() {
        super.onResume();
		
		// Stays 0 (English) when the cursor has no rows; with several rows the last one wins.
		int lang = 0;
        Cursor cl = dba.selectByID101(1);
        cl.moveToFirst();
		while(cl.isAfterLast() == false)
		{
			// A non-numeric language value makes parseInt throw, and nothing here catches it.
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			
			cl.moveToNext();
		}
		
		// 1 selects French; 0 and any other value select English.
		switch(lang)
		{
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
				Configuration configse = new Configuration();
				configse.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configse, getBaseContext().getResources().getDisplayMetrics());
				break;
		}
    }

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Both receivers were registered in init, so they must be unregistered before the activity
	    // goes away.
	    unregisterReceiver(retry);
	    unregisterReceiver(gotop);
	    
	    // Set before the tasks are cancelled so any screen update that still arrives is ignored by
	    // the guarded show* methods.
	    destroy = 1;
	    
	    if(bp != null)
	    {
	    	// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so neither task
	    	// touches the views after this.
	    	if(!(bp.getStatus()== AsyncTask.Status.FINISHED))
		    {
		    	bp.cancel(true);
		    }
	    }
	    
	    if(ap != null)
	    {
	    	if(!(ap.getStatus()== AsyncTask.Status.FINISHED))
		    {
		    	ap.cancel(true);
		    }
	    }
	    
	    // Closed last, after both tasks that use dba have been asked to stop.
	    dba.close();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}
	
    public void onBackPressed() { 
    	super.onBackPressed();
		
		finish();
	}
	
    /**
     * Clears all data and the counters, then shows the status panel with the empty text and no
     * retry button.
     */
    public void showEmpty()
	{
    	if(destroy!=1)
		{
	    	err = 0;
	    	clearAll();
	    	setAdapter();
	    	lr1.setVisibility(LinearLayout.GONE);
	    	lr2.setVisibility(LinearLayout.VISIBLE);
	    	mtv1.setVisibility(TextView.VISIBLE);
	    	mpb1.setVisibility(ProgressBarCircularIndeterminate.GONE);
	    	mbtn1.setVisibility(Button.GONE);
	    	mtv1.setText("No Sent Messages Found.");
	    }
	}
	
    /**
     * Unlike its neighbours this has no destroy check; it is only called from getDetails for a
     * first page.
     */
    public void showLoading()
	{
    	err = 0;
    	clearAll();
    	setAdapter();
    	lr1.setVisibility(LinearLayout.GONE);
    	lr2.setVisibility(LinearLayout.VISIBLE);
    	mtv1.setVisibility(TextView.VISIBLE);
    	mpb1.setVisibility(ProgressBarCircularIndeterminate.VISIBLE);
    	mbtn1.setVisibility(Button.GONE);
    	mtv1.setText("Loading...");
	}
	
    /**
     * Drops all loaded rows, since it is only used when the first page fails, and shows the retry
     * button.
     */
    public void showError(String error)
	{
		if(destroy!=1)
		{
	        // The dialog is shown before err becomes 1; this still works because RETRY reads err
	        // only when tapped.
	        showErrorDialog("Error Message",error);
	        
	        err = 1;
	    	clearAll();
	    	setAdapter();
	    	lr1.setVisibility(LinearLayout.GONE);
	    	lr2.setVisibility(LinearLayout.VISIBLE);
	    	mtv1.setVisibility(TextView.VISIBLE);
	    	mpb1.setVisibility(ProgressBarCircularIndeterminate.GONE);
	    	mbtn1.setVisibility(Button.VISIBLE);
	    	mtv1.setText("Oops!!! Please Try Again!");
		}
	}
	
	public void showErrorDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton("RETRY", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				// Re-fetches from offset 0 because clearAll resets lfirst before getDetails runs.
				if(err==1) { clearAll(); getDetails(); }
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
	 * Calls setAdapter without clearAll, so a_items must already be empty or rows are doubled;
	 * this holds after fillData when the lists started empty.
	 */
	public void showList()
	{
		if(destroy!=1)
		{
        	err = 0;
        	setAdapter();
        	lr1.setVisibility(LinearLayout.VISIBLE);
        	lr2.setVisibility(LinearLayout.GONE);
        	mtv1.setVisibility(TextView.VISIBLE);
        	mpb1.setVisibility(ProgressBarCircularIndeterminate.GONE);
        	mbtn1.setVisibility(Button.GONE);
        	mtv1.setText("Success");
        }
	}
    
	/**
	 * Appends every a_* row to a_items without clearing it first, then redraws. After clearAll
	 * this only redraws an empty list.
	 */
	private void setAdapter()
	{
		for(int i=0;i<a_mid.size();i++)
		{
			a_items.add(new TSentMessagesRecords(a_mid.get(i), a_type.get(i), a_body.get(i), a_feedback_reply.get(i), a_filename.get(i), a_filepath.get(i), a_topic_id.get(i), a_topic_title.get(i), a_topic_body.get(i), a_created_at.get(i), a_scheduled_at.get(i), a_load_status.get(i), a_percentage.get(i)));
		}
		
		iadapter.notifyDataSetChanged();
	}
	
	/**
	 * Resets paging so the next getDetails asks for offset 0, and empties every list so the
	 * parallel indexes stay aligned.
	 */
	private void clearAll() 
	{
		ctotal = 0;
		lfirst = 0;
		total = 0;
		
		a_items.clear();
		
		a_mid.clear();
		a_type.clear();
		a_body.clear();
		a_feedback_reply.clear();
		a_filename.clear();
		a_filepath.clear();
		a_topic_id.clear();
		a_topic_title.clear();
		a_topic_body.clear();
		a_created_at.clear();
		a_scheduled_at.clear();
		a_load_status.clear();
		a_percentage.clear();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Every display shape is locked to portrait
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
       
		// Every view found in init comes from this layout, so init must run after it is set.
		setContentView(R.layout.tlayout_feedbacks);
		
		init();
    }
	
	@Override
	public void onStart() {
	    super.onStart();
	    // The activity is about to become visible.
	}
	@Override
	public void onStop() {
	    super.onStop();
	    // The activity is no longer visible (it is now "stopped")	    
	}
	
	private void init()
	{
		// context and activity both refer to this instance; the dialogs and the spinner adapter
		// use them.
		context=this;
		activity=this;
		
		mf = new MyFunctions(this);
		
		dba = new TDBAdapter(this);
		dba.open();
		
		// The same language lookup as onResume, done here before any string resource below is
		// read, so the title and texts come out in the chosen language.
		int lang = 0;
        Cursor cl = dba.selectByID101(1);
        cl.moveToFirst();
		while(cl.isAfterLast() == false)
		{
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			
			cl.moveToNext();
		}
		
		switch(lang)
		{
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
				Configuration configse = new Configuration();
				configse.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configse, getBaseContext().getResources().getDisplayMetrics());
				break;
		}	
		
		// The title set here is later replaced by BackgroundProcess with the loaded/total counts.
		ActionBar bar = getSupportActionBar();
    	bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));   
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.str_messages_sent); 
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
        // Configures and initialises the shared ImageLoader singleton with a lower thread priority
        // and last-in-first-out loading, so the most recent request loads first.
        config = new ImageLoaderConfiguration.Builder(this)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())	
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		// Both image caches are emptied each time this screen is created.
		imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
		
				animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		
		// Loading, empty-URI and failed images all show the profile placeholder, with rounded
		// corners.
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
		
		// Cannot be cancelled by the user.
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		spin = (Spinner) findViewById(R.id.spin1);
		tvInfo.setText(getResources().getString(R.string.str_feedback_info3));
		// The info text is set but hidden.
		tvInfo.setVisibility(TextView.GONE);
		
		lr1 = (LinearLayout) findViewById(R.id.lr1);
		lr2 = (LinearLayout) findViewById(R.id.lr2);
		lr1.setVisibility(LinearLayout.GONE);
		lr2.setVisibility(LinearLayout.VISIBLE);
		mtv1 = (TextView) findViewById(R.id.mtv1);
		mpb1 = (ProgressBarCircularIndeterminate) findViewById(R.id.mpb1);
		mbtn1 = (Button) findViewById(R.id.mbtn1);
		mbtn1.setOnClickListener(this);
		
		list = (LoadMoreListView) findViewById(R.id.list1);
		// Called by the list when the user reaches the footer, either to fetch the next page or to
		// mark the list complete.
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            public void onLoadMore() {
                // Example with total 120 and pages of 50: at lfirst 50 or 100 another page is
                // fetched; at 120 the footer shows complete.
                if (lfirst >= total)
				{
	    			list.showComplete();
				}
				else
				{
					getDetails();
				}
            }
        });
		// Must exist before the adapter is built, because the adapter is given this list.
		a_items = new ArrayList<TSentMessagesRecords>();
		
		// Other code can broadcast these actions to trigger a re-fetch or scroll the list to the
		// top.
		registerReceiver(retry, new IntentFilter("com.my.arch.retry"));
	    registerReceiver(gotop, new IntentFilter("com.my.arch.gotop"));
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Empty when no key has been saved; it is sent with every request.
		api_key = preferences.getString("api_key","");
		
		// Teacher id from the last row of the cursor, or empty if there is none.
		Cursor c = dba.selectByID1(1);
		
		c.moveToFirst();
		while(c.isAfterLast() == false)
		{
			tid = c.getString(c.getColumnIndex("tid"));
			
			c.moveToNext();
		}
		
		ubc_batches.clear();
		ubc_codes.clear();
		ubc_nos.clear();
		
		// Spinner Drop down elements
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
        // Drop down layout style - list view with radio button
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Position 0 is added before the database rows so that spinner positions and ubc_* indexes
		// line up.
		adapter1.add("Select All");
        ubc_batches.add("ALL");
        ubc_codes.add("ALL");
        ubc_nos.add("0");
		
        // Each batch row adds one spinner label, shown as "code (title)", and one entry to each
        // ubc_* list.
        Cursor c1 = dba.selectAll3();
			
        c1.moveToFirst();
		while(c1.isAfterLast() == false)
		{
			String s4 = c1.getString(c1.getColumnIndex("batch_code"));		
			String s6 = c1.getString(c1.getColumnIndex("title"));
			String s11 = c1.getString(c1.getColumnIndex("no_of_subscribers"));
			
			ubc_batches.add(s4);
			ubc_codes.add(s4+" ("+s6+")");
			ubc_nos.add(s11);
			adapter1.add(s4+" ("+s6+")");
			
			c1.moveToNext();
		}
		
		// attaching data adapter to spinner
        spin.setAdapter(adapter1);
		spin.setOnItemSelectedListener(this);
		
		// The adapter holds a_items itself, so later changes to a_items followed by
		// notifyDataSetChanged are what update the list.
		iadapter = new TSentMessagesListAdapter(activity, a_items, tid);
		list.setAdapter(iadapter);
		
		// init makes no request itself; loading starts when the spinner reports a selection to
		// onItemSelected.
		spin.setSelection(0);
	}
	
	/**
	 * Starts one page request. lfirst == 0 means a first page and uses the full-screen loading and
	 * error states. Otherwise only the list footer shows loading or retry, so the rows already
	 * shown stay on screen.
	 */
	protected void getDetails()
	{
		if(mf.isConnectingToInternet())
		{
			if(lfirst==0)
			{
				showLoading();
			}
			else
			{
				list.showLoading();
			}
			
			ap = new AsyncHttpPost();
			// The task posts to the common API base URL with the get_messages path.
			ap.execute(Constants.TCOMMON_API + "get_messages");
		}
		else
		{
			if(lfirst==0)
			{
				showError("No internet connection!");
			}
			else
			{
				list.showRetry();
			}
		}
	}
	
	/**
	 * Re-runs getDetails for the current offset, so a later page is retried without losing loaded
	 * rows.
	 */
	private BroadcastReceiver retry = new BroadcastReceiver(){
	    @Override
		public void onReceive(Context context, Intent intent) {
	        try 
	        {
				getDetails();
	        } 
	        catch (Exception e) 
	        {
	        	showError(e.toString());
	        }
	    }              
	};
	
	/**
	 * Scrolls the list back to its first row.
	 */
	private BroadcastReceiver gotop = new BroadcastReceiver(){
	    @Override
		public void onReceive(Context context, Intent intent) {
	        try 
	        {
				list.setSelection(0);
	        } 
	        catch (Exception e) 
	        {
	        	showError(e.toString());
	        }
	    }              
	};
	
	/**
	 * Builds the list from the local database instead of the server, using all stored messages or
	 * those of the selected batch.
	 */
	private void refresh_list()
    {
		try {
			
			Cursor c = null;
			// == compares references; the literal "ALL" set in onItemSelected and by the field
			// initializer is the same interned string, so that case takes the first branch.
			if(batch_code=="ALL")
			{
				c = dba.selectAll5();
			}
			else
			{
				c = dba.selectByBATCHCODE4(batch_code);
			}
			
		    // An empty cursor shows the empty screen, which also clears the lists.
		    if(c.getCount()==0) 
		    {
		        showEmpty();
		    }
		    else
			{
		    	fillData(c);
		    }
		} 
		catch (Exception e) 
		{
			showError(e.toString());
			
			mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_exception));
		}
    }
	
	/**
	 * Appends one row per cursor row to the a_* lists and treats the whole cursor as a single
	 * page, so lfirst restarts at 0 and total equals the row count. It does not clear the lists
	 * first.
	 */
	private void fillData(final Cursor c)
	{
		ctotal=c.getCount();
		// Makes later server requests ask for as many rows as this cursor held.
		llimit=ctotal;
		
		lfirst=0;
		total=ctotal;
		
		c.moveToFirst();
		while(c.isAfterLast() == false)
		{
			String s1 = c.getString(c.getColumnIndex("mid"));		
			String s2 = c.getString(c.getColumnIndex("type"));
			String s3 = c.getString(c.getColumnIndex("body"));
			String s4 = c.getString(c.getColumnIndex("feedback_reply"));
			String s5 = c.getString(c.getColumnIndex("filename"));
			String s6 = c.getString(c.getColumnIndex("filepath"));
			String s7 = c.getString(c.getColumnIndex("topic_id"));
			String s10 = c.getString(c.getColumnIndex("created_at"));
			String s13 = c.getString(c.getColumnIndex("scheduled_at"));
			String s11 = c.getString(c.getColumnIndex("load_status"));
			String s12 = c.getString(c.getColumnIndex("percentage"));
			
			String s8 = "";
			String s9 = "";
			
			// Topic title and body come from a separate lookup; they stay empty when no topic row
			// matches, and the last row wins when several match.
			Cursor cs = dba.selectByTOPICID6(s7);
		
			cs.moveToFirst();
			while(cs.isAfterLast() == false)
			{
				s8 = cs.getString(cs.getColumnIndex("topic_title"));
				s9 = cs.getString(cs.getColumnIndex("topic_body"));
				
				cs.moveToNext();
			}
			
			a_mid.add(s1);
			a_type.add(s2);
			a_body.add(s3);
			a_feedback_reply.add(s4);
			a_filename.add(s5);
			a_filepath.add(s6);
			a_topic_id.add(s7);
			a_topic_title.add(s8);
			a_topic_body.add(s9);
			a_created_at.add(s10);
			a_scheduled_at.add(s13);
			a_load_status.add(s11);
			a_percentage.add(s12);
			
			c.moveToNext();
		}
		
		// showList copies the a_* lists into a_items, so it must run after the loop.
		showList();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        // The action bar's up arrow closes this screen as the back button does.
        switch (item.getItemId()) {
        	case android.R.id.home:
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
		switch(v.getId())
		{
			case R.id.mbtn1:
				// The button only appears in the error state, but err is checked again so a tap
				// does nothing otherwise.
				if(err==1)
				{
					clearAll();
					getDetails();
				}
				break;
			
			default:
				break;
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is "Select All"; other positions map straight to ubc_batches, which was
		// filled in the same order as the spinner labels.
		if(position==0)
		{
			batch_code = "ALL";
		}
		else
		{
			batch_code = ubc_batches.get(position).toString();
		}
		
		// Changing the batch cancels the previous batch's requests and throws away the loaded rows
		// and paging, so the new batch starts again from offset 0.
		if(ap != null) ap.cancel(true);
		if(bp != null) bp.cancel(true);
		clearAll();
		getDetails();
	}
 
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Posts one page request in the background and hands the reply to BackgroundProcess on the UI
	 * thread.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Any failure in the request is swallowed, leaving result null for onPostExecute.
			String result = null;

			try {
				
				RestClient client = new RestClient(params[0]);	
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				// The key goes both in the Authorization header and as a form parameter.
				client.AddHeader("Authorization", api_key);
				client.AddParam("api_key", api_key);
				client.AddParam("tid", tid);
				client.AddParam("batch_code", batch_code);
				// Offset and page size: with lfirst 50 and llimit 50 the server is asked for rows
				// 50 to 99.
				client.AddParam("lfirst", ""+lfirst);
				client.AddParam("llimit", ""+llimit);
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
				
			}catch(Exception e){
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			try 
			{
				// A null result makes this parse throw, so a failed request ends in the catch
				// below.
				JSONObject jObject = new JSONObject(result);
				boolean error = jObject.getBoolean("error");
				
				// A server-reported error shows a toast, and the error state on a first page or the
				// footer's retry on a later one.
				if(error) 
				{	
					String message = jObject.getString("message");
					mf.showToast(message);
					if(lfirst==0) showError(message); else list.showRetry();
				}
				else
				{
					// total is stored before the page is parsed, and later the footer and title
					// compare lfirst against it.
					total = Integer.parseInt(jObject.getString("total"));
					JSONArray messages_array = jObject.getJSONArray("messages");
					
					bp = new BackgroundProcess();
					// The array is turned back into text so it can be passed as a task parameter,
					// and BackgroundProcess parses it again.
					bp.execute(""+messages_array);
				}
			} 
			catch (Exception e) 
			{
				// A failed request keeps the rows already loaded and offers the footer's retry.
				if(lfirst==0) showError(e.toString()); else list.showRetry();
			}
		}
	}
	
	/**
	 * Stores each message of one page in the database in the background, then adds the page to the
	 * list on the UI thread. Its result string is empty on success, "0" for an empty page and
	 * otherwise an error text.
	 */
	public class BackgroundProcess extends AsyncTask<String, String, String>
	{
		// This page's rows; the list's own a_items changes on the UI thread only.
		ArrayList<TSentMessagesRecords> page = new ArrayList<TSentMessagesRecords>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			
			try
			{
				String res = params[0];
				JSONArray jArray = new JSONArray(res);
				
				// Cancellation is checked only once, before the loop starts. A cancel that arrives
				// while the loop is running does not stop it, but a cancelled task lists nothing.
				if(isCancelled())
	            {
					result = "Unable to fetch data!";
	            }
				else
				{
					if(jArray.length()==0)
					{
						// "0" tells onPostExecute the page was empty, which is not the same as an
						// error.
						result = "0";
					}
					else
					{
						for (int i=0;i<jArray.length();i++)
						{
							JSONObject jObject2 = jArray.getJSONObject(i);
							
							String mid = jObject2.getString("mid"); 
							// This local hides the field, so each message is stored under its own
							// batch from the reply, not under the spinner's selection.
							String batch_code = jObject2.getString("batch_code");
							String type = jObject2.getString("type"); 
							String body = jObject2.getString("body");
							String feedback_reply = jObject2.getString("feedback_reply"); 
							String filename = jObject2.getString("filename");
							String filepath = jObject2.getString("filepath"); 
							String topic_id = jObject2.getString("topic_id");
							String topic_title = jObject2.getString("topic_title"); 
							String topic_body = jObject2.getString("topic_body");
							String schedule_data = jObject2.getString("schedule_data"); 
							String created_at = jObject2.getString("created_at");
							String scheduled_at = jObject2.getString("scheduled_at");
							String status = jObject2.getString("status"); 
							
							long value = 0;
							// A type other than these four leaves value at 0. Nothing is stored
							// for it, but the message is still added to the lists below.
							// A message stored on an earlier visit is not stored again.
							if(dba.selectByMID5(mid).getCount()!=0) {
							}
							else if(type.equals("text")) {
								value = dba.insert5(mid, tid, batch_code, type, body, feedback_reply, filename, filepath, topic_id, created_at, scheduled_at, "1", "1", "100");
							}
							else if(type.equals("image")) {
								value = dba.insert5(mid, tid, batch_code, type, body, feedback_reply, filename, filepath, topic_id, created_at, scheduled_at, "1", "1", "0");
							}
							else if(type.equals("file")) {
								value = dba.insert5(mid, tid, batch_code, type, body, feedback_reply, filename, filepath, topic_id, created_at, scheduled_at, "1", "0", "0");
							}
							else if(type.equals("schedule")) {
								value = dba.insert5(mid, tid, batch_code, type, body, feedback_reply, filename, filepath, topic_id, created_at, scheduled_at, "1", "1", "100");
							}
								
							// value stays 0 for a message that was already stored, so topic and
							// schedule rows are written only the first time a schedule message is
							// seen.
							if(value>0)
							{
								if(type.equals("text")) {
									
								}
								else if(type.equals("image")) {
									
								}
								else if(type.equals("file")) {
									
								}
								else if(type.equals("schedule")) {
									
									// The topic row is stored so refresh_list's fillData can later
									// look up its title and body by topic id.
									dba.insert6(topic_id, tid, batch_code, topic_title, topic_body);
									
									// schedule_data must itself be a JSON array text; if it is
									// not, the parse throws and the whole page ends with an error
									// result.
									JSONArray jjArray2 = new JSONArray(schedule_data);

									for (int k=0;k<jjArray2.length();k++)
									{
										JSONObject jjObject2 = jjArray2.getJSONObject(k);
										
										// Read outside the inner try, so a missing topic_id aborts
										// the page, while missing date, time or details only blank
										// those fields.
										String s1 = jjObject2.getString("topic_id"); 
										
										try {
											String s2 = jjObject2.getString("date");
											String s3 = jjObject2.getString("time");
											String s4 = jjObject2.getString("details");
											
											dba.insert7(s1, tid, batch_code, s2, s3, s4);
										}
										catch(Exception e)
										{
											// Keeps one schedule row per entry even when its
											// details are incomplete.
											dba.insert7(s1, tid, batch_code, "", "", "");
										}
									}
								}
							}
										
							// List rows always get load status "1" and percentage "100", whatever
							// values were passed to insert5 above. Each message is added to this
							// page's rows, which onPostExecute appends to the a_* lists and a_items.
							page.add(new TSentMessagesRecords(mid, type, body, feedback_reply, filename, filepath, topic_id, topic_title, topic_body, created_at, scheduled_at, "1", "100"));
						}
						
						// Empty means success; onPostExecute then advances lfirst.
						result = "";
					}
				}
			}
			catch(Exception e)
			{
				// Rows parsed and stored before the failure stay in the database and in page.
				result = e.toString();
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
			
			try 
			{
				// The page reaches the a_* lists and the offset here, on the UI thread.
				for(TSentMessagesRecords r : page)
				{
					// The page is appended to the a_* lists whatever the result. On a first-page
					// failure, showError clears them again.
					a_mid.add(r.mid);a_type.add(r.type);a_body.add(r.body);a_feedback_reply.add(r.feedback_reply);a_filename.add(r.filename);
					a_filepath.add(r.filepath);a_topic_id.add(r.topic_id);a_topic_title.add(r.topic_title);a_topic_body.add(r.topic_body);
					a_created_at.add(r.created_at);a_scheduled_at.add(r.scheduled_at);a_load_status.add(r.load_status);a_percentage.add(r.percentage);
				}
				// Only a successful page moves the offset: with lfirst 50 and a page of 50 rows,
				// lfirst becomes 100.
				if(result.length()==0)
				{
					ctotal=page.size();
					lfirst=lfirst+ctotal;
				}
				// The title shows loaded rows against the server total, for example "Sent Messages
				// (100/120)".
				getSupportActionBar().setTitle("Sent Messages ("+lfirst+"/"+total+")");
				
				if (result.length()!=0)
				{
					// An empty page on offset 0 means there are no messages; on a later offset the
					// footer is just settled.
					if(result.equals("0"))
					{
						if(lfirst==0)
						{
							showEmpty();
						}
						else
						{
							if (lfirst >= total)
			    			{
			    				list.showComplete();
			    				
			    			}
			    			else
			    			{
			    				list.onLoadMoreComplete();
			    			}
						}
					}
					else
					{
						// An error on offset 0 shows the error screen. A later page gets a retry
						// footer, unless every row is already loaded.
						if(lfirst==0)
						{
							showError(result);
						}
						else
						{
							if (lfirst >= total)
			    			{
			    				list.showComplete();
			    				
			    			}
			    			else
			    			{
			    				list.showRetry();
			    			}
						}
					}    	            
				}
				else
				{
					// Only this page's rows are appended here. Calling setAdapter would append every
					// row from the a_* lists to a_items a second time.
					a_items.addAll(page);
					// The adapter shares a_items, so this redraw shows the new rows.
					iadapter.notifyDataSetChanged();
					
					// Marks the footer complete once lfirst reaches total; otherwise the list may
					// ask for more again.
					if (lfirst >= total)
	    			{
	    				list.showComplete();
	    				
	    			}
	    			else
	    			{
	    				list.onLoadMoreComplete();
	    			}
					
					// Shows the list panel as showList does, but without calling setAdapter.
					err = 0;
					lr1.setVisibility(LinearLayout.VISIBLE);
					lr2.setVisibility(LinearLayout.GONE);
					mtv1.setVisibility(TextView.VISIBLE);
					mpb1.setVisibility(ProgressBarCircularIndeterminate.GONE);
					mbtn1.setVisibility(Button.GONE);
					mtv1.setText("Success");
				}
			} 
			catch (Exception e) 
			{
				// Also covers failures in the view updates above, such as a page arriving after
				// the views are gone.
				showError(e.toString());
			}
		}
	}
}
