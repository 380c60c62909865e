/*
 * Lists the schedule entries (date, time, details) of one topic from the local database, with a
 * button that shows the topic body in a dialog. onCreate locks portrait orientation, sets the
 * layout and calls init. init opens the SDBAdapter, applies the stored language, sets up the
 * action bar, image loader and views, reads the topic extras and calls showList. showList reveals
 * the list container and calls refresh_list. refresh_list reads the rows for topic_id and either
 * binds a new adapter or switches to the empty-message panel. Three parallel string lists and
 * a_topic_details are shared by refresh_list, clearAll and setAdapter. onResume reapplies the
 * language, and the database stays open until onDestroy.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.adapters.STopicDetailsListAdapter;
import com.my.arch.student.ui.adapters.STopicDetailsRecords;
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

public class SActivityTopicDetails extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Parallel lists: index i in each holds one row's date, time and details. refresh_list adds to
	 * all three together, so their sizes stay equal.
	 */
	ArrayList<String> a_date=new ArrayList<String>();
 	ArrayList<String> a_time=new ArrayList<String>();
 	ArrayList<String> a_details=new ArrayList<String>();
 
 	/**
 	 * tid, batch_code and sid are not assigned anywhere in this class, so setAdapter passes them
 	 * to the adapter as empty strings.
 	 */
 	String sid="",batch_code="",tid="",topic_id="",topic_title="",topic_body="",profile_photo_filename="",display_name="",sub_title="";

 	
 	/**
 	 * The same list object is handed to every adapter created by setAdapter, so clearAll also
 	 * empties the data behind the current adapter.
 	 */
 	ArrayList<STopicDetailsRecords> a_topic_details;
 	Cursor c;
	
	ProgressDialog pd;
	ImageLoader imageLoader;
    DisplayImageOptions options;
	ImageLoaderConfiguration config;
	ImageLoadingListener animateFirstListener;
	String[] imageUrls;
	
	/**
	 * lr1 holds the list, and lr2 holds the message and loading panels. Each show method makes
	 * exactly one of lr1 and lr2 visible.
	 */
	LinearLayout lr1,lr2,lrMessage,lrLoading;
	TextView tvMessage;
 	ProgressBar pbLoading;
  	Button btn2,btn8,btnInfo; 
 	EditText et1;
 	SDBAdapter dba;
	Dialog dialog;
	MyFunctions mf;
	ListView list;
  

	@Override
    public void onBackPressed() 
    {
        super.onBackPressed();
        finish();
    }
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
    @Override
    protected void onResume()
    {
        super.onResume();
        int lang=0;
		// Same language lookup as in init. The last row wins, no rows means English, and
		// non-numeric text throws.
		Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();
		while (!cl.isAfterLast()) {
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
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
    		    Configuration configs1 = new Configuration();
    		    configs1.locale = Locale.FRENCH;
    		    getBaseContext().getResources().updateConfiguration(configs1, getBaseContext().getResources().getDisplayMetrics());
    			break;
    		default:
    			Locale.setDefault(Locale.ENGLISH);
    		    Configuration configs2 = new Configuration();
    		    configs2.locale = Locale.ENGLISH;
    		    getBaseContext().getResources().updateConfiguration(configs2, getBaseContext().getResources().getDisplayMetrics());
    			break;
        }
    }
    @Override
    protected void onRestart() 
    {
        super.onRestart();
    }
    
	/**
	 * Clears the data and binds an empty adapter before showing the message panel. refresh_list
	 * calls it after showList has already revealed lr1, so the empty state is the one that ends up
	 * visible.
	 */
	public void showEmpty() 
	{	
		clearAll();
		setAdapter();
		lr1.setVisibility(LinearLayout.GONE);
		lr2.setVisibility(LinearLayout.VISIBLE);
		lrMessage.setVisibility(LinearLayout.VISIBLE);
		lrLoading.setVisibility(LinearLayout.GONE);
		tvMessage.setText(R.string.str_schedule_no_details);
  	}
 	/**
 	 * Clears the data, binds an empty adapter and shows the loading panel with its progress bar in
 	 * place of the list.
 	 */
 	public void showLoading() 
	{
 		clearAll();
 		setAdapter();
		lr1.setVisibility(LinearLayout.GONE);
		lr2.setVisibility(LinearLayout.VISIBLE);
		lrMessage.setVisibility(LinearLayout.GONE);
		lrLoading.setVisibility(LinearLayout.VISIBLE);
	}
	/**
	 * Visibility is set before refresh_list, so the showEmpty call inside refresh_list can
	 * override it when there are no rows.
	 */
	public void showList() 
	{
		lr1.setVisibility(LinearLayout.VISIBLE);
		lr2.setVisibility(LinearLayout.GONE);
		refresh_list();
		}
	private void setAdapter()
	{
		// Creates a new adapter on each call, always over the same a_topic_details instance.
		list.setAdapter(new STopicDetailsListAdapter(this,a_topic_details,tid,batch_code,sid));
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Every branch requests portrait, so any display shape is locked to portrait.
        Display getOrient = getWindowManager().getDefaultDisplay();
        if(getOrient.getWidth()==getOrient.getHeight())
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {
        	if(getOrient.getWidth() < getOrient.getHeight())
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	else
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
 	    
        // The layout must exist before init looks up views by id.
        setContentView(R.layout.slayout_topic_details);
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
		// The database must be open before the language lookup, and the locale must be set before
		// the title and loading message are read from resources.
		mf = new MyFunctions(this);
		dba=new SDBAdapter(this);
	 	dba.open();
	 	int lang=0;
		Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();
		while (!cl.isAfterLast()) {
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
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
    		    Configuration configs1 = new Configuration();
    		    configs1.locale = Locale.FRENCH;
    		    getBaseContext().getResources().updateConfiguration(configs1, getBaseContext().getResources().getDisplayMetrics());
    			break;
    		default:
    			Locale.setDefault(Locale.ENGLISH);
    		    Configuration configs2 = new Configuration();
    		    configs2.locale = Locale.ENGLISH;
    		    getBaseContext().getResources().updateConfiguration(configs2, getBaseContext().getResources().getDisplayMetrics());
    			break;
        }
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		// Replaced further down by the topic title once the extras have been read.
		bar.setTitle(R.string.str_schedule_details); 
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
	             | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		
		config = new ImageLoaderConfiguration.Builder(this)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO) 
			.build();
		imageLoader=ImageLoader.getInstance();
		imageLoader.init(config);
		// Emptying both caches on each init forces images to be read again from their source.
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
			.displayer(new RoundedBitmapDisplayer(10))
			.build();

		pd = new ProgressDialog(this);
	    pd.setMessage(getResources().getString(R.string.str_wait_loading));
	    pd.setIndeterminate(true);
	    pd.setCancelable(false);
 
		lr1=(LinearLayout)findViewById(R.id.lr1);
		lr2=(LinearLayout)findViewById(R.id.lr2);
		lrMessage=(LinearLayout)findViewById(R.id.lrMessage);
		lrLoading=(LinearLayout)findViewById(R.id.lrLoading);
		tvMessage=(TextView)findViewById(R.id.tvMessage);
 		pbLoading=(ProgressBar)findViewById(R.id.pbLoading);

		list=(ListView)findViewById(R.id.list1);
		// Must be created before showList runs, because clearAll and setAdapter use it.
		a_topic_details=new ArrayList<STopicDetailsRecords>();

		btnInfo=(Button)findViewById(R.id.btn_adinfo);
 		btnInfo.setOnClickListener(this);

 		// The starting intent must carry extras, or getExtras() returns null and these calls
 		// throw. Missing keys leave the fields null.
 		topic_id=getIntent().getExtras().getString("topic_id");
 		topic_title=getIntent().getExtras().getString("topic_title");
 		topic_body=getIntent().getExtras().getString("topic_body");
 		profile_photo_filename=getIntent().getExtras().getString("profile_photo_filename");
 		display_name=getIntent().getExtras().getString("display_name");
		sub_title=getIntent().getExtras().getString("sub_title");
		// The two leading spaces set the topic title apart from the home icon in the action bar.
		bar.setTitle("  "+topic_title);
 		
		showList();
	}
	private void refresh_list()
	{
		// Clearing first means calling this again does not add duplicate rows.
		clearAll();
		Cursor cs;
		// Any exception while querying or reading rows shows the error dialog, and rows read
		// before the failure remain in the lists.
		try
		{
			cs=dba.selectByTOPICID6(topic_id);
 			// Zero rows switches to the empty message. For example, three rows produce three
 			// records and one adapter bound to them.
 			if(cs.getCount() == 0)
			{
				showEmpty();
  			}
			else
			{
				cs.moveToFirst();
		  		while (!cs.isAfterLast()) 
			   	{
	    			String date=cs.getString(cs.getColumnIndex("date"));
					String time=cs.getString(cs.getColumnIndex("time"));
					String details=cs.getString(cs.getColumnIndex("details"));
 					a_date.add(date);
					a_time.add(time);
   					a_details.add(details);
					
   					cs.moveToNext(); 
				}
				// Records are built only after the cursor is fully read. Index i pairs a_date,
				// a_time and a_details, so three rows give records 0, 1 and 2.
				for(int i=0;i<a_date.size();i++)
				{
					a_topic_details.add(new STopicDetailsRecords(a_date.get(i),a_time.get(i),a_details.get(i)));
 	  			}
  				setAdapter();
			}
			cs.close();
		}
		catch (Exception e) {
	    	mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
	  	}
    }
	private void clearAll()
	{
		a_date.clear();
		a_time.clear();
 	 	a_details.clear();
 	 	a_topic_details.clear();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{  
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
 	    {
  			case R.id.btn_adinfo:
  				// topic_body comes from the intent extras and is null if the caller did not supply
  				// it.
  				mf.showDialog(getResources().getString(R.string.str_schedule_additional_information),topic_body);
  			break;
  			default:
  			break;
		}
	}
}
