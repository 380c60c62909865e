/*
 * Shows the topics of one batch to a student, under a custom action bar with a name, a subtitle
 * and a rounded profile photo. onCreate holds the screen in portrait and calls init. init opens
 * the local database, applies the stored language, reads the intent extras, builds the action bar
 * and ends with showList. showList runs refresh_list, which fills parallel string lists from the
 * database, zips them into a_topics and installs a fresh adapter, or switches to the empty message
 * when the batch has no topics. The database opened in init stays open until onDestroy, and
 * onResume reapplies the language each time the screen returns.
 */
package com.my.arch.student.ui.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.adapters.STopicsListAdapter;
import com.my.arch.student.ui.adapters.STopicsRecords;
import com.my.arch.student.ui.database.SDBAdapter;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

public class SActivityTopics extends AppCompatActivity
{
	/**
	 * lr1 holds the list and lr2 the message or loading area. The show methods make only one of
	 * the two visible, and inside lr2 only one of lrMessage and lrLoading.
	 */
	LinearLayout lr1, lr2, lrMessage, lrLoading;
	TextView tvMessage;
	ProgressBar pbLoading;
	/**
	 * refresh_list appends one entry to each of these per topic row, then reads them back by the
	 * same index to build a_topics.
	 */
	ArrayList<String> a_topic_id	= new ArrayList<String>();
	ArrayList<String> a_topic_title	= new ArrayList<String>();
	ArrayList<String> a_topic_body	= new ArrayList<String>();
	ArrayList<String> a_timestamp	= new ArrayList<String>();

	MyFunctions mf;
	ProgressDialog pd;
	SDBAdapter dba;
	Cursor c;

	/**
	 * sid and profile_photo_filename start as intent extras, but init replaces each with the first
	 * database row when its query returns one.
	 */
	String 		sid	= "";
	String batch_code	= "";
	String tid				= "";
	String profile_photo_filename	= "";
	String display_name				= "";
	String sub_title					= "";

	////// for dialog
	Dialog dialog;

	////////// ListView
	ListView list;
	/**
	 * Records handed to each new adapter; clearAll empties this list in place before every
	 * rebuild.
	 */
	ArrayList<STopicsRecords> a_topics;
	
	/////// for loading images
	ImageLoaderConfiguration config;
	/**
	 * The loader is the library's shared instance, set up in init; options and
	 * animateFirstListener go with every displayImage call made here.
	 */
	ImageLoader imageLoader;
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;
    String[] imageUrls;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
	
	@Override
	protected void onDestroy()
	{           
		super.onDestroy();     
		// Closes the database opened in init. It must stay open for as long as the screen can
		// query it. The list's adapter holds a database of its own.
		dba.close();
		if(list.getAdapter()!=null) ((STopicsListAdapter) list.getAdapter()).close();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// lang stays 0 (English) when the settings query returns no row, and with several rows the
		// last row wins. The value 1 selects French and any other value selects English; a
		// non-numeric value makes parseInt throw.
		int lang = 0;
		/////////////////////////////// for language
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false) {
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}

		switch(lang) {
			case 0: Locale.setDefault(Locale.ENGLISH);
					Configuration configs = new Configuration();
					configs.locale = Locale.ENGLISH;
					getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;
			case 1: Locale.setDefault(Locale.FRENCH);
					configs = new Configuration();
					configs.locale = Locale.FRENCH;
					getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;
			default: Locale.setDefault(Locale.ENGLISH);
					configs = new Configuration();
					configs.locale = Locale.ENGLISH;
					getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	/**
	 * Clears the records and installs a fresh empty adapter so no old rows stay on screen, then
	 * shows the no-schedule message in place of the list.
	 */
	public void showEmpty() {
		clearAll();
		setAdapter();
		
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		lrMessage.setVisibility(View.VISIBLE);
		lrLoading.setVisibility(View.GONE);
		tvMessage.setText(R.string.str_schedule_no);
	}
	
	/**
	 * Same reset as showEmpty, but shows the progress area instead of the message.
	 */
	public void showLoading() {
		clearAll();
		setAdapter();
		
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		lrMessage.setVisibility(View.GONE);
		lrLoading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * lr1 is shown before refresh_list runs. If the batch has no topics, refresh_list calls
	 * showEmpty, which hides lr1 again.
	 */
	public void showList() {		
		lr1.setVisibility(View.VISIBLE);
		lr2.setVisibility(View.GONE);
        
        //////  refresh data from the database
        refresh_list();
	}
	
    /**
     * The previous adapter is closed before being replaced, since each adapter holds its own
     * database. A new adapter is built on every call, always with the same six screen values.
     */
    private void setAdapter() {
        if(list.getAdapter()!=null) ((STopicsListAdapter) list.getAdapter()).close();
        list.setAdapter(new STopicsListAdapter(this, a_topics, tid, batch_code, sid, profile_photo_filename, display_name, sub_title));
    }
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//////////////// for locking the orientation
		Display getOrient = getWindowManager().getDefaultDisplay();
		// Every branch requests portrait, so the screen is held in portrait whatever the display's
		// shape.
		if(getOrient.getWidth()==getOrient.getHeight()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else{ 
			if(getOrient.getWidth() < getOrient.getHeight()){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}		
		setContentView(R.layout.slayout_topics);
		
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
	
	private void init() 
	{
		mf = new MyFunctions(this);
		dba = new SDBAdapter(this);
		dba.open();

		// Same lookup as onResume. It runs before the action bar view is inflated and the wait
		// message is read, so those strings come from the chosen locale.
		int lang = 0;

		/////////////////////////////// for language
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false) {
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}

		switch(lang) {
			case 0: Locale.setDefault(Locale.ENGLISH);
					Configuration configs = new Configuration();
					configs.locale = Locale.ENGLISH;
					getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;
			case 1: Locale.setDefault(Locale.FRENCH);
					configs = new Configuration();
					configs.locale = Locale.FRENCH;
					getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;
			default: Locale.setDefault(Locale.ENGLISH);
					configs = new Configuration();
					configs.locale = Locale.ENGLISH;
					getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;
		}

        ////// for custom ActionBar
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));

        // Loads run at priority NORM_PRIORITY - 2 (5 - 2 = 3) and keep one size per image in
        // memory. Disk files get MD5 names, and the newest request is served first.
        config = new ImageLoaderConfiguration.Builder(this)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .denyCacheImageMultipleSizesInMemory()
            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .build();

        //Initialize ImageLoader with configuration
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        // Both caches are emptied each time the screen is created, so the profile photo is read
        // from its file again rather than from a cached copy.
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();

        animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();

        // The profile icon stands in while loading, for an empty URI and on failure. RGB_565 uses
        // 2 bytes per pixel instead of 4, and corners are rounded with radius 5.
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
            .displayer(new RoundedBitmapDisplayer(5))
            .build();

		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		
		
		lr1 = (LinearLayout) findViewById(R.id.lr1);
		lr2 = (LinearLayout) findViewById(R.id.lr2);
		lrMessage = (LinearLayout) findViewById(R.id.lrMessage);
		lrLoading = (LinearLayout) findViewById(R.id.lrLoading);
		
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		
		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		
		list = (ListView) findViewById(R.id.list1);
        a_topics = new ArrayList<STopicsRecords>();
				
		////////////////////////////////////////////// to get the value from other class
		tid					= this.getIntent().getExtras().getString("tid");
		batch_code			= this.getIntent().getExtras().getString("batch_code");
		sid					= this.getIntent().getExtras().getString("sid");
		profile_photo_filename	= this.getIntent().getExtras().getString("profile_photo_filename");
		display_name					= this.getIntent().getExtras().getString("display_name");
		sub_title					= this.getIntent().getExtras().getString("sub_title");

		//////////// Get sid (first row only)
		c = dba.selectByID1(1);
		c.moveToFirst();
		if (c.isAfterLast() == false) {
			sid		= c.getString(c.getColumnIndex("sid"));
			c.moveToNext();
		}
		///////////////// Get profile photo for tid (first row only)
		c = dba.selectByTID2(tid);
		c.moveToFirst();
		if (c.isAfterLast() == false) {
			profile_photo_filename		= c.getString(c.getColumnIndex("profile_photo_filename"));
			c.moveToNext();
		}

		////// for custom ActionBar
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.slayout_custom_action_bar, null);
		
		TextView mTitle = (TextView) mCustomView.findViewById(R.id.tTitle);
		mTitle.setText(display_name);
		
		TextView mSubTitle = (TextView) mCustomView.findViewById(R.id.tSubTitle);
		mSubTitle.setText(sub_title);

		////// for loading images
		ImageView mImage = (ImageView)mCustomView.findViewById(R.id.tImg);
		imageUrls = new String[1];
		imageUrls[0] = "file:///"+ Constants.PROFILE_IMAGES_PATH +profile_photo_filename;
		//----------------------------------------- Loading images
		imageLoader.displayImage(imageUrls[0], mImage, options, animateFirstListener);

		TableRow trBack = (TableRow)mCustomView.findViewById(R.id.trBack);
        // Tapping the back row in the custom bar closes the screen, like the system back button.
        trBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

		bar.setCustomView(mCustomView);
		bar.setDisplayShowCustomEnabled(true);
		// Called last, once the views, the database and the batch_code, tid and sid fields are all
		// set, since refresh_list and setAdapter use them.
		showList();	
	}

    /**
     * Rebuilds the topic list for batch_code: one query for the topics, then one query per topic
     * for its schedule.
     */
    private void refresh_list() {
		clearAll();

		try {
			////  Get the topics of the batch from the database
			Cursor cs = dba.selectByBATCHCODE5(batch_code);

			// No topics: the screen switches to the empty message and no records are built.
			if(cs.getCount()==0) {
				showEmpty();
			} else {
				cs.moveToFirst();
				while (cs.isAfterLast() == false) { 

					String s1 = cs.getString(cs.getColumnIndex("topic_id"));
					String s2 = cs.getString(cs.getColumnIndex("topic_title"));
					String s3 = cs.getString(cs.getColumnIndex("topic_body"));
					String s4 = "";
					// first schedule of the topic, if any
					Cursor css = dba.selectByTOPICID4(s1);
					css.moveToFirst();
					if (css.isAfterLast() == false) {
						s4 = css.getString(css.getColumnIndex("scheduled_at"));
						css.moveToNext();
					}
					css.close();

					a_topic_id.add(s1);
					a_topic_title.add(s2);
					a_topic_body.add(s3);
					a_timestamp.add(s4);

					cs.moveToNext();
				}	
				// Zips the parallel lists by index into records, one per topic id.
				for(int i =0;i<a_topic_id.size();i++) {
					a_topics.add(new STopicsRecords(
						a_topic_id.get(i), 
						a_topic_title.get(i), 
						a_topic_body.get(i), 
						a_timestamp.get(i)
					));
				}
				
				// Installs a new adapter over the filled a_topics, closing the previous one.
				setAdapter();	
			}
		} catch(Exception e) {
			// Any exception from the queries or cursor reads stops the rebuild and shows a generic
			// error dialog instead.
			mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
		}
	}

	/**
	 * Empties the id, title and body lists and a_topics, so records from an earlier run are not
	 * shown again.
	 */
	private void clearAll() {
		a_topic_id.clear();	
		a_topic_title.clear();
		a_topic_body.clear();
		a_topics.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes the screen and reports the event handled; any other item goes to
		// the default handling and returns its result.
		boolean retVal = true;
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
			}
			break;
			default:retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
}
