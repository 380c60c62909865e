/*
 * Shows the feedback messages for one batch in a list and puts a custom title bar at the top with
 * a name, a subtitle and a rounded profile photo. onCreate fixes the orientation and sets the
 * layout, then init opens the local database, applies the saved language, reads the intent extras
 * and builds the title bar. init then calls showList, which reloads the rows through refresh_list.
 * The database adapter stays open from init until onDestroy. onResume applies the saved language
 * again each time the screen comes back.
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
import com.my.arch.student.ui.adapters.SFeedbacksListAdapter;
import com.my.arch.student.ui.adapters.SFeedbacksRecords;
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

/**
 * Single screen that lists feedback entries stored locally for the batch code passed in the
 * launching intent.
 */
public class SActivityFeedbacks extends AppCompatActivity {
	/**
	 * Parallel lists filled row by row in refresh_list, so index i in each belongs to the same
	 * database row.
	 */
	ArrayList<String> a_feedback=new ArrayList<String>();
	ArrayList<String> a_timestamp=new ArrayList<String>();
	/**
	 * Records handed to the list adapter; created in init before the first call to clearAll.
	 */
	ArrayList<SFeedbacksRecords> a_feedbacks;

	LinearLayout lr1,lr2,lrMessage,lrLoading;
	TextView tvMessage;
    ProgressBar pbLoading;

	Cursor c;
    MyFunctions mf;
    SDBAdapter dba;
    ListView list;
    Dialog dialog;
    ProgressDialog pd;
    /**
     * Values taken from the launching intent; sid is then replaced by the stored value when
     * database row 1 exists.
     */
    String sid="",batch_code="", tid="", profile_photo_filename="",display_name="",sub_title="";

    //Image Downloader
    ImageLoader imageLoader;
    /**
     * Holds one entry, the file URL of the profile photo shown in the title bar.
     */
    String[] imageUrls;
    DisplayImageOptions options;
    ImageLoaderConfiguration config;
    ImageLoadingListener animateFirstListener;

    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// Ends the activity explicitly after the default back handling.
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database adapter opened in init, so no query may run after this point.
		dba.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    protected void onResume() {
        super.onResume();
        Configuration configs;
        Cursor cl;int lang=0;
        //Read Language Settings
        cl = dba.selectByID101(1);
        cl.moveToFirst();
        while (cl.isAfterLast() == false) {
            lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
            cl.moveToNext();
        }
        cl.close();
        // 0 selects English, 1 selects French, and any other value falls back to English.
        switch (lang) {
            case 0:
                Locale.setDefault(Locale.ENGLISH);
                configs = new Configuration();
                configs.locale = Locale.ENGLISH;
                this.getBaseContext().getResources().updateConfiguration(configs,this.getBaseContext().getResources().getDisplayMetrics());
                break;
            case 1:
                Locale.setDefault(Locale.FRENCH);
                configs = new Configuration();
                configs.locale = Locale.FRENCH;
                this.getBaseContext().getResources().updateConfiguration(configs,this.getBaseContext().getResources().getDisplayMetrics());
                break;
            default:
                Locale.setDefault(Locale.ENGLISH);
                configs = new Configuration();
                configs.locale = Locale.ENGLISH;
                this.getBaseContext().getResources().updateConfiguration(configs,this.getBaseContext().getResources().getDisplayMetrics());
                break;
        }
    }

    @Override
	protected void onRestart() {
		super.onRestart();
	}
	/**
	 * Empties the lists and sets an empty adapter, then swaps the list area for the message panel
	 * with the no-feedbacks text.
	 */
	public void showEmpty() {
		clearAll(); setAdapter();
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		lrMessage.setVisibility(View.VISIBLE);
		lrLoading.setVisibility(View.GONE);
		tvMessage.setText(R.string.str_feedbacks_no);
	}
	/**
	 * Same reset as showEmpty, but shows the loading panel instead of the message.
	 */
	public void showLoading() {
		clearAll(); setAdapter();
		lr1.setVisibility(View.GONE); 
		lr2.setVisibility(View.VISIBLE);
		lrMessage.setVisibility(View.GONE);
		lrLoading.setVisibility(View.VISIBLE);
	}
	/**
	 * Shows the list area, then reloads it; refresh_list may switch back to the empty panel if
	 * there are no rows.
	 */
	public void showList() {
		lr1.setVisibility(View.VISIBLE);
		lr2.setVisibility(View.GONE);
		refresh_list();
	}
	private void setAdapter() {
        // A new adapter is built on each call, using the current contents of a_feedbacks and the
        // ids from the intent.
        SFeedbacksListAdapter adapter = new SFeedbacksListAdapter(this,a_feedbacks,tid,batch_code,sid);
		list.setAdapter(adapter);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display getOrient = this.getWindowManager().getDefaultDisplay();
		// Every branch asks for portrait, whether the display is square, taller or wider.
		if (getOrient.getWidth() == getOrient.getHeight()) {
			 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (getOrient.getWidth() < getOrient.getHeight()) {
				  this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				  this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
        setContentView(R.layout.slayout_feedbacks);
		// Runs after setContentView because init looks up views from that layout.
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
        mf = new MyFunctions(SActivityFeedbacks.this);
		dba = new SDBAdapter(SActivityFeedbacks.this);
        // Must be opened before the settings, id and feedback queries below.
        dba.open();
        Configuration configs;
        Cursor cl;int lang=0;
        //Read Language Settings
        cl = dba.selectByID101(1);
        cl.moveToFirst();
        while (cl.isAfterLast() == false) {
            lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
            cl.moveToNext();
        }
        // Uses the same language mapping as onResume, so the title bar strings built later follow
        // the saved setting.
        switch (lang) {
            case 0:
                Locale.setDefault(Locale.ENGLISH);
                configs = new Configuration();
                configs.locale = Locale.ENGLISH;
                this.getBaseContext().getResources().updateConfiguration(configs,this.getBaseContext().getResources().getDisplayMetrics());
                break;
            case 1:
                Locale.setDefault(Locale.FRENCH);
                configs = new Configuration();
                configs.locale = Locale.FRENCH;
                this.getBaseContext().getResources().updateConfiguration(configs,this.getBaseContext().getResources().getDisplayMetrics());
                break;
            default:
                Locale.setDefault(Locale.ENGLISH);
                configs = new Configuration();
                configs.locale = Locale.ENGLISH;
                this.getBaseContext().getResources().updateConfiguration(configs,this.getBaseContext().getResources().getDisplayMetrics());
                break;
         }

        ActionBar bar= getSupportActionBar();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));

        //Image Downloader
        config = new ImageLoaderConfiguration.Builder(SActivityFeedbacks.this)
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        imageLoader = ImageLoader.getInstance(); 
        imageLoader.init(config); 
        // Both caches are cleared at each start, so the profile photo is read again from its file.
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();  
        animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
        // The profile icon stands in while loading, for an empty URI and on failure, and the
        // bitmap is drawn with rounded corners of radius 5.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.sicon_profile).showImageForEmptyUri(R.drawable.sicon_profile)
        .showImageOnFail(R.drawable.sicon_profile).resetViewBeforeLoading(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true)
        .considerExifParams(true).displayer(new RoundedBitmapDisplayer(5)).build();
        
        // The wait dialog cannot be cancelled by the user.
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
		
		// Must exist before showList runs, because clearAll and setAdapter both use it.
		a_feedbacks=new ArrayList<SFeedbacksRecords>();
        // Reads five string extras from the intent that started this screen.
        tid=getIntent().getExtras().getString("tid");
		batch_code=getIntent().getExtras().getString("batch_code");
        sid=getIntent().getExtras().getString("sid");
        display_name=getIntent().getExtras().getString("display_name");
        sub_title=getIntent().getExtras().getString("sub_title");

        // When the table has a row for id 1, its sid replaces the sid passed in the intent.
        c=dba.selectByID1(1);c.moveToFirst();
        if(c.isAfterLast()==false)
        {
            sid=c.getString(c.getColumnIndex("sid"));
            c.moveToNext();
        }

        // Looks up the photo file name for the tid; the name stays empty if nothing matches.
        c=dba.selectByTID2(tid);c.moveToFirst();
        if(c.isAfterLast()==false)
        {
            profile_photo_filename=c.getString(c.getColumnIndex("profile_photo_filename"));
            c.moveToNext();
        }

        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.slayout_custom_action_bar, null);
        TextView mTitle = (TextView) mCustomView.findViewById(R.id.tTitle);
        mTitle.setText(display_name);

        TextView mSubTitle = (TextView) mCustomView.findViewById(R.id.tSubTitle);
        mSubTitle.setText(sub_title);

        ImageView mImage = (ImageView) mCustomView.findViewById(R.id.tImg);
        imageUrls=new String[1];
        imageUrls[0]="file:///"+ Constants.PROFILE_IMAGES_PATH+profile_photo_filename;
        imageLoader.displayImage(imageUrls[0], mImage, options,animateFirstListener);

        TableRow trBack = (TableRow) mCustomView.findViewById(R.id.trBack);
        // Tapping the back row in the custom title bar closes the screen, just like the home item.
        trBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        bar.setCustomView(mCustomView);
        bar.setDisplayShowCustomEnabled(true);

		// Fills the list once the title bar is ready.
		showList();
	}
	/**
	 * Rebuilds the feedback list from the rows stored for batch_code, reading the body and
	 * created_at columns.
	 */
	private void refresh_list() {
		clearAll();
		try
		{
			Cursor cs=dba.selectByBATCHCODE7(batch_code);
			// With no rows, showEmpty clears the lists and sets an empty adapter before showing
			// the message panel.
			if(cs.getCount()==0)
			{
				showEmpty();
			}
			else
			{
				cs.moveToFirst();
				while(cs.isAfterLast()==false)
				{
					String s1=cs.getString(cs.getColumnIndex("body"));
					String s2=cs.getString(cs.getColumnIndex("created_at"));
					a_feedback.add(s1);
					a_timestamp.add(s2);
					cs.moveToNext();
				}
				// Pairs body and timestamp by index; for example, three rows give three records in
				// cursor order.
				for (int i=0;i<a_feedback.size();i++)
				{
					a_feedbacks.add(new SFeedbacksRecords(a_feedback.get(i),a_timestamp.get(i)));
				}	
				setAdapter();
			}
		}
		catch(Exception e)
		{
			// On any exception a dialog is shown and the adapter is not replaced, so the list
			// keeps whatever it showed before.
			mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
		}	
	}
	/**
	 * Empties all three lists so that rows are not added twice on the next reload.
	 */
	private void clearAll() {
		a_feedback.clear(); a_timestamp.clear();
		a_feedbacks.clear();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home item closes the screen; all other items go to the default handling.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

  }
