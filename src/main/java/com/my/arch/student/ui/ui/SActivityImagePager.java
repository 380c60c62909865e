/*
 * Shows a swipeable pager of full images with a title under each, opened either on one profile
 * photo or on a batch's image list. init runs from onCreate: it opens the database, applies the
 * stored language, and sets up the shared image loader. It then builds a custom action bar with a
 * name, a subtitle and a rounded profile thumbnail. Last, it fills slide_paths and slide_titles
 * and hands them to SViewImageAdapter. The database adapter opened in init stays open until
 * onDestroy, and onResume reapplies the language each time the screen returns.
 */
package com.my.arch.student.ui.ui;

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
import android.widget.TableRow;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.images.ExtendedViewPager;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.adapters.SViewImageAdapter;
import com.my.arch.student.ui.database.SDBAdapter;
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

public class SActivityImagePager extends AppCompatActivity 
{
	ImageLoadingListener animateFirstListener;
	SDBAdapter dba;
	MyFunctions mf;
	ProgressDialog  pd;
	
	String batch_code = "";
	String tid = "";
	String sid = "";
	String profile_photo_filename = "";
	String display_name = "";
	String sub_title = "";
	
	String image_folder_path = "";
	int sposition = 0;
	int current = 0;
	ExtendedViewPager viewPager;
	ArrayList<String> slide_paths = new ArrayList<String>();
	ArrayList<String> slide_titles = new ArrayList<String>();	

	Cursor c;
	
	 ImageLoader imageLoader;
	 DisplayImageOptions options;
	 String[] imageUrls;
	 ImageLoaderConfiguration config;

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
		
		// Pairs with dba.open() in init, so the database stays open for the whole life of the
		// activity.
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

		// Re-read on every resume, so a language changed while this screen was in the background
		// applies when it comes back; the loop keeps the last row's value, and with no rows lang
		// stays 0.
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while(cl.isAfterLast()==false)
		{
			// The column holds the language as text; a non-numeric value makes parseInt throw
			// NumberFormatException.
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			
			cl.moveToNext();
		}
		cl.close();

		
		// 1 selects French; 0 and every other value fall back to English.
		switch(lang)
		{
        	case 0:
        	{
        		Locale.setDefault(Locale.ENGLISH);
        		Configuration configs  = new Configuration();
        		configs.locale = Locale.ENGLISH;
        		this.getBaseContext().getResources().updateConfiguration(configs, this.getBaseContext().getResources().getDisplayMetrics());
        		
        		break; 
        	}
        	case 1:
        	{
        		Locale.setDefault(Locale.FRENCH);
        		Configuration configs  = new Configuration();
        		configs.locale = Locale.FRENCH;
        		this.getBaseContext().getResources().updateConfiguration(configs, this.getBaseContext().getResources().getDisplayMetrics());
        		
        		break; 
         	}
        	default:
        	{
        		Locale.setDefault(Locale.ENGLISH);
        		Configuration configs  = new Configuration();
        		configs.locale = Locale.ENGLISH;
        		this.getBaseContext().getResources().updateConfiguration(configs, this.getBaseContext().getResources().getDisplayMetrics());
        		
        		break; 
        	}         		
		}
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Display getOrient = getWindowManager().getDefaultDisplay();

	    // Each branch requests portrait, so the screen stays portrait whether the display is
	    // square, tall or wide.
	    if(getOrient.getWidth()==getOrient.getHeight())
	    {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    else 
	    {
	    	if(getOrient.getWidth() < getOrient.getHeight())
	    	{
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	}
	    	else
	    	{
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	}
	    }

		setContentView(R.layout.slayout_image_pager);
		
		// Runs after setContentView because init looks up R.id.viewPager in that layout.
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
		mf = new MyFunctions(SActivityImagePager.this);
		dba = new SDBAdapter(SActivityImagePager.this);
		
		dba.open();
		
		int lang=0;

		// Same language lookup as onResume, done here before the string resources below are read.
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while(cl.isAfterLast()==false)
		{
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));

			cl.moveToNext();
		}

		switch(lang)
		{
        	case 0:
        	{
        		Locale.setDefault(Locale.ENGLISH);
        		Configuration configs  = new Configuration();
        		configs.locale = Locale.ENGLISH;
        		this.getBaseContext().getResources().updateConfiguration(configs, this.getBaseContext().getResources().getDisplayMetrics());
        		
        		break; 
        	}
        	case 1:
        	{
        		Locale.setDefault(Locale.FRENCH);
        		Configuration configs  = new Configuration();
        		configs.locale = Locale.FRENCH;
        		this.getBaseContext().getResources().updateConfiguration(configs, this.getBaseContext().getResources().getDisplayMetrics());
        		
        		break; 
         	}
        	default:
        	{
        		Locale.setDefault(Locale.ENGLISH);
        		Configuration configs  = new Configuration();
        		configs.locale = Locale.ENGLISH;
        		this.getBaseContext().getResources().updateConfiguration(configs, this.getBaseContext().getResources().getDisplayMetrics());
        		
        		break; 
        	}         		
		}
		
		ActionBar bar = getSupportActionBar();
	    bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
	    bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));
		
		// ImageLoader is a process-wide singleton; LIFO processing serves the newest display
		// request first.
		config = new ImageLoaderConfiguration.Builder(SActivityImagePager.this)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		imageLoader=ImageLoader.getInstance();
		imageLoader.init(config);
		
		// Both caches are emptied on every start, so the thumbnail is decoded again from its file
		// rather than taken from an earlier copy.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// The profile icon stands in while loading, for an empty URI and on failure; corners are
		// rounded with a radius of 5 pixels.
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
		
		pd = new ProgressDialog(SActivityImagePager.this);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);

		viewPager = (ExtendedViewPager) findViewById(R.id.viewPager);
		
		// The intent must carry extras; "filename" is also required further down, since calling
		// length() on a missing value throws.
		batch_code = getIntent().getExtras().getString("batch_code");
		tid = getIntent().getExtras().getString("tid");
		sid = getIntent().getExtras().getString("sid");
		profile_photo_filename = getIntent().getExtras().getString("profile_photo_filename");
		display_name = getIntent().getExtras().getString("display_name");
		sub_title = getIntent().getExtras().getString("sub_title");

		// only the first row is read
		c = dba.selectByID1(1);
		c.moveToFirst();
		if(c.isAfterLast()==false)
		{
			sid = c.getString(c.getColumnIndex("sid")); 
			
			c.moveToNext();
		}
		// The photo filename from the row for tid takes precedence; with no row the intent's value
		// is kept.
		c = dba.selectByTID2(tid);
		c.moveToFirst();
		if(c.isAfterLast()==false)
		{
			profile_photo_filename = c.getString(c.getColumnIndex("profile_photo_filename")); 
			
			c.moveToNext();
		}		
		
		String cfilename = getIntent().getExtras().getString("filename");
		
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		
		LayoutInflater mInflater = LayoutInflater.from(SActivityImagePager.this);
		View mCustomView = mInflater.inflate(R.layout.slayout_custom_action_bar, null);
		TextView mTitle = (TextView) mCustomView.findViewById(R.id.tTitle);
		mTitle.setText(display_name);
		TextView mSubTitle = (TextView) mCustomView.findViewById(R.id.tSubTitle);        
		mSubTitle.setText(sub_title);
		ImageView mImage = (ImageView) mCustomView.findViewById(R.id.tImg);
		
		imageUrls = new String[1];
		// A file URI made from the profile images folder plus the stored filename, so the loader
		// reads straight from local storage.
		imageUrls[0] = "file:///"+Constants.PROFILE_IMAGES_PATH +profile_photo_filename;

		imageLoader.displayImage(imageUrls[0], mImage, options, animateFirstListener);

		TableRow trBack = (TableRow) mCustomView.findViewById(R.id.trBack);
		// The custom bar's back row closes the screen, standing in for the home button, which is
		// hidden just above.
		trBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}
		});
		bar.setCustomView(mCustomView);
		bar.setDisplayShowCustomEnabled(true);

		// An empty filename means profile mode: a single slide of the profile photo titled with
		// display_name, and sposition stays 0.
		if(cfilename.length()==0)
		{
			image_folder_path = Constants.PROFILE_IMAGES_PATH;
			
			File imageFolder = new File(image_folder_path);
			imageFolder.mkdirs();
			
			String path = image_folder_path+profile_photo_filename;
			slide_paths.add(path);
			
			slide_titles.add(display_name);
		}
		else
		{
			// Batch mode: the batch's image folder is created if absent, then every row the query
			// returns becomes one slide.
			image_folder_path = Constants.APP_DIR+batch_code+"/Images/";
			File imageFolder = new File(image_folder_path);
			imageFolder.mkdirs();

			sposition = 0;
			current = 0;

			c = dba.selectByBATCHCODEIMGS4(batch_code);
			c.moveToFirst();
			while(c.isAfterLast()==false)
			{
				String filename = c.getString(c.getColumnIndex("filename"));

				// Records the index of the row whose filename matches the one asked for; if
				// several match the last wins, and with no match the pager opens at 0. Example:
				// rows a.jpg, b.jpg, c.jpg with filename b.jpg give sposition 1.
				if (cfilename.equals(filename)) 
				{
					sposition = current;
				}

				String path = image_folder_path+filename;
				slide_paths.add(path);
				// Titles come from each row's body column and are appended in step with the paths,
				// so index i in both lists describes the same slide.
				String title = c.getString(c.getColumnIndex("body"));
				slide_titles.add(title);

				current++;
				c.moveToNext();
			}
		}
		
		// The adapter receives the two parallel lists; they are filled before this point and not
		// changed afterwards.
		SViewImageAdapter adapter = new SViewImageAdapter(SActivityImagePager.this, slide_paths, slide_titles);

		viewPager.setAdapter(adapter);
		// Set after the adapter so the index refers to a populated pager.
		viewPager.setCurrentItem(sposition);
	
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
	        // Closes the screen if the system home item is ever delivered; other items go to the
	        // default handling.
	        case android.R.id.home:
	        {
                finish();
	            return true;
	        }
	        default: 
	        {
	            return super.onOptionsItemSelected(item);
	        }
        }
    }
}
