/*
 * Shows a student the documents posted to one batch as a list, locked to portrait and shown in
 * English or French as a stored setting picks. onCreate requests portrait, sets the layout and
 * calls init. init opens the database adapter, applies the language, reads the intent extras,
 * builds a custom action bar with a name, subtitle and profile photo, then calls showList.
 * refresh_list fills parallel string lists from the batch's document rows and joins them by index
 * into SDocumentsRecords for SDocumentsListAdapter. dba is opened in init and closed in onDestroy,
 * so every query must run between the two.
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
import com.my.arch.student.ui.adapters.SDocumentsListAdapter;
import com.my.arch.student.ui.adapters.SDocumentsRecords;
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

public class SActivityDocuments extends AppCompatActivity {
	/**
	 * Shared by every query in this activity; opened in init and closed in onDestroy.
	 */
	SDBAdapter dba;
	ListView list;
	/**
	 * Handed to each adapter built by setAdapter; refresh_list rebuilds it and clearAll empties
	 * it.
	 */
	ArrayList<SDocumentsRecords> a_documents;
	/**
	 * lr1 holds the list and lr2 holds the message and loading panels; showList shows lr1, while
	 * showEmpty and showLoading show lr2 and pick lrMessage or lrLoading inside it.
	 */
	LinearLayout lr1, lr2, lrMessage, lrLoading;
	ProgressBar pbLoading;
    ProgressDialog pd;
	TextView tvMessage;
	Cursor c;
	Dialog dialog;
	MyFunctions mf;
	ImageLoader imageLoader;
    ImageLoaderConfiguration config;
    DisplayImageOptions options;
	ImageLoadingListener animateFirstListener;
	String[] imageUrls;

	    /**
	     * Parallel lists: index i in each one describes the same document row, so they are filled
	     * together in refresh_list and emptied together in clearAll.
	     */
	    ArrayList<String> a_mid = new ArrayList<>();
	    ArrayList<String> a_type = new ArrayList<>();
	    ArrayList<String> a_body = new ArrayList<>();
	    ArrayList<String> a_feedback_reply = new ArrayList<>();
	    ArrayList<String> a_filename =  new ArrayList<>();
	    ArrayList<String> a_filepath = new ArrayList<>();
	    ArrayList<String> a_topic_id = new ArrayList<>();
	    ArrayList<String> a_topic_title = new ArrayList<>();
	    ArrayList<String> a_topic_body = new ArrayList<>();
	    ArrayList<String> a_schedule_data = new ArrayList<>();
	    ArrayList<String> a_timestamp = new ArrayList<>();

	/**
	 * Start empty; init replaces them with values from the intent and the database.
	 */
	String tid = "", batch_code = "", sid = "", profile_photo_filename = "", display_name = "", sub_title = "";

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the connection opened in init.
		dba.close();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		// Reapplies the stored language each time the activity returns to the foreground. The loop
		// keeps the value from the last row; with no rows intLang stays 0, which means English. A
		// non-numeric value makes parseInt throw.
		int intLang = 0;
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while ( cl.isAfterLast() == false ){
			intLang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}

	    // Only 1 selects French; 0 and any other value give English.
	    switch (intLang) {
		    case 0:{
		    	Locale.setDefault(Locale.ENGLISH);
				Configuration configs = new Configuration();
				configs.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configs,
				getBaseContext().getResources().getDisplayMetrics());
				break;
		    }
		    case 1:{
		    	Locale.setDefault(Locale.FRENCH);
				Configuration configs = new Configuration();
				configs.locale = Locale.FRENCH;
				getBaseContext().getResources().updateConfiguration(configs,
				getBaseContext().getResources().getDisplayMetrics());
				break;
		    }
	    	default:{
		    	Locale.setDefault(Locale.ENGLISH);
				Configuration configs = new Configuration();
				configs.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configs,
				getBaseContext().getResources().getDisplayMetrics());
		    	break;
	    	}
		}
	}

	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
	/**
	 * Clears the data and sets an adapter over the now empty list so the ListView drops its old
	 * rows, then shows the no-documents message.
	 */
	public void showEmpty(){
		clearAll();
		setAdapter();
		lr1.setVisibility(View.GONE);
		lr2.setVisibility(View.VISIBLE);
		lrMessage.setVisibility(View.VISIBLE);
		lrLoading.setVisibility(View.GONE);
                tvMessage.setText(R.string.str_files_no_documents);
	}

	/**
	 * Same clearing as showEmpty, but shows the loading panel instead of the message.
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
	 * Shows the list panel before loading; if the batch has no rows, refresh_list calls showEmpty,
	 * which hides lr1 again.
	 */
	public void showList(){
		lr1.setVisibility(View.VISIBLE);
		lr2.setVisibility(View.GONE);
		refresh_list();
	}

	/**
	 * Builds a new adapter on each call with the current id and name strings, so later changes to
	 * them show only after the next call.
	 */
	private void setAdapter(){
		list.setAdapter(new SDocumentsListAdapter(SActivityDocuments.this, a_documents, tid, batch_code, sid, profile_photo_filename, display_name, sub_title));
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Classifies the display shape, but every branch requests portrait. For example, a
		// 1920x1080 display counts as landscape and still gets SCREEN_ORIENTATION_PORTRAIT.
		Display getOrient = getWindowManager().getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		if(getOrient.getWidth()==getOrient.getHeight()){
		    orientation = Configuration.ORIENTATION_SQUARE;
		} else{
		    if(getOrient.getWidth() < getOrient.getHeight()){
			orientation = Configuration.ORIENTATION_PORTRAIT;
		    }else{
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		    }
		}
		switch(orientation){
			case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
			case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
			case Configuration.ORIENTATION_SQUARE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
			case Configuration.ORIENTATION_UNDEFINED:
			default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}

		// Must run before init, because init looks up views by id in this layout.
		setContentView(R.layout.slayout_documents);
		init();
	}

	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop(){
    	super.onStop();
	}

	private void init(){

		// dba is opened first because the language lookup and every later query use it.
		mf = new MyFunctions(this);
        dba = new SDBAdapter(SActivityDocuments.this);
        dba.open();

		// Same lookup as onResume, run here so the strings read later in init use the stored
		// language.
		int intLang = 0;
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while ( cl.isAfterLast() == false ){
			intLang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}

	    switch (intLang) {
		    case 0:{
		    	Locale.setDefault(Locale.ENGLISH);
				Configuration configs = new Configuration();
				configs.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configs,
				getBaseContext().getResources().getDisplayMetrics());
				break;
		    }
		    case 1:{
		    	Locale.setDefault(Locale.FRENCH);
				Configuration configs = new Configuration();
				configs.locale = Locale.FRENCH;
				getBaseContext().getResources().updateConfiguration(configs,
				getBaseContext().getResources().getDisplayMetrics());
				break;
		    }
	    	default:{
		    	Locale.setDefault(Locale.ENGLISH);
				Configuration configs = new Configuration();
				configs.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configs,
				getBaseContext().getResources().getDisplayMetrics());
		    	break;
	    	}
		}

		// Hides the default icon and title, because a custom view replaces them further down.
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));

        // Image threads run below normal priority. LIFO order loads the newest request first, and
        // disk cache files get MD5-based names.
        config = new ImageLoaderConfiguration.Builder(this)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .denyCacheImageMultipleSizesInMemory()
            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        // Both caches are emptied, so the profile photo is read again from its file each time the
        // activity is created.
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
        animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
        // The profile icon stands in while loading, for an empty URI and on failure. RGB_565 uses
        // 2 bytes per pixel, and corners are rounded by 5 pixels.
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

        // Indeterminate and not cancelable, so while shown it cannot be dismissed by the user.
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

        a_documents = new ArrayList<SDocumentsRecords>(); 

		// The launching intent must carry extras, or getExtras returns null and these calls throw;
		// a missing key gives a null string.
		tid = getIntent().getExtras().getString("tid");
		batch_code = getIntent().getExtras().getString("batch_code");
		sid = getIntent().getExtras().getString("sid");
		display_name = getIntent().getExtras().getString("display_name");
		sub_title = getIntent().getExtras().getString("sub_title");

		// Only the first row is read
		c = dba.selectByID1(1);
		c.moveToFirst();
		if ( c.isAfterLast() == false ){
			// Replaces the sid taken from the intent whenever this table has a row.
			sid = c.getString(c.getColumnIndex("sid"));
			c.moveToNext();
		}

		// If no row matches tid, profile_photo_filename keeps its empty default.
		c = dba.selectByTID2(tid);
		c.moveToFirst();
		if ( c.isAfterLast() == false ){
			profile_photo_filename = c.getString(c.getColumnIndex("profile_photo_filename"));
			c.moveToNext();
		}

		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);

		View mCustomView = LayoutInflater.from(this).inflate(R.layout.slayout_custom_action_bar, null);
		TextView mTitle = (TextView) mCustomView.findViewById(R.id.tTitle);
		mTitle.setText(display_name);

		TextView mSubTitle = (TextView) mCustomView.findViewById(R.id.tSubTitle);
		mSubTitle.setText(sub_title);

		ImageView mImage = (ImageView) mCustomView.findViewById(R.id.tImg);

		// The filename is appended straight after PROFILE_IMAGES_PATH with no separator added, so
		// the constant must end with one.
		imageUrls = new String[1];
		imageUrls[0] = "file:///" + Constants.PROFILE_IMAGES_PATH
		+ profile_photo_filename;

		imageLoader.displayImage(imageUrls[0], mImage, options, animateFirstListener);

		TableRow trBack = (TableRow) mCustomView.findViewById(R.id.trBack);
		// Tapping the back row closes the activity; home-as-up is turned off, so this row is the
		// on-screen way back.
		trBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
			});

		// The custom view appears only once custom display is enabled on the next line.
		bar.setCustomView(mCustomView);
		bar.setDisplayShowCustomEnabled(true);

		// Triggers the first query and fills the list.
		showList();
	}

	private void refresh_list(){
		// Clears first so that running again does not append a second copy of every row.
		clearAll();
	        
        // Rows for this batch; a count of 0 goes to showEmpty, which clears again and swaps in the
        // message panel.
        Cursor cs = dba.selectByBATCHCODEDOCS4(batch_code);
		if (cs.getCount() == 0) {
			showEmpty();
		} else {
			cs.moveToFirst();
			// s1 to s8 hold mid, type, body, feedback_reply, filename, filepath, topic_id and
			// created_at, in that order.
			String s1, s2, s3, s4, s5, s6, s7, s8;
			while (cs.isAfterLast() == false) {
				s1 = cs.getString(cs.getColumnIndex("mid"));
				s2 = cs.getString(cs.getColumnIndex("type"));
				s3 = cs.getString(cs.getColumnIndex("body"));
				s4 = cs.getString(cs.getColumnIndex("feedback_reply"));
				s5 = cs.getString(cs.getColumnIndex("filename"));
				s6 = cs.getString(cs.getColumnIndex("filepath"));
				s7 = cs.getString(cs.getColumnIndex("topic_id"));
				s8 = cs.getString(cs.getColumnIndex("created_at"));
				a_mid.add(s1);
			    a_type.add(s2);
			    a_body.add(s3);
			    a_feedback_reply.add(s4);
			    a_filename.add(s5);
			    a_filepath.add(s6);
				a_topic_id.add(s7);
				a_timestamp.add(s8);

				// The text, image and file types carry no topic, so they add empty placeholders to
				// keep the topic lists in step with a_mid. A type outside these four adds them too.
				if(s2.equals("text")){
				    a_topic_title.add("");
				    a_topic_body.add("");
			        }else if(s2.equals("image")){
				    a_topic_title.add("");
				    a_topic_body.add("");
			        }else if(s2.equals("file")){
				    a_topic_title.add("");
				    a_topic_body.add("");
			        }else if(s2.equals("schedule")){
				    // Looks up the schedule's topic by its topic_id; c8 is closed after each row,
				    // so one cursor is open per schedule row at a time.
				    Cursor c8 = dba.selectByTOPICID5(s7);
				    c8.moveToFirst();
				    String s9 = "", s10 = "";
				    if (c8.isAfterLast() == false) {
						s9 = c8.getString(c8.getColumnIndex("topic_title"));
						s10 = c8.getString(c8.getColumnIndex("topic_body"));
						c8.moveToNext();
					}
				    a_topic_title.add(s9);
				    a_topic_body.add(s10);
					c8.close();
				}else{
				    a_topic_title.add("");
				    a_topic_body.add("");
				}


				cs.moveToNext();
			}
		    
			// Every parallel list is read at index i for each mid, so each document row must add
			// exactly one entry to a_topic_title and a_topic_body. A schedule row adds its first
			// matching topic row, or empty values when none matches.
			for(int i = 0; i < a_mid.size(); i++){
				// Records follow cursor order; for example, 3 rows give 3 entries in every list
				// and records built from indices 0, 1 and 2.
				a_documents.add(new SDocumentsRecords(a_mid.get(i), a_type.get(i), a_body.get(i), a_feedback_reply.get(i), a_filename.get(i), a_filepath.get(i), a_topic_id.get(i), a_topic_title.get(i), a_topic_body.get(i), a_timestamp.get(i)));
			}

			// Runs only after every record is added, so the new adapter sees the full list.
			setAdapter();
		}
	}

	/**
	 * Empties every parallel list together with a_documents; a_schedule_data is only ever cleared
	 * here, never filled.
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
		a_documents.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes the activity; any other item goes to the default handling.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}



}
