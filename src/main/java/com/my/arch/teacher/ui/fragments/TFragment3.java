/*
 * Drives a form where a teacher composes a schedule message: a topic, additional information, up
 * to ten rows of date, time and description, one or more batches, and an optional future send
 * time. init wires the views once the activity exists, loads the teacher profile and batch list
 * from the local TDBAdapter database, and applies the stored language; onClick then routes every
 * registered button, checkbox and label tap through one switch. The shared field which records the
 * row (0 to 9, or -1 for additional information) whose picker or text dialog is open, so the date,
 * time and description callbacks know which button to update. Pressing send validates the visible
 * rows into the sc_ lists, and AsyncHttpPost posts them with the chosen batch codes, then
 * broadcasts a refresh and resets the form on success.
 */
package com.my.arch.teacher.ui.fragments;

import com.my.arch.other.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.MyFunctions;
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
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Registers itself as the click listener for the form controls, so every tap arrives in the single
 * onClick switch below and is told apart by view id.
 */
public class TFragment3 extends Fragment implements View.OnClickListener{

	Activity activity;
	MyFunctions mf;
	TDBAdapter dba;
	/**
	 * Created in init and shown by AsyncHttpPost while the request runs; it cannot be cancelled,
	 * so the form stays blocked until onPostExecute dismisses it.
	 */
	ProgressDialog pd;
	/**
	 * Row buttons follow the pattern btnRC, where R is the row from 1 to 10 and C is 1 for the
	 * date picker, 2 for the time picker, 3 for the description dialog and 4 for removing the row.
	 * The button texts double as form state: the placeholders "DD-MM-YYYY", "HH:MM AM" and "DESC"
	 * mean a field is still empty.
	 */
	Button btnSet,btnCancel,btn11,btn12,btn13,btn21,btn22,btn23,btn31,
			btn32,btn33,btn41,btn42,btn43,btn51,btn52,btn53,btn61,
			btn62,btn63,btn71,btn72,btn73,btn81,btn82,btn83,btn91,
			btn92,btn93,btn101,btn102,btn103,btn14,btn24,btn34,btn44,
			btn54,btn64,btn74,btn84,btn94,btn104,btnAdd,btnDialog,
			btnAdditional,btnSend,btnBatch;
	/**
	 * Row visibility is part of the form state: send only reads visible rows, btnAdd reveals the
	 * first hidden one, and each remove button hides its own row.
	 */
	TableRow tr1,tr2,tr3,tr4,tr5,tr6,tr7,tr8,tr9,tr10;
	/**
	 * Shows the chosen future send time; it is only visible while the checkbox cb is checked, and
	 * tapping it reopens the date and time dialog.
	 */
	TextView tvDateTime;
	EditText etTopic,etDialog;
	CheckBox cb;
	AlertDialog.Builder builder3;
	Context context;
	/**
	 * Holds the subscriber alert built in onPostExecute; the batch dialog in onClick uses a local
	 * variable of the same name instead.
	 */
	AlertDialog dialog=null;
	DatePicker dp;
	TimePicker tp;
	/**
	 * dialog3 is the reusable text-entry dialog for descriptions and additional information;
	 * futureMessageDialog is the date and time picker for a delayed send. Each is rebuilt on every
	 * open.
	 */
	Dialog dialog3,futureMessageDialog;
	/**
	 * Index of the row a picker or text dialog was opened for, 0 for row 1 through 9 for row 10,
	 * or -1 for the additional information button. It is set just before a dialog is shown and
	 * read when that dialog reports back, so opening two dialogs at once would route both results
	 * to the later row.
	 */
	int which=0;
	/**
	 * Parallel lists filled by refreshUBCs from one batch row each; position i in every list, and
	 * in ubc_codes, describes the same batch, which the batch dialog relies on when it maps a
	 * checked index back to a code, title and subscriber count.
	 */
	ArrayList<String> a_bid=new ArrayList<String>();
	ArrayList<String> a_tid=new ArrayList<String>();
	ArrayList<String> a_scode=new ArrayList<String>();
	ArrayList<String> a_pwd=new ArrayList<String>();
	ArrayList<String> a_title=new ArrayList<String>();
	ArrayList<String> a_refer=new ArrayList<String>();
	ArrayList<String> a_verf=new ArrayList<String>();
	ArrayList<String> a_created=new ArrayList<String>();
	ArrayList<String> a_changed=new ArrayList<String>();
	ArrayList<String> a_nos=new ArrayList<String>();
	ArrayList<String> a_status=new ArrayList<String>();
	/**
	 * Display labels for the batch dialog, one "title (code)" entry per batch, kept aligned with
	 * the a_ lists.
	 */
	List<CharSequence> ubc_codes=new ArrayList<CharSequence>();
	/**
	 * Batches ticked in the batch dialog: mSelectedItems holds codes, mTitle titles and mNo
	 * subscriber counts, all three kept at the same index so a removal by index keeps them
	 * aligned.
	 */
	ArrayList<CharSequence> mSelectedItems = new ArrayList<CharSequence>();
	ArrayList<CharSequence> mTitle = new ArrayList<CharSequence>();
	ArrayList<CharSequence> mNo = new ArrayList<CharSequence>();
	/**
	 * Image loader options and configuration built in init; this file only builds them and
	 * configures the loader.
	 */
	DisplayImageOptions options;
	ImageLoaderConfiguration config;
	ImageLoader imageLoader;
	String[] imageUrls;
	ImageLoadingListener animateFirstListener;
	/**
	 * Teacher profile values loaded in init, plus the message state: timestamp is the creation
	 * time and stimestamp the scheduled send time, both set before the request is built.
	 */
	String api_key="",display_name="",profile_photo_filename="",profile_photo_filepath="",tid="",
			push_id="",unique_id="",timestamp="",stimestamp="",timezone="",title="",additional_info="";
	/**
	 * Comma-separated codes (bs1) and titles (bs2) of selected batches that have no subscribers,
	 * filled by sendMessage and used by the invite prompt after a successful send.
	 */
	String bs1="",bs2="";
	/**
	 * True when at least one selected batch has zero subscribers, which makes onPostExecute show
	 * the invite prompt.
	 */
	boolean showd=false;

	/**
	 * Only inflates the layout without attaching it to the container; the views are looked up and
	 * wired later in init, once the activity exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.tlayout_schedules, container, false);
		return rootView;
	}
	
	/**
	 * Re-applies the stored language each time the fragment comes to the foreground. It depends on
	 * dba, which init opens from onActivityCreated, an earlier lifecycle step.
	 */
	@Override
	public void onResume() {
		super.onResume();
        int lang=0;
        // Reads the settings row with id 1; if the cursor has several rows, the last one wins, and
        // with no rows lang stays 0 and English is used.
        Cursor cl=dba.selectByID101(1);
        cl.moveToFirst();
        while(!cl.isAfterLast())
        {
        	// The column holds the language as text, so a value that is not a number makes
        	// parseInt throw here.
        	lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
        	cl.moveToNext();
        }
        cl.close();
        // 0 selects English, 1 French, and any other value falls back to English; the default
        // Locale and the base context resources are both updated so strings loaded afterwards use
        // that language.
        switch(lang){
        case 0:
        {
        	Locale.setDefault(Locale.ENGLISH);
            Configuration configs = new Configuration();
            configs.locale = Locale.ENGLISH;
            activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
        }
        break;
        case 1:
        {
        	Locale.setDefault(Locale.FRENCH);
            Configuration configs = new Configuration();
            configs.locale = Locale.FRENCH;
            activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
        }
        break;
        default:
        {
        	Locale.setDefault(Locale.ENGLISH);
            Configuration configs = new Configuration();
            configs.locale = Locale.ENGLISH;
            activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
        }
        break;
        }
	}

	//This event is triggered soon after onCreateView().
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		//Every fragment has access to it's activity
		activity=getActivity();
		// init runs here rather than in onCreateView because it needs getActivity and finds the
		// form views through the activity, which holds the fragment layout by this point.
		init();
	}
	
	/**
	 * Sets up everything the form needs in a fixed order: context and helpers, the database, the
	 * language, the image loader, the progress dialog, the views and their listeners, then the
	 * profile and batch data. Later handlers assume all of these fields are set.
	 */
	private void init() {
		context=getActivity();
		activity=getActivity();
    	mf=new MyFunctions(activity);
    	dba=new TDBAdapter(activity);
	    // The adapter must be opened before any select call below, and the other methods reuse
	    // this open connection.
	    dba.open();
        int lang=0;
        // Same language lookup as onResume, done here as well so the progress message and other
        // strings loaded next already use the stored language.
        Cursor cl=dba.selectByID101(1);
        cl.moveToFirst();
        while(!cl.isAfterLast())
        {
        	lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
        	cl.moveToNext();
        }
        switch(lang){
        case 0:
        {
        	Locale.setDefault(Locale.ENGLISH);
            Configuration configs = new Configuration();
            configs.locale = Locale.ENGLISH;
            activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
        }
        break;
        case 1:
        {
        	Locale.setDefault(Locale.FRENCH);
            Configuration configs = new Configuration();
            configs.locale = Locale.FRENCH;
            activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
        }
        break;
        default:
        {
        	Locale.setDefault(Locale.ENGLISH);
            Configuration configs = new Configuration();
            configs.locale = Locale.ENGLISH;
            activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
        }
        break;
        }
    	animateFirstListener=new MyFunctions.AnimateFirstDisplayListener();
    	// Configures the shared ImageLoader with a lowered thread priority, one cached size per
    	// image in memory, MD5-based disk file names, and last-in-first-out task order.
    	config=new ImageLoaderConfiguration.Builder(activity)
    	  .threadPriority(Thread.NORM_PRIORITY - 2)
    	  .denyCacheImageMultipleSizesInMemory()
    	  .diskCacheFileNameGenerator(new Md5FileNameGenerator())
    	  .tasksProcessingOrder(QueueProcessingType.LIFO)
    	  .build();
    	// ImageLoader is a process-wide singleton; it is initialised with the configuration above
    	// and both caches are emptied each time init runs.
    	imageLoader=ImageLoader.getInstance();
		imageLoader.init(config);
    	imageLoader.clearDiskCache();
    	imageLoader.clearMemoryCache();
    	animateFirstListener=new MyFunctions.AnimateFirstDisplayListener();
    	// Display options for profile images: the profile icon is shown while loading, for an
    	// empty URI and on failure, images are scaled exactly, decoded as RGB_565, cached in
    	// memory and on disk, and drawn with rounded corners of radius 10.
    	options= new DisplayImageOptions.Builder()
		  .showImageOnLoading(R.drawable.sicon_profile) // resource or drawable
		  .showImageForEmptyUri(R.drawable.sicon_profile) // resource or drawable
		  .showImageOnFail(R.drawable.sicon_profile) // resource or drawable
		  .resetViewBeforeLoading(true)
		  .imageScaleType(ImageScaleType.EXACTLY)
          .bitmapConfig(Bitmap.Config.RGB_565)
		  .cacheInMemory(true)
		  .cacheOnDisk(true)
		  .considerExifParams(true)
		  .displayer(new RoundedBitmapDisplayer(10))
		  .build();
    	// Built once and reused for every send; it has no progress value and cannot be dismissed
    	// by the user.
    	pd=new ProgressDialog(activity);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
    	// The scheduled time label starts hidden and only appears when cb is checked.
    	tvDateTime=(TextView)activity.findViewById(R.id.tvDateTime3);
    	tvDateTime.setOnClickListener(this);
    	tvDateTime.setVisibility(View.GONE);
    	etTopic=(EditText)activity.findViewById(R.id.etTopic3);
    	cb=(CheckBox)activity.findViewById(R.id.cb3);
    	cb.setOnClickListener(this);
    	btnAdditional=(Button)activity.findViewById(R.id.btnAdditional3);
    	btnAdditional.setOnClickListener(this);
    	btnBatch=(Button)activity.findViewById(R.id.btnBatch3);
    	btnBatch.setOnClickListener(this);
    	btnSend=(Button)activity.findViewById(R.id.btnSend3);
    	btnSend.setOnClickListener(this);
    	btnAdd=(Button)activity.findViewById(R.id.btnAdd);
    	btnAdd.setOnClickListener(this);
    	// All ten rows are hidden first and rows 1 to 3 are then shown, which gives the same
    	// starting layout that reset restores after a successful send.
    	tr1=(TableRow)activity.findViewById(R.id.tr1);
    	tr1.setVisibility(View.GONE);
    	tr2=(TableRow)activity.findViewById(R.id.tr2);
    	tr2.setVisibility(View.GONE);
    	tr3=(TableRow)activity.findViewById(R.id.tr3);
    	tr3.setVisibility(View.GONE);
    	tr4=(TableRow)activity.findViewById(R.id.tr4);
    	tr4.setVisibility(View.GONE);
    	tr5=(TableRow)activity.findViewById(R.id.tr5);
    	tr5.setVisibility(View.GONE);
    	tr6=(TableRow)activity.findViewById(R.id.tr6);
    	tr6.setVisibility(View.GONE);
    	tr7=(TableRow)activity.findViewById(R.id.tr7);
    	tr7.setVisibility(View.GONE);
    	tr8=(TableRow)activity.findViewById(R.id.tr8);
    	tr8.setVisibility(View.GONE);
    	tr9=(TableRow)activity.findViewById(R.id.tr9);
    	tr9.setVisibility(View.GONE);
    	tr10=(TableRow)activity.findViewById(R.id.tr10);
    	tr10.setVisibility(View.GONE);
		//showing the first three rows
    	tr1.setVisibility(View.VISIBLE);
    	tr2.setVisibility(View.VISIBLE);
    	tr3.setVisibility(View.VISIBLE);
    	//assigning buttons to all elements
    	btn11=(Button)activity.findViewById(R.id.btn11);
    	btn11.setOnClickListener(this);
    	btn12=(Button)activity.findViewById(R.id.btn12);
    	btn12.setOnClickListener(this);
    	btn13=(Button)activity.findViewById(R.id.btn13);
    	btn13.setOnClickListener(this);
    	btn14=(Button)activity.findViewById(R.id.btn14);
    	btn14.setOnClickListener(this);
    	btn21=(Button)activity.findViewById(R.id.btn21);
    	btn21.setOnClickListener(this);
    	btn22=(Button)activity.findViewById(R.id.btn22);
    	btn22.setOnClickListener(this);
    	btn23=(Button)activity.findViewById(R.id.btn23);
    	btn23.setOnClickListener(this);
    	btn24=(Button)activity.findViewById(R.id.btn24);
    	btn24.setOnClickListener(this);
    	btn31=(Button)activity.findViewById(R.id.btn31);
    	btn31.setOnClickListener(this);
    	btn32=(Button)activity.findViewById(R.id.btn32);
    	btn32.setOnClickListener(this);
    	btn33=(Button)activity.findViewById(R.id.btn33);
    	btn33.setOnClickListener(this);
    	btn34=(Button)activity.findViewById(R.id.btn34);
    	btn34.setOnClickListener(this);
    	btn41=(Button)activity.findViewById(R.id.btn41);
    	btn41.setOnClickListener(this);
    	btn42=(Button)activity.findViewById(R.id.btn42);
    	btn42.setOnClickListener(this);
    	btn43=(Button)activity.findViewById(R.id.btn43);
    	btn43.setOnClickListener(this);
    	btn44=(Button)activity.findViewById(R.id.btn44);
    	btn44.setOnClickListener(this);
    	btn51=(Button)activity.findViewById(R.id.btn51);
    	btn51.setOnClickListener(this);
    	btn52=(Button)activity.findViewById(R.id.btn52);
    	btn52.setOnClickListener(this);
    	btn53=(Button)activity.findViewById(R.id.btn53);
    	btn53.setOnClickListener(this);
    	btn54=(Button)activity.findViewById(R.id.btn54);
    	btn54.setOnClickListener(this);
    	btn61=(Button)activity.findViewById(R.id.btn61);
    	btn61.setOnClickListener(this);
    	btn62=(Button)activity.findViewById(R.id.btn62);
    	btn62.setOnClickListener(this);
    	btn63=(Button)activity.findViewById(R.id.btn63);
    	btn63.setOnClickListener(this);
    	btn64=(Button)activity.findViewById(R.id.btn64);
    	btn64.setOnClickListener(this);
    	btn71=(Button)activity.findViewById(R.id.btn71);
    	btn71.setOnClickListener(this);
    	btn72=(Button)activity.findViewById(R.id.btn72);
    	btn72.setOnClickListener(this);
    	btn73=(Button)activity.findViewById(R.id.btn73);
    	btn73.setOnClickListener(this);
    	btn74=(Button)activity.findViewById(R.id.btn74);
    	btn74.setOnClickListener(this);
    	btn81=(Button)activity.findViewById(R.id.btn81);
    	btn81.setOnClickListener(this);
    	btn82=(Button)activity.findViewById(R.id.btn82);
    	btn82.setOnClickListener(this);
    	btn83=(Button)activity.findViewById(R.id.btn83);
    	btn83.setOnClickListener(this);
    	btn84=(Button)activity.findViewById(R.id.btn84);
    	btn84.setOnClickListener(this);
    	btn91=(Button)activity.findViewById(R.id.btn91);
    	btn91.setOnClickListener(this);
    	btn92=(Button)activity.findViewById(R.id.btn92);
    	btn92.setOnClickListener(this);
    	btn93=(Button)activity.findViewById(R.id.btn93);
    	btn93.setOnClickListener(this);
    	btn94=(Button)activity.findViewById(R.id.btn94);
    	btn94.setOnClickListener(this);
    	btn101=(Button)activity.findViewById(R.id.btn101);
    	btn101.setOnClickListener(this);
    	btn102=(Button)activity.findViewById(R.id.btn102);
    	btn102.setOnClickListener(this);
    	btn103=(Button)activity.findViewById(R.id.btn103);
    	btn103.setOnClickListener(this);
    	btn104=(Button)activity.findViewById(R.id.btn104);
    	btn104.setOnClickListener(this);
    	// The API key comes from the default shared preferences and is empty when not stored; it
    	// is sent with every request.
    	SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(activity);
    	api_key=pref.getString("api_key", "");
    	// Loads the teacher profile from row 1; if several rows come back, the values of the last
    	// one are kept.
    	Cursor c=dba.selectByID1(1);
    	c.moveToFirst();
    	while(!c.isAfterLast())
    	{
    		display_name=c.getString(c.getColumnIndex("display_name"));
    		tid=c.getString(c.getColumnIndex("tid"));
    		profile_photo_filename=c.getString(c.getColumnIndex("profile_photo_filename"));
    		profile_photo_filepath=c.getString(c.getColumnIndex("profile_photo_filepath"));
    		timezone=c.getString(c.getColumnIndex("timezone"));
    		c.moveToNext();
    	}

		// Fills the batch lists now so they are ready before the batch dialog is first opened.
		refreshUBCs();
    }
    
    /**
     * Rebuilds the batch lists from the local table: clearAll empties them first, so calling this
     * again never duplicates entries, and every row adds one value to each parallel list in the
     * same order.
     */
    public void refreshUBCs() {
		clearAll();
		Cursor c=dba.selectAll3();
    	c.moveToFirst();
    	while(!c.isAfterLast())
    	{
    		String bid=c.getString(c.getColumnIndex("bid"));
    		String tid=c.getString(c.getColumnIndex("tid"));
    		String scode=c.getString(c.getColumnIndex("batch_code"));
    		String pwd=c.getString(c.getColumnIndex("password"));
    		String title=c.getString(c.getColumnIndex("title"));
    		String refer=c.getString(c.getColumnIndex("reference"));
    		String verf=c.getString(c.getColumnIndex("verification"));
    		String created_at=c.getString(c.getColumnIndex("created_at"));
    		String changed_at=c.getString(c.getColumnIndex("changed_at"));
    		String nos=c.getString(c.getColumnIndex("no_of_subscribers"));
    		String status=c.getString(c.getColumnIndex("status"));
    		a_bid.add(bid);
    		a_tid.add(tid);
    		a_scode.add(scode);
    		a_pwd.add(pwd);
    		a_title.add(title);
    		a_refer.add(refer);
    		a_verf.add(verf);
    		a_created.add(created_at);
    		a_changed.add(changed_at);
    		a_nos.add(nos);
    		a_status.add(status);
    		// The dialog label joins title and code, for example title "Math" with code "M1" gives
    		// "Math (M1)".
    		ubc_codes.add(title+" ("+scode+")");    		    		
    		c.moveToNext();
    	}		
	}

	/**
	 * Empties ubc_codes and all a_ lists together so they stay the same length; the selection
	 * lists are cleared separately by the batch button.
	 */
	private void clearAll(){
    	ubc_codes.clear();
    	a_bid.clear();
    	a_tid.clear();
    	a_scode.clear();
    	a_pwd.clear();
    	a_title.clear();
    	a_refer.clear();
    	a_verf.clear();
    	a_created.clear();
    	a_changed.clear();
    	a_nos.clear();
    	a_status.clear();
    }
    
	/**
	 * One handler for every control registered with this fragment, including the shared OK button
	 * of the text dialog. Most cases only set which and open a dialog; the results come back
	 * through this method or the picker callbacks.
	 */
	@Override
	public void onClick(View v) 
	{
		switch(v.getId()){
		// Date for row 3; which=2 tells onDateSet to write into btn31.
		case R.id.btn31:
			which=2;
			showDatePickerDialog(v);
			break;
		case R.id.btn21:
			which=1;
			showDatePickerDialog(v);
			break;
		// OK button of the text dialog; which decides whether the text goes to the additional
		// information button (-1) or to the description button of row which+1.
		case R.id.btnDialog2:
			try{
				String details = "";
				switch (which){
				case -1:
					details=etDialog.getText().toString();
					// An empty entry restores the placeholder label, which send later treats as no
					// additional information.
					if(details.length()==0)
						btnAdditional.setText(R.string.str_schedule_additional_information);
					else
						btnAdditional.setText(details);
					mf.showToast(details);
					break;
				case 0:
					details=etDialog.getText().toString();
					// Empty text restores the "DESC" placeholder so the row counts as incomplete;
					// any other text is shown as it is, whatever its length.
					if(details.length()==0)
						btn13.setText("DESC");
					else if(details.length()>10)
						btn13.setText(details);
					else
						btn13.setText(details);
					mf.showToast(details);
					break;
				case 1:
					details=etDialog.getText().toString();
					if(details.length()==0)
						btn23.setText("DESC");
					else if(details.length()>10)
						btn23.setText(details);
					else
						btn23.setText(details);
					mf.showToast(details);
					break;
				case 2:
					details=etDialog.getText().toString();
					if(details.length()==0)
						btn33.setText("DESC");
					else if(details.length()>10)
						btn33.setText(details);
					else
						btn33.setText(details);
					mf.showToast(details);
					break;				
				case 3:
					details=etDialog.getText().toString();
					if(details.length()==0)
						btn43.setText("DESC");
					else if(details.length()>10)
						btn43.setText(details);
					else
						btn43.setText(details);
					mf.showToast(details);
					break;
				case 4:
					details=etDialog.getText().toString();
					if(details.length()==0)
						btn53.setText("DESC");
					else if(details.length()>10)
						btn53.setText(details);
					else
						btn53.setText(details);
					mf.showToast(details);
					break;
				case 5:
					details=etDialog.getText().toString();
					if(details.length()==0)
						btn63.setText("DESC");
					else if(details.length()>10)
						btn63.setText(details);
					else
						btn63.setText(details);
					mf.showToast(details);
					break;
				case 6:
					details=etDialog.getText().toString();
					if(details.length()==0)
						btn73.setText("DESC");
					else if(details.length()>10)
						btn73.setText(details);
					else
						btn73.setText(details);
					mf.showToast(details);
					break;
				case 7:
					details=etDialog.getText().toString();
					if(details.length()==0)
						btn83.setText("DESC");
					else if(details.length()>10)
						btn83.setText(details);
					else
						btn83.setText(details);
					mf.showToast(details);
					break;
				case 8:
					details=etDialog.getText().toString();
					if(details.length()==0)
						btn93.setText("DESC");
					else if(details.length()>10)
						btn93.setText(details);
					else
						btn93.setText(details);
					mf.showToast(details);
					break;
				case 9:
					details=etDialog.getText().toString();
					if(details.length()==0)
						btn103.setText("DESC");
					else if(details.length()>10)
						btn103.setText(details);
					else
						btn103.setText(details);
					mf.showToast(details);
					break;
				}
			}catch(Exception e){
				mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_exception));
			}
			dialog3.dismiss();
			break;
		// Opens the text dialog for additional information with which=-1, so its OK button updates
		// btnAdditional.
		case R.id.btnAdditional3:
			try{
			which=-1;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_additional_information);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			// Prefills the field with the current text unless the button still shows its
			// placeholder, so editing starts from the earlier entry.
			if(!btnAdditional.getText().toString().equals(getResources().getString(R.string.str_schedule_additional_information)))
				etDialog.setText(btnAdditional.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			}catch(Exception e){
				mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_exception));
			}
			break;
		case R.id.btnAdd:
			// Reveals the first hidden row, checking rows 1 to 10 in order; a row removed from the
			// middle is filled again before later ones, and when all ten are shown the tap does
			// nothing.
			if(tr1.getVisibility()==View.GONE)
				tr1.setVisibility(View.VISIBLE);
			else if(tr2.getVisibility()==View.GONE)
				tr2.setVisibility(View.VISIBLE);
			else if(tr3.getVisibility()==View.GONE)
				tr3.setVisibility(View.VISIBLE);
			else if(tr4.getVisibility()==View.GONE)
				tr4.setVisibility(View.VISIBLE);
			else if(tr5.getVisibility()==View.GONE)
				tr5.setVisibility(View.VISIBLE);
			else if(tr6.getVisibility()==View.GONE)
				tr6.setVisibility(View.VISIBLE);
			else if(tr7.getVisibility()==View.GONE)
				tr7.setVisibility(View.VISIBLE);
			else if(tr8.getVisibility()==View.GONE)
				tr8.setVisibility(View.VISIBLE);
			else if(tr9.getVisibility()==View.GONE)
				tr9.setVisibility(View.VISIBLE);
			else if(tr10.getVisibility()==View.GONE)
				tr10.setVisibility(View.VISIBLE);
			break;
		// Removes row 1: hiding it keeps send from reading it, and resetting its three buttons to
		// placeholders means it comes back empty when btnAdd reveals it again.
		case R.id.btn14:
			tr1.setVisibility(View.GONE);
			btn11.setText("DD-MM-YYYY");
			btn12.setText("HH:MM AM");
			btn13.setText("DESC");
			break;
		case R.id.btn11:
			which=0;
			showDatePickerDialog(v);
			break;
		case R.id.btn12:
			which=0;
			showTimePickerDialog(v);
			break;
		// Opens the text dialog for row 1; its OK button comes back to this method as btnDialog2
		// and, with which=0, writes into btn13.
		case R.id.btn13:
			which=0;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_description);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			if(!btn13.getText().toString().equals("DESC"))
				etDialog.setText(btn13.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			break;
		case R.id.btn24:
			tr2.setVisibility(View.GONE);
			btn21.setText("DD-MM-YYYY");
			btn22.setText("HH:MM AM");
			btn23.setText("DESC");
			break;
		case R.id.btn22:
			which=1;
			showTimePickerDialog(v);
			break;
		case R.id.btn23:
			which=1;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_description);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			if(!btn23.getText().toString().equals("DESC"))
				etDialog.setText(btn23.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			break;
		case R.id.btn34:
			tr3.setVisibility(View.GONE);
			btn31.setText("DD-MM-YYYY");
			btn32.setText("HH:MM AM");
			btn33.setText("DESC");
			break;
		case R.id.btn32:
			which=2;
			showTimePickerDialog(v);
			break;
		case R.id.btn33:
			which=2;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_description);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			if(!btn33.getText().toString().equals("DESC"))
				etDialog.setText(btn33.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			break;
		case R.id.btn44:
			tr4.setVisibility(View.GONE);
			btn41.setText("DD-MM-YYYY");
			btn42.setText("HH:MM AM");
			btn43.setText("DESC");
			break;
		case R.id.btn41:
			which=3;
			showDatePickerDialog(v);
			break;
		case R.id.btn42:
			which=3;
			showTimePickerDialog(v);
			break;
		case R.id.btn43:
			which=3;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_description);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			if(!btn43.getText().toString().equals("DESC"))
				etDialog.setText(btn43.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			break;				
		case R.id.btn54:
			tr5.setVisibility(View.GONE);
			btn51.setText("DD-MM-YYYY");
			btn52.setText("HH:MM AM");
			btn53.setText("DESC");
			break;
		case R.id.btn51:
			which=4;
			showDatePickerDialog(v);
			break;
		case R.id.btn52:
			which=4;
			showTimePickerDialog(v);
			break;
		case R.id.btn53:
			which=4;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_description);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			if(!btn53.getText().toString().equals("DESC"))
				etDialog.setText(btn53.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			break;				
		case R.id.btn64:
			tr6.setVisibility(View.GONE);
			btn61.setText("DD-MM-YYYY");
			btn62.setText("HH:MM AM");
			btn63.setText("DESC");
			break;
		case R.id.btn61:
			which=5;
			showDatePickerDialog(v);
			break;
		case R.id.btn62:
			which=5;
			showTimePickerDialog(v);
			break;
		case R.id.btn63:
			which=5;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_description);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			if(!btn63.getText().toString().equals("DESC"))
				etDialog.setText(btn63.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			break;				
		case R.id.btn74:
			tr7.setVisibility(View.GONE);
			btn71.setText("DD-MM-YYYY");
			btn72.setText("HH:MM AM");
			btn73.setText("DESC");
			break;
		case R.id.btn71:
			which=6;
			showDatePickerDialog(v);
			break;
		case R.id.btn72:
			which=6;
			showTimePickerDialog(v);
			break;
		case R.id.btn73:
			which=6;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_description);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			if(!btn73.getText().toString().equals("DESC"))
				etDialog.setText(btn73.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			break;				
		case R.id.btn84:
			tr8.setVisibility(View.GONE);
			btn81.setText("DD-MM-YYYY");
			btn82.setText("HH:MM AM");
			btn83.setText("DESC");
			break;
		case R.id.btn81:
			which=7;
			showDatePickerDialog(v);
			break;
		case R.id.btn82:
			which=7;
			showTimePickerDialog(v);
			break;
		case R.id.btn83:
			which=7;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_description);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			if(!btn83.getText().toString().equals("DESC"))
				etDialog.setText(btn83.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			break;				
		case R.id.btn94:
			tr9.setVisibility(View.GONE);
			btn91.setText("DD-MM-YYYY");
			btn92.setText("HH:MM AM");
			btn93.setText("DESC");
			break;
		case R.id.btn91:
			which=8;
			showDatePickerDialog(v);
			break;
		case R.id.btn92:
			which=8;
			showTimePickerDialog(v);
			break;
		case R.id.btn93:
			which=8;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_description);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			if(!btn93.getText().toString().equals("DESC"))
				etDialog.setText(btn93.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			break;				
		case R.id.btn104:
			tr10.setVisibility(View.GONE);
			btn101.setText("DD-MM-YYYY");
			btn102.setText("HH:MM AM");
			btn103.setText("DESC");
			break;
		case R.id.btn101:
			which=9;
			showDatePickerDialog(v);
			break;
		case R.id.btn102:
			which=9;
			showTimePickerDialog(v);
			break;
		case R.id.btn103:
			which=9;
			dialog3=new Dialog(activity);
			dialog3.setContentView(R.layout.tdialog_about_me);
			dialog3.setTitle(R.string.str_schedule_description);
			etDialog=(EditText)dialog3.findViewById(R.id.etDialog2);
			if(!btn103.getText().toString().equals("DESC"))
				etDialog.setText(btn103.getText().toString());
			btnDialog=(Button)dialog3.findViewById(R.id.btnDialog2);
			btnDialog.setOnClickListener(this);
			dialog3.show();
			break;				
		case R.id.cb3:
			// Checking the box opens the date and time dialog for a new time, so no earlier time
			// or send time is kept. Unchecking only hides the label.
			if(cb.isChecked())
			{
				stimestamp="";
				tvDateTime.setVisibility(View.VISIBLE);
				// The dialog cannot be dismissed by tapping outside, so it closes only through Set
				// with a valid time or through Cancel.
				futureMessageDialog=new Dialog(activity);
				futureMessageDialog.setContentView(R.layout.tdialog_future_message);
				futureMessageDialog.setCancelable(false);
				futureMessageDialog.setTitle(R.string.str_message_datetime_set);
				dp=(DatePicker)futureMessageDialog.findViewById(R.id.datePicker1);
				tp=(TimePicker)futureMessageDialog.findViewById(R.id.timePicker1);
				btnSet=(Button)futureMessageDialog.findViewById(R.id.btnDialog1);
				btnSet.setText(R.string.str_set);
				btnSet.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// DatePicker months start at 0, so one is added before building the
						// timestamp.
						int year=dp.getYear();
						int month=dp.getMonth()+1;
						int date=dp.getDayOfMonth();
						int hour=tp.getCurrentHour();
						int minutes=tp.getCurrentMinute();
						stimestamp=mf.convertToTimestamp(year, month, date, hour, minutes);
						// The current time is cut to its first 17 characters with "00" appended,
						// and findDifference returning -1 against it rejects the chosen time with
						// an alert while the dialog stays open.
						timestamp=mf.getTimestamp().substring(0, 17)+"00";
						int diff=mf.findDifference(timestamp, stimestamp);
						if(diff==-1)
						{
							mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_message_datetime_select_future));
						}
						else
						{
							// Builds a readable label from the scheduled timestamp using the
							// helper parsers, ending with the scheduled-at text, time, month name,
							// day and year.
							String date_only=mf.getDateOnly(stimestamp);
							String month_only=mf.getMonthOnly(stimestamp);
							String month_words=mf.getMonthWords(Integer.parseInt(month_only));
							String year_only=mf.getYearOnly(stimestamp);
							String time=mf.getTime(stimestamp);
							tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at)+" "+time+" on "+month_words+" "+date_only+", "+year_only);
							futureMessageDialog.dismiss();
						}
					}
				});
				btnCancel=(Button)futureMessageDialog.findViewById(R.id.btnDialog2);
				btnCancel.setText(R.string.str_cancel);
				btnCancel.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Cancel only closes the dialog; if no time was set, stimestamp stays
						// empty and send will refuse while the box is checked.
						futureMessageDialog.dismiss();
					}
				});
				futureMessageDialog.show();
			}
			else
				tvDateTime.setVisibility(View.GONE);
			break;
		case R.id.tvDateTime3:
			// Reopens the same date and time dialog as the checkbox, but keeps the current
			// stimestamp until a new valid time is set.
			futureMessageDialog=new Dialog(activity);
			futureMessageDialog.setContentView(R.layout.tdialog_future_message);
			futureMessageDialog.setCancelable(false);
			futureMessageDialog.setTitle(R.string.str_message_datetime_set);
			dp=(DatePicker)futureMessageDialog.findViewById(R.id.datePicker1);
			tp=(TimePicker)futureMessageDialog.findViewById(R.id.timePicker1);
			btnSet=(Button)futureMessageDialog.findViewById(R.id.btnDialog1);
			btnSet.setText(R.string.str_set);
			btnSet.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int year=dp.getYear();
					int month=dp.getMonth()+1;
					int date=dp.getDayOfMonth();
					int hour=tp.getCurrentHour();
					int minutes=tp.getCurrentMinute();
					stimestamp=mf.convertToTimestamp(year, month, date, hour, minutes);
					timestamp=mf.getTimestamp().substring(0, 17)+"00";
					int diff=mf.findDifference(timestamp, stimestamp);
					if(diff==-1)
					{
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_message_datetime_select_future));
					}
					else
					{
						String date_only=mf.getDateOnly(stimestamp);
						String month_only=mf.getMonthOnly(stimestamp);
						String month_words=mf.getMonthWords(Integer.parseInt(month_only));
						String year_only=mf.getYearOnly(stimestamp);
						String time=mf.getTime(stimestamp);
						tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at)+" "+time+" on "+month_words+" "+date_only+", "+year_only);
						futureMessageDialog.dismiss();
					}
				}
			});
			btnCancel=(Button)futureMessageDialog.findViewById(R.id.btnDialog2);
			btnCancel.setText(R.string.str_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					futureMessageDialog.dismiss();
				}
			});
			futureMessageDialog.show();
			break;				
		case R.id.btnBatch3:
			// Each opening starts a fresh selection: the three selection lists are emptied and the
			// batch list is reloaded, so a dialog shown with no items ticked matches the empty
			// lists.
			mSelectedItems.clear();
			mTitle.clear();
			mNo.clear();
			refreshUBCs();
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			builder.setTitle(R.string.str_batch_select);
			// No items are pre-checked, and the listener updates the selection lists on each tap,
			// not on OK; closing the dialog another way keeps the ticks made so far.
			builder.setMultiChoiceItems(ubc_codes.toArray(new CharSequence[ubc_codes.size()]), null,
					new DialogInterface.OnMultiChoiceClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int which,
			                   boolean isChecked) {
			               // Here which is the tapped index in ubc_codes and shadows the field; it
			               // indexes the a_ lists because all of them were filled in the same
			               // order.
			               if (isChecked) {
			                   // If the user checked the item, add it to the selected items
			                   mSelectedItems.add(a_scode.get(which));
			                   mTitle.add(a_title.get(which));
			                   mNo.add(a_nos.get(which));
			               } else if (mSelectedItems.contains(a_scode.get(which))) {
			                   // Else, if the item is already in the array, remove it 
			                   int index=mSelectedItems.indexOf(a_scode.get(which));
			                   mSelectedItems.remove(index);
			                   mTitle.remove(index);
			                   mNo.remove(index);
			               }
			           }
			    });			
			// OK only updates the button label, for example three selected batches show the batch
			// text followed by "(+3)".
			builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	if(mSelectedItems.size()==0)
                	{
                		btnBatch.setText(R.string.str_batch_select);
                	}
                	else
                	{
                		btnBatch.setText(getResources().getString(R.string.str_batch)+"(+"+mSelectedItems.size()+")");
                	}
                }
            });
	        AlertDialog dialog = builder.create();
	        dialog.show();
			break;
		case R.id.btnSend3:
			// Reads the form into title and additional_info, which AsyncHttpPost later sends.
			title=etTopic.getText().toString();
			additional_info=btnAdditional.getText().toString();
			// The button shows its placeholder when no additional information was entered.
			if(additional_info.equals(getResources().getString(R.string.str_schedule_additional_information)))
				additional_info="";
			// Checks run in order and stop at the first failure: topic, additional information,
			// rows, at least one complete row, a batch, and a send time when cb is checked.
			if(title.length()==0)
			{
				etTopic.setError(getResources().getString(R.string.str_schedule_error1));
			}
			else if(additional_info.length()==0)
			{
				mf.showToast(getResources().getString(R.string.str_schedule_error2));
			}
			else
			{
				// The row lists are cleared on each attempt so a rejected attempt leaves nothing
				// behind.
				sc_date.clear();
				sc_time.clear();
				sc_details.clear();
				// flag turns false when any visible row from 4 to 10 is incomplete; row then holds
				// the last such row and serror the first missing field of that row.
				boolean flag=true;
				int row=0;
				if(tr1.getVisibility()==View.VISIBLE)
				{
					if(btn11.getText().toString().equals("DD-MM-YYYY") || btn12.getText().toString().equals("HH:MM AM") || 
							btn13.getText().toString().equals("DESC") || btn13.getText().toString().equals(""))
					{
						// incomplete rows among the first three are skipped
					}
					else
					{
						sc_date.add(btn11.getText().toString());
						sc_time.add(btn12.getText().toString());
						sc_details.add(btn13.getText().toString());
					}
				}
				if(tr2.getVisibility()==View.VISIBLE)
				{
					if(btn21.getText().toString().equals("DD-MM-YYYY") || btn22.getText().toString().equals("HH:MM AM") || 
							btn23.getText().toString().equals("DESC") || btn23.getText().toString().equals(""))
					{
						// incomplete rows among the first three are skipped
					}
					else
					{
						sc_date.add(btn21.getText().toString());
						sc_time.add(btn22.getText().toString());
						sc_details.add(btn23.getText().toString());
					}
				}
				if(tr3.getVisibility()==View.VISIBLE)
				{
					if(btn31.getText().toString().equals("DD-MM-YYYY") || btn32.getText().toString().equals("HH:MM AM") || 
							btn33.getText().toString().equals("DESC") || btn33.getText().toString().equals(""))
					{
						// incomplete rows among the first three are skipped
					}
					else
					{
						sc_date.add(btn31.getText().toString());
						sc_time.add(btn32.getText().toString());
						sc_details.add(btn33.getText().toString());
					}
				}
				if(tr4.getVisibility()==View.VISIBLE)
				{
					if(btn41.getText().toString().equals("DD-MM-YYYY") || btn42.getText().toString().equals("HH:MM AM") || 
							btn43.getText().toString().equals("DESC") || btn43.getText().toString().equals(""))
					{
						// Unlike rows 1 to 3, an incomplete visible row from 4 on blocks the send.
						flag=false;
						row=4;
						// Picks the first missing field: 1 for date, 2 for time, 3 for
						// description; for example a row with a date but time still "HH:MM AM"
						// gives 2.
						if(btn41.getText().toString().equals("DD-MM-YYYY"))
							serror=1;
						else if(btn42.getText().toString().equals("HH:MM AM"))
							serror=2;
						else if(btn43.getText().toString().equals("DESC") || btn43.getText().toString().equals(""))
							serror=3;
					}
					else
					{
						sc_date.add(btn41.getText().toString());
						sc_time.add(btn42.getText().toString());
						sc_details.add(btn43.getText().toString());
					}
				}
				if(tr5.getVisibility()==View.VISIBLE)
				{
					if(btn51.getText().toString().equals("DD-MM-YYYY") || btn52.getText().toString().equals("HH:MM AM") || 
							btn53.getText().toString().equals("DESC") || btn53.getText().toString().equals(""))
					{
						flag=false;
						row=5;
						if(btn51.getText().toString().equals("DD-MM-YYYY"))
							serror=1;
						else if(btn52.getText().toString().equals("HH:MM AM"))
							serror=2;
						else if(btn53.getText().toString().equals("DESC") || btn53.getText().toString().equals(""))
							serror=3;
					}
					else
					{
						sc_date.add(btn51.getText().toString());
						sc_time.add(btn52.getText().toString());
						sc_details.add(btn53.getText().toString());
					}
				}
				if(tr6.getVisibility()==View.VISIBLE)
				{
					if(btn61.getText().toString().equals("DD-MM-YYYY") || btn62.getText().toString().equals("HH:MM AM") || 
							btn63.getText().toString().equals("DESC") || btn63.getText().toString().equals(""))
					{
						flag=false;
						row=6;
						if(btn61.getText().toString().equals("DD-MM-YYYY"))
							serror=1;
						else if(btn62.getText().toString().equals("HH:MM AM"))
							serror=2;
						else if(btn63.getText().toString().equals("DESC") || btn63.getText().toString().equals(""))
							serror=3;
					}
					else
					{
						sc_date.add(btn61.getText().toString());
						sc_time.add(btn62.getText().toString());
						sc_details.add(btn63.getText().toString());
					}
				}
				if(tr7.getVisibility()==View.VISIBLE)
				{
					if(btn71.getText().toString().equals("DD-MM-YYYY") || btn72.getText().toString().equals("HH:MM AM") || 
							btn73.getText().toString().equals("DESC") || btn73.getText().toString().equals(""))
					{
						flag=false;
						row=7;
						if(btn71.getText().toString().equals("DD-MM-YYYY"))
							serror=1;
						else if(btn72.getText().toString().equals("HH:MM AM"))
							serror=2;
						else if(btn73.getText().toString().equals("DESC") || btn73.getText().toString().equals(""))
							serror=3;
					}
					else
					{
						sc_date.add(btn71.getText().toString());
						sc_time.add(btn72.getText().toString());
						sc_details.add(btn73.getText().toString());
					}
				}
				if(tr8.getVisibility()==View.VISIBLE)
				{
					if(btn81.getText().toString().equals("DD-MM-YYYY") || btn82.getText().toString().equals("HH:MM AM") || 
							btn83.getText().toString().equals("DESC") || btn83.getText().toString().equals(""))
					{
						flag=false;
						row=8;
						if(btn81.getText().toString().equals("DD-MM-YYYY"))
							serror=1;
						else if(btn82.getText().toString().equals("HH:MM AM"))
							serror=2;
						else if(btn83.getText().toString().equals("DESC") || btn83.getText().toString().equals(""))
							serror=3;
					}
					else
					{
						sc_date.add(btn81.getText().toString());
						sc_time.add(btn82.getText().toString());
						sc_details.add(btn83.getText().toString());
					}
				}
				if(tr9.getVisibility()==View.VISIBLE)
				{
					if(btn91.getText().toString().equals("DD-MM-YYYY") || btn92.getText().toString().equals("HH:MM AM") || 
							btn93.getText().toString().equals("DESC") || btn93.getText().toString().equals(""))
					{
						flag=false;
						row=9;
						if(btn91.getText().toString().equals("DD-MM-YYYY"))
							serror=1;
						else if(btn92.getText().toString().equals("HH:MM AM"))
							serror=2;
						else if(btn93.getText().toString().equals("DESC") || btn93.getText().toString().equals(""))
							serror=3;
					}
					else
					{
						sc_date.add(btn91.getText().toString());
						sc_time.add(btn92.getText().toString());
						sc_details.add(btn93.getText().toString());
					}
				}
				if(tr10.getVisibility()==View.VISIBLE)
				{
					if(btn101.getText().toString().equals("DD-MM-YYYY") || btn102.getText().toString().equals("HH:MM AM") || 
							btn103.getText().toString().equals("DESC") || btn103.getText().toString().equals(""))
					{
						flag=false;
						row=10;
						if(btn101.getText().toString().equals("DD-MM-YYYY"))
							serror=1;
						else if(btn102.getText().toString().equals("HH:MM AM"))
							serror=2;
						else if(btn103.getText().toString().equals("DESC") || btn103.getText().toString().equals(""))
							serror=3;
					}
					else
					{
						sc_date.add(btn101.getText().toString());
						sc_time.add(btn102.getText().toString());
						sc_details.add(btn103.getText().toString());
					}
				}		
				if(flag==false)
				{
					// Each message is followed by the row number, for example a missing time in
					// row 5 shows the time error text and "5".
					switch(serror){
					case 1:
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_schedule_error5)+" "+row);
						break;
					case 2:
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_schedule_error6)+" "+row);
						break;
					case 3:
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_schedule_error7)+" "+row);
						break;
					default:
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_schedule_error3)+" "+row);						
						break;
					}
				}
				else
				{
					// Rows 1 to 3 can all be skipped as incomplete, so this catches a form with no
					// complete row at all.
					if(sc_date.size()==0)
					{
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_schedule_error4));
					}
					else
					{
					    if(mSelectedItems.size()==0)
					    {
					    	mf.showDialog("Alert Message", "Please Select a Batch");
					    }
					    else
					    {
					    	// With a future send requested, a time must already have been set
					    	// through the dialog; without the box, AsyncHttpPost uses the current
					    	// time.
					    	if(cb.isChecked())
					    	{
					    		if(stimestamp.length()==0)
					    		{
						    		mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_message_info7));
					    		}
					    		else
					    		{
					    			sendMessage();
					    		}
					    	}
					    	else
					    	{
					    		sendMessage();
					    	}		    	
					    }
					}
				}
			}
			break;
		}
	}

	/**
	 * Opens a date picker whose result onDateSet writes into the row chosen by which; the view
	 * argument is not read.
	 */
	public void showDatePickerDialog(View v) {
	    // A plain dialog: the support library shows no DialogFragment that is a non-static inner class.
	    new DatePickerFragment().onCreateDialog(null).show();
	}

	/**
	 * Opens a time picker whose result onTimeSet writes into the row chosen by which; the view
	 * argument is not read.
	 */
	public void showTimePickerDialog(View v) {
	    new TimePickerFragment().onCreateDialog(null).show();
	}
	
	/**
	 * A plain inner class, not a Fragment, so onCreateDialog is just called directly; getActivity
	 * here resolves to the enclosing fragment's method.
	 */
	public class DatePickerFragment implements
	DatePickerDialog.OnDateSetListener {

		/**
		 * Holds the last formatted date as day-month-year without leading zeros.
		 */
		public String date="";
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// The picker opens at today's date.
			return new DatePickerDialog(getActivity(), this, year, month,day);
		}
	
			@Override
			public void onDateSet(DatePicker view, int year,int month, int day) {		
			// Day and month are not zero-padded and the month index starts at 0, so day 7 with
			// month index 0 gives text beginning "7-1-".
			date=day+"-"+(month+1)+"-"+year;		
			switch(which){
			case 0:
				btn11.setText(date);
				break;
			case 1:
				btn21.setText(date);
				break;
			case 2:
				btn31.setText(date);
				break;
			case 3:
				btn41.setText(date);
				break;
			case 4:
				btn51.setText(date);
				break;
			case 5:
				btn61.setText(date);
				break;
			case 6:
				btn71.setText(date);
				break;
			case 7:
				btn81.setText(date);
				break;
			case 8:
				btn91.setText(date);
				break;
			case 9:
				btn101.setText(date);
				break;
			}			
		}
	}
	
	/**
	 * Like the date helper, a plain inner class whose dialog is created and shown directly.
	 */
	public class TimePickerFragment implements
	TimePickerDialog.OnTimeSetListener {
		
		/**
		 * Set to the current hour and minute when the dialog is created and used as its starting
		 * time.
		 */
		int hour = 0;
		int min = 0;
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	
			final Calendar c = Calendar.getInstance();
			hour = c.get(Calendar.HOUR_OF_DAY);
			min = c.get(Calendar.MINUTE);

			// The final false selects the 12-hour display in the picker.
			return new TimePickerDialog(getActivity(), this, hour, min,false);
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Converts the 24-hour value into the "HH:MM AM" style of the placeholder: hours 0 to
			// 9 get a leading zero, hour 0 becomes 12, and hours 12 to 23 lose 12 and switch to
			// PM.
			String apm="AM";
			String hr="";
			if(hourOfDay<10)
			{
				// The unary plus leaves 0, so hour 9 gives "09"; hour 0 is replaced by "12" for
				// midnight.
				hr=+0+""+hourOfDay;
				if(hourOfDay==0)
					hr=12+"";
			}
			else
			{
				hr=""+hourOfDay;
				// For example 13 becomes 1 and "01" PM, and 12 becomes 0 and is shown as "12" PM.
				if(hourOfDay>=12)
				{
					apm="PM";
					hourOfDay-=12;
					if(hourOfDay<10)
					{
						hr=0+""+hourOfDay;
						if(hourOfDay==0)
							hr=12+"";
					}
					else
					{
						hr=hourOfDay+"";
					}
				}
			}
			String min="";
			// Minutes below 10 get a leading zero, so minute 5 shows as "05".
			if(minute<10)
			{
				min=0+""+minute;
			}
			else
			{
				min=minute+"";
			}
			// Example: hourOfDay 0 and minute 5 give "12:05 AM", 13 and 30 give "01:30 PM"; the
			// result can never equal the "HH:MM AM" placeholder, so a set time always counts as
			// filled.
			String time=hr+":"+min+" "+apm;
			switch(which){
			case 0:
				btn12.setText(time);
				break;
			case 1:
				btn22.setText(time);
				break;
			case 2:
				btn32.setText(time);
				break;
			case 3:
				btn42.setText(time);
				break;
			case 4:
				btn52.setText(time);
				break;
			case 5:
				btn62.setText(time);
				break;
			case 6:
				btn72.setText(time);
				break;
			case 7:
				btn82.setText(time);
				break;
			case 8:
				btn92.setText(time);
				break;
			case 9:
				btn102.setText(time);
				break;
			}		
		}
	}
	
	/**
	 * Dates, times and descriptions of the complete rows, filled by the send handler at matching
	 * indexes and joined into comma lists by AsyncHttpPost.
	 */
	ArrayList<String> sc_date=new ArrayList<String>();
	ArrayList<String> sc_time=new ArrayList<String>();
	ArrayList<String> sc_details=new ArrayList<String>();
	/**
	 * Which field is missing in the last incomplete row: 1 date, 2 time, 3 description.
	 */
	int serror=0;

    /**
     * Prepares the subscriber warning and then starts the request, or shows a no-network alert
     * instead.
     */
    private void sendMessage() {
        if(mSelectedItems.size()==0)
        {
        	mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_batch_select_please));
        }
        else
        {
        	int count=0;
        	String b1="",b2="";
        	// Collects the selected batches whose subscriber count text is exactly "0"; for
        	// example counts "0", "3", "0" for codes A, B, C give count 2 and b1 ", A, C".
        	for(int i=0;i<mNo.size();i++)
        	{
        		if(mNo.get(i).equals("0"))
        		{
        			count++;
        			b1=b1+", "+mSelectedItems.get(i);
        			b2=b2+", "+mTitle.get(i);
        		}
        	}
        	// Drops the leading ", " so the example becomes "A, C"; empty strings are left as they
        	// are.
        	if(b1.length()!=0)
        		b1=b1.substring(2, b1.length());
        	if(b2.length()!=0)
        		b2=b2.substring(2, b2.length());
        	// Kept in fields because the invite prompt uses them after the request finishes, when
        	// these locals are gone.
        	bs1=b1;
        	bs2=b2;
        	if(count==0)
        		showd=false;
        	else
        		showd=true;
        	// Without a connection nothing is sent and the form keeps its values for another try.
        	if(mf.isConnectingToInternet())
	        {
        		callServiceMessageSend();
	        }
	        else
	        {
	        	mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
	        }
        }
	}
	
	/**
	 * Starts the request on a background thread; the URL is the common API base with
	 * "send_message" appended and reaches doInBackground as param[0].
	 */
	private void callServiceMessageSend() 
	{
	 	AsyncHttpPost at=new AsyncHttpPost();
    	at.execute(Constants.TCOMMON_API + "send_message");
		
	}
	
	/**
	 * Runs the send request: onPreExecute on the UI thread shows progress and fixes the
	 * timestamps, doInBackground posts the form, and onPostExecute reports the result and resets
	 * the form.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> 
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
        	// Shown before the request starts and dismissed first thing in onPostExecute.
        	pd.show();
			// Refreshes push_id and unique_id from the profile row; the last row wins.
			Cursor c=dba.selectByID1(1);
	    	c.moveToFirst();
	    	while(!c.isAfterLast())
	    	{
	    		push_id=c.getString(c.getColumnIndex("push_id"));
	    		unique_id=c.getString(c.getColumnIndex("unique_id"));
	    		c.moveToNext();
	    	}
	    	// Both timestamps are fixed here on the UI thread, before the background work reads
	    	// them.
	    	timestamp=mf.getTimestamp();
	    	// With no future time chosen, the scheduled time equals the creation time, so the
	    	// message is meant to go out now.
	    	if(cb.isChecked())
			{
				if(stimestamp.length()==0)
				{
					stimestamp=timestamp;
				}
			}
			else
			{
				stimestamp=timestamp;
			}
		}

		@Override
		protected String doInBackground(String... param) {
			// Stays null if anything in the request throws, since the catch below does nothing.
			String result = null;

			try {
				RestClient client = new RestClient(param[0]);
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddParam("api_key", api_key);
				client.AddParam("tid", tid);
				// Joins the selected codes with commas and no trailing comma, for example A and C
				// give "A,C"; the topic lists below use the same joining.
				String batch_codes="";
				for(int k=0;k<mSelectedItems.size();k++)
				{
					if(k==mSelectedItems.size()-1)
						batch_codes=batch_codes+String.valueOf(mSelectedItems.get(k));
					else					
						batch_codes=batch_codes+String.valueOf(mSelectedItems.get(k))+",";
				}
				client.AddParam("batch_codes", batch_codes);
				client.AddParam("type","schedule");
				// Schedule messages send an empty body, no feedback reply and no file; the content
				// travels in the topic fields.
				client.AddParam("body","");
				client.AddParam("feedback_reply","0");
				client.AddParam("filename","");
				// Doubles every single quote, so "it's" is sent as "it''s"; the fields themselves
				// are changed, and send reads them again from the form each time.
				title=title.replaceAll("'", "''");
				client.AddParam("topic_title",title);
				additional_info=additional_info.replaceAll("'", "''");
				client.AddParam("topic_body",additional_info);				
				// Dates, times and descriptions are sent as three comma lists at matching
				// positions; a description containing a comma therefore adds an extra element to
				// its list.
				String topic_date_array="";
				for(int k=0;k<sc_date.size();k++)
				{
					if(k==sc_date.size()-1)
						topic_date_array=topic_date_array+sc_date.get(k);
					else					
						topic_date_array=topic_date_array+sc_date.get(k)+",";
				}
				client.AddParam("topic_date_array", topic_date_array);
				String topic_time_array="";
				for(int k=0;k<sc_time.size();k++)
				{
					if(k==sc_time.size()-1)
						topic_time_array=topic_time_array+sc_time.get(k);
					else					
						topic_time_array=topic_time_array+sc_time.get(k)+",";
				}
				client.AddParam("topic_time_array", topic_time_array);
				String topic_details_array="";
				for(int k=0;k<sc_details.size();k++)
				{
					if(k==sc_details.size()-1)
						topic_details_array=topic_details_array+sc_details.get(k).replaceAll("'", "''");
					else					
						topic_details_array=topic_details_array+sc_details.get(k).replaceAll("'", "''")+",";
				}
				client.AddParam("topic_details_array", topic_details_array);
				// created_at is the send time and scheduled_at either the chosen future time or
				// the same value.
				client.AddParam("created_at",timestamp);				
				client.AddParam("scheduled_at",stimestamp);
				client.AddParam("timezone",timezone);
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
			} catch (Exception e) {
			}
			// Returns the raw response text, or null when the request failed.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is closed first so every outcome below leaves the form usable.
			pd.dismiss();
			try {
			    // A null or non-JSON result makes the parsing throw, and the catch shows the
			    // exception and the raw result.
			    JSONObject jObject = new JSONObject(result);
		        boolean error = jObject.getBoolean("error");
		        // With error set, the server message is only shown as a toast and the form keeps
		        // its values.
		        if(error) {
		            String message = jObject.getString("message");
		            mf.showToast(message);
		        } else {
		            String message = jObject.getString("message");
		            mf.showToast(message);
			    	String batch_codes="";
					for(int k=0;k<mSelectedItems.size();k++)
					{
						batch_codes=batch_codes+","+String.valueOf(mSelectedItems.get(k));
					}
					batch_codes.substring(1, batch_codes.length());
					Intent intent=new Intent();
					// Broadcasts this action so that whatever registered for it can reload its
					// list after the new message.
					intent.setAction("com.my.arch.fragment4.refresh_list");
					context.sendBroadcast(intent);
					mf.showDialog(getResources().getString(R.string.str_message), getResources().getString(R.string.str_message_info1));
					// Warns about the batches without subscribers; INVITE passes titles and codes
					// to the invite helper, and both buttons clear the warning state afterwards.
					if(showd){
						AlertDialog.Builder builder2=new AlertDialog.Builder(activity);
						builder2.setTitle("Alert Message");
						builder2.setMessage("You do not have any subscribers in "+bs2+". Ask your students/parents to subscribe to your class.");
						builder2.setNegativeButton("INVITE", new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int id) {
	                        	mf.inviteDialog(bs2,bs1);
	                        	showd=false;
	                        	bs1="";
	                        	bs2="";
	                        }
	                    });
						builder2.setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int id) {
	                        	showd=false;
	                        	bs1="";
	                        	bs2="";
	                        	dialog.dismiss();
	                        }
	                    });
						// The alert buttons run after reset below has cleared the form, so they
						// use bs1 and bs2, which reset does not touch.
						dialog=builder2.create();
						dialog.show();
					}
					else{
						// Clears the warning state at once when every selected batch had
						// subscribers.
						showd=false;
                    	bs1="";
                    	bs2="";
					}
					// Runs right after a successful send while any dialogs shown above are still
					// open.
					reset();
		        }
		    } catch (Exception e) {
		    	mf.showDialog("error", e.toString()+" "+result);
		    }
		}
	}

	/**
	 * Returns the form to its starting state after a successful send: empty topic and selection,
	 * placeholder labels, rows 1 to 3 shown and the rest hidden, and the future send option off.
	 */
	public void reset() {
		etTopic.setText("");
		// Only the codes are cleared here; the batch button empties all three selection lists
		// again before its next use.
		mSelectedItems.clear();
		btnBatch.setText(R.string.str_batch_select);
		btnAdditional.setText(R.string.str_schedule_additional_information);
		title="";
		additional_info="";
		// Every row gets its placeholders back so that a row revealed later by btnAdd starts
		// empty.
		tr1.setVisibility(View.VISIBLE);
		btn11.setText("DD-MM-YYYY");
		btn12.setText("HH:MM AM");
		btn13.setText("DESC");
		tr2.setVisibility(View.VISIBLE);
		btn21.setText("DD-MM-YYYY");
		btn22.setText("HH:MM AM");
		btn23.setText("DESC");
		tr3.setVisibility(View.VISIBLE);
		btn31.setText("DD-MM-YYYY");
		btn32.setText("HH:MM AM");
		btn33.setText("DESC");
		tr4.setVisibility(View.GONE);
		btn41.setText("DD-MM-YYYY");
		btn42.setText("HH:MM AM");
		btn43.setText("DESC");
		tr5.setVisibility(View.GONE);
		btn51.setText("DD-MM-YYYY");
		btn52.setText("HH:MM AM");
		btn53.setText("DESC");
		tr6.setVisibility(View.GONE);
		btn61.setText("DD-MM-YYYY");
		btn62.setText("HH:MM AM");
		btn63.setText("DESC");
		tr7.setVisibility(View.GONE);
		btn71.setText("DD-MM-YYYY");
		btn72.setText("HH:MM AM");
		btn73.setText("DESC");
		tr8.setVisibility(View.GONE);
		btn81.setText("DD-MM-YYYY");
		btn82.setText("HH:MM AM");
		btn83.setText("DESC");
		tr9.setVisibility(View.GONE);
		btn91.setText("DD-MM-YYYY");
		btn92.setText("HH:MM AM");
		btn93.setText("DESC");
		tr10.setVisibility(View.GONE);
		btn101.setText("DD-MM-YYYY");
		btn102.setText("HH:MM AM");
		btn103.setText("DESC");
		// Unchecking here hides the scheduled label; stimestamp is emptied the next time the box
		// is checked.
		cb.setChecked(false);
		tvDateTime.setText(R.string.str_message_scheduled_at);
		tvDateTime.setVisibility(View.GONE);
	}
}
