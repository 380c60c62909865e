/*
 * Shows one teacher's profile for a batch: the name, batch code, photo and about-me text come from
 * intent extras and the local database. onCreate locks portrait orientation, sets the layout and
 * calls init. init opens the SDBAdapter, applies the stored language, configures the shared
 * ImageLoader and fills the views. It then starts SServiceTeacherProfileUpdate with tid, sid and
 * api_key. onResume applies the language again each time the screen comes to the front. Clicks on
 * the photo and on the two table rows pass the same identifiers on to other screens, and the about
 * button shows a dialog. The database stays open from init until onDestroy.
 */
package com.my.arch.student.ui.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.services.SServiceTeacherProfileUpdate;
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
import java.util.Locale;

public class SActivityTeacherProfile extends AppCompatActivity implements View.OnClickListener
{
 	/**
 	 * Filled in by init and passed on as extras in onClick. sid, display_name, about_me and
 	 * profile_photo_filename stay empty when no matching database row exists. api_key is empty
 	 * when no key was stored in preferences.
 	 */
 	String api_key="",batch_code="",tid="",display_name="",about_me="",profile_photo_filename="",sid="",sub_title="";
 	/**
 	 * Sized to one URI, and created in init only when the teacher row is found.
 	 */
 	String[] imageUrls; 
	ImageLoader imageLoader;
	DisplayImageOptions options;
	ImageLoaderConfiguration config;
	ImageLoadingListener animateFirstListener;
 	/**
 	 * Static so the static AnimateFirstDisplayListener can reach it. It points at the view from
 	 * the most recent init call.
 	 */
 	static ImageView img1;
	Cursor c;
	SDBAdapter dba;
	ProgressDialog pd;
	Button btnAbout;
	TextView tvName, tvCode,tv1;
	TableRow tr2,tr3;
	/**
	 * Static for the same reason as img1: AnimateFirstDisplayListener is a static class and calls
	 * through this field.
	 */
	static MyFunctions mf;
 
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
        // Closes the adapter opened in init. No cursor from it may be used after this.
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
        // Reapplies the stored language whenever the screen resumes, so a setting stored while it
        // was in the background takes effect on return. onResume also runs right after onCreate,
        // so on first start the locale is applied both here and in init.
        super.onResume();
        int lang=0;
		Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();
		// Only the last row's value is kept. With no rows, lang stays 0 and English is used.
		// Non-numeric text makes parseInt throw NumberFormatException.
		while (!cl.isAfterLast()) {
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
        	cl.moveToNext();
		}  
		cl.close();
		// 0 selects English and 1 selects French. Any other value, for example 5, falls back to
		// English.
		switch(lang) 
        {
    		case 0:
    			Locale.setDefault(Locale.ENGLISH);
    		    Configuration configs = new Configuration();
    		    configs.locale = Locale.ENGLISH;
    		    // Only resources loaded after this call use the new locale. Text already set on
    		    // inflated views keeps its language.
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
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Every branch requests portrait, so square, tall and wide displays are all locked to
        // portrait.
        Display getOrient = getWindowManager().getDefaultDisplay();
        if(getOrient.getWidth()==getOrient.getHeight())
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {
        	if(getOrient.getWidth() < getOrient.getHeight())
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	else
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	    
        // The layout must be set before init, because init looks up views by id.
        setContentView(R.layout.slayout_teacher_profile);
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
		// Order matters here. The database must be open before the language lookup, and the locale
		// must be set before the action bar title and the progress message are loaded from
		// resources.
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
		bar.setTitle(R.string.str_teacher_profile); 
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
	             | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// The LIFO order processes the most recently requested image first. Lowered thread
		// priority keeps decoding behind the UI thread, and disk cache files are named by MD5.
		config = new ImageLoaderConfiguration.Builder(this)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO) 
			.build();
		imageLoader=ImageLoader.getInstance();
		imageLoader.init(config);
		// Both caches are emptied on every init, so the photo is read again from its source
		// instead of from a cached copy stored under the same URI.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		animateFirstListener = new AnimateFirstDisplayListener();
		// The profile drawable is shown while loading, for an empty URI and on failure. Loaded
		// images are scaled exactly, decoded as RGB_565 and displayed with corners rounded by 10
		// pixels.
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
		tr2 = (TableRow)findViewById(R.id.tr2);
		tr2.setOnClickListener(this);
		tr3 = (TableRow)findViewById(R.id.tr3);
		tr3.setOnClickListener(this);
		tv1 = (TextView)findViewById(R.id.tv1);
		tvName = (TextView)findViewById(R.id.tvName);
		btnAbout = (Button)findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(this);
		tvCode = (TextView)findViewById(R.id.tvCode);
		img1 = (ImageView)findViewById(R.id.img1);
		img1.setOnClickListener(this);
		// The starting intent must carry extras. getExtras() returns null otherwise, and these
		// calls then throw NullPointerException.
		batch_code=getIntent().getExtras().getString("batch_code");
		tid=getIntent().getExtras().getString("tid");
		sub_title=getIntent().getExtras().getString("sub_title");
		tvCode.setText(batch_code);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		api_key=settings.getString("api_key","");
		// Only the first row is read for sid. The moveToNext after it has no further effect.
		c=dba.selectByID1(1); 
		c.moveToFirst();
	    if (!c.isAfterLast()) 
	    {
			sid=c.getString(c.getColumnIndex("sid"));
			c.moveToNext();
		}
	    // Looks up the teacher row by tid. Only the first row is used, and with none the name,
	    // photo and about text stay empty.
	    c=dba.selectByTID2(tid); 
		c.moveToFirst();
	    if (!c.isAfterLast()) 
	    {
	    	display_name=c.getString(c.getColumnIndex("display_name"));
	    	profile_photo_filename=c.getString(c.getColumnIndex("profile_photo_filename"));
	    	about_me=c.getString(c.getColumnIndex("about_me"));
	    	tvName.setText(display_name);
	    	imageUrls = new String[1];
			File f=new File(Constants.PROFILE_IMAGES_PATH+profile_photo_filename);
 			if(f.exists())
 			{
 				imageUrls[0] = "file:///"+Constants.PROFILE_IMAGES_PATH+profile_photo_filename;
 				// When loading completes, AnimateFirstDisplayListener replaces the image with the
 				// bitmap returned by getRoundedBitmapnow.
 				imageLoader.displayImage(imageUrls[0], img1, options, animateFirstListener);
 			}
 			else
 			{
 				imageUrls[0] = "drawable://2130837672";
 	    		imageLoader.displayImage(imageUrls[0], img1, options, animateFirstListener);
 			}
			c.moveToNext();
		}
	    // Runs on every init, whether or not the teacher row was found, so sid and api_key may be
	    // sent as empty strings.
	    Intent i=new Intent(SActivityTeacherProfile.this,SServiceTeacherProfileUpdate.class);
	    i.putExtra("tid", tid);
	    i.putExtra("sid", sid);
		i.putExtra("api_key", api_key);
		startService(i);
	}
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
 	    {
	 	 	// Opens the image pager with an empty filename extra plus the teacher and batch
	 	 	// identifiers.
	 	 	case R.id.img1:
		 		Intent in=new Intent(SActivityTeacherProfile.this,SActivityImagePager.class);
				in.putExtra("tid", tid);
				in.putExtra("batch_code", batch_code);
				in.putExtra("sid", sid);
				in.putExtra("display_name", display_name);
				in.putExtra("profile_photo_filename", profile_photo_filename);
				in.putExtra("sub_title", sub_title);
				in.putExtra("display_name", display_name);
				in.putExtra("filename", "");
		 		startActivity(in);
			break;
	 	 	case R.id.tr3:
				// The documents and topics rows both forward the same six extras to their screens.
				Intent i=new Intent(SActivityTeacherProfile.this,SActivityDocuments.class);
				i.putExtra("tid", tid);
				i.putExtra("batch_code", batch_code);
				i.putExtra("sid", sid);
				i.putExtra("profile_photo_filename", profile_photo_filename);
				i.putExtra("sub_title", sub_title);
				i.putExtra("display_name", display_name);
			    startActivity(i);
			break;
	 	 	case R.id.tr2:
				Intent i1=new Intent(SActivityTeacherProfile.this,SActivityTopics.class);
				i1.putExtra("tid", tid);
				i1.putExtra("batch_code", batch_code);
				i1.putExtra("sid", sid);
				i1.putExtra("profile_photo_filename", profile_photo_filename);
				i1.putExtra("sub_title", sub_title);
				i1.putExtra("display_name", display_name);
			    startActivity(i1);
			break;
	 	 	case R.id.btnAbout:
	 	 		// Shows about_me as read in init. It is empty when no teacher row was found.
	 	 		mf.showDialog(getResources().getString(R.string.str_about_me)+" \t\t\t\t\t\t\t\t\t\t\t\t",about_me);
			break; 
			default:
			break;
		}
	}

	/**
	 * As a static class it cannot reach instance fields, so it writes to the static img1 instead
	 * of the view argument. This ties it to this screen's single image.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener 
	{
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		{
			// For a null bitmap the view keeps whatever the loader's displayer set.
			if (loadedImage != null)
			{
				img1.setImageBitmap(mf.getRoundedBitmapnow(loadedImage));
			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{  
	    switch (item.getItemId()) 
	    {
	        // The action bar up arrow finishes the activity, the same as back.
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

}
