/*
 * Runs a teacher's messaging screen: a text box, a batch picker, an optional future send time, and
 * a list of messages already sent. onActivityCreated calls init, which opens the database, applies
 * the stored language, loads the batches into parallel lists, registers three broadcast receivers
 * and fills the sent list through getDetails. Tapping the send row checks the text, the schedule
 * and the batch choice, then an AsyncHttpPost posts the message. On success it stores a row with
 * insert12, broadcasts the action refresh_list listens for so the list reloads, and resets the
 * form. Each group of parallel lists shares one index per row, so the lists of a group are always
 * cleared and filled together.
 */
package com.my.arch.teacher.ui.fragments;

import com.my.arch.other.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.adapters.THSentMessagesListAdapter;
import com.my.arch.teacher.ui.adapters.THSentMessagesRecords;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.ui.TActivitySendMessage;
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

import org.json.JSONObject;

/**
 * Handles clicks for the date label, the checkbox and the three table rows itself, choosing the
 * action by view id in onClick.
 */
public class TFragment4 extends Fragment implements OnClickListener
{
	/**
	 * Both activity and context are set from getActivity in init, and activity is also set just
	 * before init in onActivityCreated.
	 */
	Activity activity;
	Context context;
	ListView list; // ListView objects
	MyFunctions mf; //my functions class objects
	TDBAdapter dba; //DB classes objects
	EditText etMessage;
	TextView tv1,tv2,tvDateTime;
	TableRow tr1,tr2,tr3;
	CheckBox cb;
	/**
	 * Holds the subscriber alert built after a successful send; the batch picker in onClick uses a
	 * local variable of the same name instead.
	 */
	AlertDialog dialog=null;
	ProgressDialog pd; // ProgressDialog variable
	DatePicker dp; // calendar
	TimePicker tp; // time picker
	Button btnSet,btnCancel; //Buttons in Future Dialog
	Dialog futureDialog; //Date/Time Picker
	
	/**
	 * Batch columns from selectAll3, one entry per cursor row; index i in every list of this group
	 * and in ubc_codes describes the same batch, and the picker's item index relies on that.
	 */
	ArrayList<String> a_bid=new ArrayList<String>(); // Batches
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
	 * Picker labels built as title plus code in brackets, e.g. title "Math" with code "M1" gives
	 * "Math (M1)".
	 */
	List<CharSequence> ubc_codes = new ArrayList<CharSequence>();
	/**
	 * Codes, titles and subscriber counts of the ticked batches, kept in step so one index removes
	 * the entry from all three.
	 */
	ArrayList<CharSequence> mSelectedItems=new ArrayList<CharSequence>();
	ArrayList<CharSequence> mTitle=new ArrayList<CharSequence>();
	ArrayList<CharSequence> mNo=new ArrayList<CharSequence>();
	
	/**
	 * api_key comes from shared preferences; display_name, tid, the photo fields and timezone come
	 * from row 1 of selectByID1 in init.
	 */
	String api_key="",display_name="",profile_photo_filename="",profile_photo_filepath="",tid="";
	String message="",push_id="",unique_id="";
	/**
	 * timestamp is the creation time and stimestamp the scheduled time; bs1 and bs2 hold the codes
	 * and titles of chosen batches whose subscriber count is "0", and showd says whether the
	 * invite alert should appear.
	 */
	String timestamp="",stimestamp="",timezone="",bs1="",bs2="";
	boolean showd = false;
	
	/**
	 * Sent-message columns from selectAll12 plus the topic title and body looked up per row;
	 * setAdapter turns index i of every list here into one record.
	 */
	ArrayList<String> a_id=new ArrayList<String>(); // Sent Messages/feedback	
	ArrayList<String> a_mid=new ArrayList<String>();
	ArrayList<String> a_type=new ArrayList<String>();
	ArrayList<String> a_body=new ArrayList<String>();
	ArrayList<String> a_feedback_reply=new ArrayList<String>();
	ArrayList<String> a_filename=new ArrayList<String>();
	ArrayList<String> a_filepath=new ArrayList<String>();
	ArrayList<String> a_topic_id=new ArrayList<String>();
	ArrayList<String> a_topic_title=new ArrayList<String>();
	ArrayList<String> a_topic_body=new ArrayList<String>();
	ArrayList<String> a_created_at=new ArrayList<String>();
	ArrayList<String> a_scheduled_at=new ArrayList<String>();
	ArrayList<String> a_load_status=new ArrayList<String>();
	ArrayList<String> a_percentage=new ArrayList<String>();
	/**
	 * Created in init before getDetails first runs; clearAll2 clears it, so getDetails needs init
	 * to have run.
	 */
	ArrayList<THSentMessagesRecords> a_items;	
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener;
	ImageLoaderConfiguration config;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// init finds the controls through the activity, not through this returned view.
		View rootView = inflater.inflate(R.layout.tlayout_message2, container, false); 
		return rootView;
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Language
		int lang=0;
		// Reads the language of row 1 again on every resume; if the cursor has several rows the
		// last wins, and with none lang stays 0. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		Cursor c101=dba.selectByID101(1);
		c101.moveToFirst();
		while(c101.isAfterLast()==false)
		{
			lang=Integer.parseInt(c101.getString(c101.getColumnIndex("language")));
			c101.moveToNext();
		}
		c101.close();
		
		// Code 1 selects French; 0 and every other value select English. Unlike init, the list
		// preference is not applied afterwards, so after a resume the database value sets the
		// resources locale.
		switch(lang)
		{
			case 0:
				Locale.setDefault(Locale.ENGLISH);
			    Configuration configs = new Configuration();
		    	configs.locale = Locale.ENGLISH;
		    	// Updating the base context's resources affects strings loaded from now on; text
		    	// already shown in views stays as it was.
		    	activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
		    break;
		    
		    case 1:
		    	Locale.setDefault(Locale.FRENCH);
			    Configuration configs1 = new Configuration();
		    	configs1.locale = Locale.FRENCH;
		    	activity.getBaseContext().getResources().updateConfiguration(configs1, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
			
		    default:
				Locale.setDefault(Locale.ENGLISH);
			    Configuration configs2 = new Configuration();
		    	configs2.locale = Locale.ENGLISH;
		    	activity.getBaseContext().getResources().updateConfiguration(configs2, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
    {
		super.onActivityCreated(savedInstanceState);
		// Stored here before init, which sets it again together with context.
		activity=getActivity();
		init(); //init method 
   }
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Registered by init, which runs again when the view is made again.
		activity.unregisterReceiver(retry);
		activity.unregisterReceiver(gotop);
		activity.unregisterReceiver(refresh_list);
	}
	
	// init method 
	private void init()
	{
		context=getActivity();
		activity=getActivity();
		// dba is opened once here and stays open; every query below, in the receivers and in
		// AsyncHttpPost goes through it.
		mf=new MyFunctions(activity); // My functions class object
		dba=new TDBAdapter(activity); // DB class object
		dba.open(); // open the database
		
		//Getting Language
		int lang=0;
		Cursor c101=dba.selectByID101(1);
		c101.moveToFirst();
		while(c101.isAfterLast()==false)
		{
			lang=Integer.parseInt(c101.getString(c101.getColumnIndex("language")));
			c101.moveToNext();
		}
		c101.close();
		
		// Language
		switch(lang)
		{
			case 0:
				Locale.setDefault(Locale.ENGLISH);
			    Configuration configs = new Configuration();
		    	configs.locale = Locale.ENGLISH;
		    	activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
		    break;
		    
		    case 1:
		    	Locale.setDefault(Locale.FRENCH);
			    Configuration configs1 = new Configuration();
		    	configs1.locale = Locale.FRENCH;
		    	activity.getBaseContext().getResources().updateConfiguration(configs1, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
			
		    default:
				Locale.setDefault(Locale.ENGLISH);
			    Configuration configs2 = new Configuration();
		    	configs2.locale = Locale.ENGLISH;
		    	activity.getBaseContext().getResources().updateConfiguration(configs2, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		}
		
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// Loads run at lower thread priority, keep one size per image in memory, name disk files
		// by MD5, and serve the most recent request first.
		config = new ImageLoaderConfiguration.Builder(activity)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		
		// ImageLoader is a single shared instance; each run of init initialises it with this
		// config and empties its disk and memory caches.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		
		// The profile icon is shown while loading, for an empty URI and on failure; RGB_565 uses
		// two bytes per pixel instead of four, and corners are rounded with radius 10.
		options = new DisplayImageOptions.Builder()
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
		
		// Progress dialog
		pd=new ProgressDialog(activity);
		// Not cancelable, so the user cannot close it while a post runs; onPostExecute dismisses
		// it.
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		
		//Find Controls by id's
		tvDateTime=(TextView)activity.findViewById(R.id.mtvDateTime1);
		// The date label stays hidden until the checkbox is ticked; it, the three rows and the
		// checkbox all route clicks to onClick.
		tvDateTime.setOnClickListener(this);
		tvDateTime.setVisibility(View.GONE);
		etMessage=(EditText)activity.findViewById(R.id.metMessage);
		tv1=(TextView)activity.findViewById(R.id.mtv1);
		tv2=(TextView)activity.findViewById(R.id.mtv2);
		tr1=(TableRow)activity.findViewById(R.id.mtr1);
		tr1.setOnClickListener(this);
		tr2=(TableRow)activity.findViewById(R.id.mtr2);
		tr2.setOnClickListener(this);
		tr3=(TableRow)activity.findViewById(R.id.mtr3);
		tr3.setOnClickListener(this);
		cb=(CheckBox)activity.findViewById(R.id.mcb1);
		cb.setOnClickListener(this);
		
		//get data from database
		api_key=PreferenceManager.getDefaultSharedPreferences(activity).getString("api_key","");
		// If several rows come back the last one wins; with no rows the fields keep their ""
		// values.
		Cursor c1=dba.selectByID1(1);
		c1.moveToFirst();
		while(c1.isAfterLast()==false)
		{
			display_name=c1.getString(c1.getColumnIndex("display_name"));
			tid=c1.getString(c1.getColumnIndex("tid"));
			profile_photo_filename=c1.getString(c1.getColumnIndex("profile_photo_filename"));
			profile_photo_filepath=c1.getString(c1.getColumnIndex("profile_photo_filepath"));
			timezone=c1.getString(c1.getColumnIndex("timezone"));
			c1.moveToNext();
		}
		c1.close();
		
		//Changing Language
		String values=PreferenceManager.getDefaultSharedPreferences(activity).getString("list", "English(Default)");
        // This runs after the database-driven switch above, so the "list" preference decides
        // the resources locale init leaves in place. Locale.setDefault is English here even when
        // French resources are chosen.
        Locale.setDefault(Locale.ENGLISH);
        // This local config hides the image loader field of the same name for the rest of init.
        Configuration config = new Configuration();
        // Only the exact strings "English(Default)" and "French" set a locale; the default for a
        // missing preference is "English(Default)".
        if(values.equals("English(Default)"))
        {
        	config.locale = Locale.ENGLISH;
        	
        }
        else if(values.equals("French"))
        {
        	config.locale = Locale.FRENCH;
        	
        }	
        activity.getBaseContext().getResources().updateConfiguration(config,activity.getBaseContext().getResources().getDisplayMetrics());
        
        // Fills the batch lists before the picker can be opened; opening the picker reloads them
        // again.
        refreshUBCs();
        
        list=(ListView)activity.findViewById(R.id.mlist1);
		// Must exist before getDetails runs, because clearAll2 clears it first.
		a_items=new ArrayList<THSentMessagesRecords>();
		// The refresh_list action is also broadcast by onPostExecute after a send, which is how a
		// new message reaches the list.
		activity.registerReceiver(retry,new IntentFilter("com.my.arch.retry"));
		activity.registerReceiver(gotop,new IntentFilter("com.my.arch.gotop"));//for setting the position of the list.
		activity.registerReceiver(refresh_list,new IntentFilter("com.my.arch.fragment4.refresh_list"));
		
		getDetails();
		
	}//End of INIT method 
	
	// Reloads the list when a retry is requested
	private BroadcastReceiver retry =new BroadcastReceiver()
	{
		// Reloads the list; any exception is swallowed.
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				getDetails(); 
			}
			catch(Exception e)
			{
			}
		}
	};
		
	//Setting the selection of the list to 0. (Scroll up)
	private BroadcastReceiver gotop=new BroadcastReceiver() 
	{
		 public void onReceive(Context context, Intent intent) 
		 {
			 try
			 {
				 // Selecting position 0 scrolls the list to its first row; an exception, for
				 // example before the list is set, is ignored.
				 list.setSelection(0);
			 }
			 catch(Exception e)
			 {
			 }
	     }
	};
	
	//Refreshing the list of sent messages. 
	private BroadcastReceiver refresh_list =new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				getDetails(); 
			}
			catch(Exception e)
			{
			}
		}
	};
	
	//getting sent and feedback/reply messages
	public void getDetails()
	{
		// Clears every list first so a reload does not append duplicates. With zero rows fillData
		// is skipped, so setAdapter is not called and the list view keeps whatever adapter it had.
		clearAll2();
		
		Cursor sm=dba.selectAll12();
		if((sm.getCount())!=0)
		{
			fillData(sm);
		}
		sm.close();
	}
	
	private void fillData(Cursor sm)
	{
		// Walks every sent-message row and reads all its columns before the topic lookup.
		sm.moveToFirst();
		while(sm.isAfterLast()==false)
		{
			String id,mid,type,body,feedback_reply,filename,filepath,topic_id,created_at,scheduled_at,load_status,percentage;
			
			id=sm.getString(sm.getColumnIndex("id"));
			
			// Getting Message details
			mid=sm.getString(sm.getColumnIndex("mid"));
			type=sm.getString(sm.getColumnIndex("type"));
			body=sm.getString(sm.getColumnIndex("body"));
			feedback_reply=sm.getString(sm.getColumnIndex("feedback_reply"));
			filename=sm.getString(sm.getColumnIndex("filename"));
			filepath=sm.getString(sm.getColumnIndex("filepath"));
			topic_id=sm.getString(sm.getColumnIndex("topic_id"));
			created_at=sm.getString(sm.getColumnIndex("created_at"));
			scheduled_at=sm.getString(sm.getColumnIndex("scheduled_at"));
			load_status=sm.getString(sm.getColumnIndex("load_status"));
			percentage=sm.getString(sm.getColumnIndex("percentage"));
			
			//Topic Details
			String topic_title="",topic_body="";
			// One extra query per message; with no matching topic the title and body stay "", and
			// with several rows the last wins.
			Cursor t=dba.selectByTOPICID6(topic_id);
			t.moveToFirst();
			while(t.isAfterLast()==false)
			{
				topic_title=t.getString(t.getColumnIndex("topic_title"));
				topic_body=t.getString(t.getColumnIndex("topic_body"));
				t.moveToNext();
			}
			t.close();
			
			// All fourteen lists get one entry per row, in the same order, keeping their indexes
			// aligned.
			a_id.add(id);
			a_mid.add(mid);
			a_type.add(type);
			a_body.add(body);
			a_feedback_reply.add(feedback_reply);
			a_filename.add(filename);
			a_filepath.add(filepath);
			a_topic_id.add(topic_id);
			a_topic_title.add(topic_title);
			a_topic_body.add(topic_body);
			a_created_at.add(created_at);
			a_scheduled_at.add(scheduled_at);
			a_load_status.add(load_status);
			a_percentage.add(percentage);
			
			sm.moveToNext();
		}
		// Called once after the loop, so the adapter is built from all rows together.
		showList(); //displaying the data into listview
	}
	
	private void clearAll2()
	{
		// Clearing a_items too means setAdapter rebuilds the records from scratch on each reload.
		a_items.clear();
		a_id.clear();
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
	
	public void refreshUBCs()
	{
		// Empties the batch lists before refilling, so repeated calls do not duplicate batches in
		// the picker.
		clearAll();
		Cursor c3=dba.selectAll3();
		c3.moveToFirst();
		while(c3.isAfterLast()==false)
		{
			//Getting UBC
			String bid,tid,scode,pwd,title,refer,verf,created,changed,nos,status;
			
			bid=c3.getString(c3.getColumnIndex("bid"));
			tid=c3.getString(c3.getColumnIndex("tid"));
			scode=c3.getString(c3.getColumnIndex("batch_code"));
			pwd=c3.getString(c3.getColumnIndex("password"));
			title=c3.getString(c3.getColumnIndex("title"));
			refer=c3.getString(c3.getColumnIndex("reference"));
			verf=c3.getString(c3.getColumnIndex("verification"));
			created=c3.getString(c3.getColumnIndex("created_at"));
			changed=c3.getString(c3.getColumnIndex("changed_at"));
			nos=c3.getString(c3.getColumnIndex("no_of_subscribers"));
			status=c3.getString(c3.getColumnIndex("status"));
			
			a_bid.add(bid);
			a_tid.add(tid);
			a_scode.add(scode);
			a_pwd.add(pwd);
			a_title.add(title);
			a_refer.add(refer);
			a_verf.add(verf);
			a_created.add(created);
			a_changed.add(changed);
			a_nos.add(nos);
			a_status.add(status);
			
			// The label's position matches index i in the a_ lists, which the picker uses to find
			// the code, title and count.
			ubc_codes.add(title+" ("+scode+")");
			c3.moveToNext();
		}
		c3.close();
	}


	
	private void clearAll()
	{
		// Clears ubc_codes with the a_ lists so labels and batch data stay the same length.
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
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.mcb1:
			// Checking opens the picker for a new time, so no earlier time or send time is kept.
			// Unchecking only hides the label.
			if(cb.isChecked()==true)
			{
				stimestamp="";
				tvDateTime.setVisibility(View.VISIBLE);
				futureDialog=new Dialog(activity);
				futureDialog.setContentView(R.layout.tdialog_future_message);
				futureDialog.setCancelable(false);
				futureDialog.setTitle(R.string.str_message_datetime_set);
				dp=(DatePicker)futureDialog.findViewById(R.id.datePicker1);
				tp=(TimePicker)futureDialog.findViewById(R.id.timePicker1);
				btnSet=(Button)futureDialog.findViewById(R.id.btnDialog1);
				btnSet.setText(R.string.str_set);
				btnSet.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int year = dp.getYear(); // selected year
						// DatePicker months start at 0, so adding 1 gives the calendar month; a
						// picker value of 2 becomes 3.
						int month = dp.getMonth() + 1; // selected month 
						int date = dp.getDayOfMonth(); // selected day of the month
						int hour = tp.getCurrentHour();
						int minutes = tp.getCurrentMinute();
						
						stimestamp=mf.convertToTimestamp(year,month,date,hour,minutes);
						timestamp=mf.getTimestamp().substring(0, 17)+"00";

						// A result of -1 is treated as a time before now and keeps the dialog open
						// for another pick; any other value accepts it.
						int diff=mf.findDifference(timestamp,stimestamp);
						if(diff==-1)
						{
							mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_message_datetime_select_future));
						}
						else
						{
							String date_only=mf.getDateOnly(stimestamp);
							String month_only=mf.getMonthOnly(stimestamp);
							month_only=mf.getMonthWords(Integer.parseInt(month_only));
							String year_only=mf.getYearOnly(stimestamp);
							String time=mf.getTime(stimestamp);
							// The label reads the scheduled-at text, the time, "on", the month
							// name, the day, a comma and the year.
							tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at)+" "+time+" on "+month_only+" "+date_only+", "+year_only);
							futureDialog.dismiss();
						}
					}
				});
				btnCancel=(Button)futureDialog.findViewById(R.id.btnDialog2);
				btnCancel.setText(R.string.str_cancel);
				btnCancel.setOnClickListener(new OnClickListener()
				{ public void onClick(View v)
					{
						// Leaves stimestamp "" with the box checked, so sending asks for a time.
						futureDialog.dismiss();
					}
				});
				futureDialog.show();
			}
			else
			{
				tvDateTime.setVisibility(View.GONE);
			}
		break;
		
		case R.id.mtvDateTime1:
			// Opens the same picker to change an accepted time; stimestamp is not cleared first,
			// so Cancel keeps the earlier choice.
			futureDialog=new Dialog(activity);
			futureDialog.setContentView(R.layout.tdialog_future_message);
			futureDialog.setCancelable(false);
			futureDialog.setTitle(R.string.str_message_datetime_set);
			dp=(DatePicker)futureDialog.findViewById(R.id.datePicker1);
			tp=(TimePicker)futureDialog.findViewById(R.id.timePicker1);
			btnSet=(Button)futureDialog.findViewById(R.id.btnDialog1);
			btnSet.setText(R.string.str_set);
			btnSet.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Same steps as the checkbox's Set button: month shifted by one, -1 from
					// findDifference rejected, otherwise the label is rebuilt.
					int year = dp.getYear(); // selected year
					int month = dp.getMonth() + 1; // selected month 
					int date = dp.getDayOfMonth(); // selected day of the month
					int hour = tp.getCurrentHour();
					int minutes = tp.getCurrentMinute();
					
					stimestamp=mf.convertToTimestamp(year,month,date,hour,minutes);
					timestamp=mf.getTimestamp().substring(0, 17)+"00";

					int diff=mf.findDifference(timestamp,stimestamp);
					if(diff==-1)
					{
						mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_message_datetime_select_future));
					}
					else
					{
						String date_only=mf.getDateOnly(stimestamp);
						String month_only=mf.getMonthOnly(stimestamp);
						month_only=mf.getMonthWords(Integer.parseInt(month_only));
						String year_only=mf.getYearOnly(stimestamp);
						String time=mf.getTime(stimestamp);
						tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at)+" "+time+" on "+month_only+" "+date_only+", "+year_only);
						futureDialog.dismiss();
					}
				}
			});
			btnCancel=(Button)futureDialog.findViewById(R.id.btnDialog2);
			btnCancel.setText(R.string.str_cancel);
			btnCancel.setOnClickListener(new OnClickListener()
			{ public void onClick(View v)
				{
					futureDialog.dismiss();
				}
			});
			futureDialog.show();
		break;
		
		case R.id.mtr1:
			// Every opening starts with an empty selection, matching the dialog, whose null
			// checked array shows nothing ticked.
			mSelectedItems.clear();
			mTitle.clear();
			mNo.clear();
			// Reloads batches so the labels and a_ lists match the current database rows when the
			// dialog opens.
			refreshUBCs();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		  builder.setTitle(R.string.str_batch_select);
		  builder.setMultiChoiceItems(ubc_codes.toArray(new CharSequence[ubc_codes.size()]),null, new DialogInterface.OnMultiChoiceClickListener()
		  {
		     @Override
		     public void onClick(DialogInterface dialog, int which,boolean isChecked)
		     {
		         if (isChecked)
		         {
		             // which indexes ubc_codes, so the same index picks the code, title and
		             // subscriber count from the a_ lists.
		             mSelectedItems.add(a_scode.get(which));
		             mTitle.add(a_title.get(which));
		             mNo.add(a_nos.get(which));
		         }
		         else if (mSelectedItems.contains(a_scode.get(which)))
		         {
		             // position in the selection lists, not in the dialog
		             int index=mSelectedItems.indexOf(a_scode.get(which));
		             mSelectedItems.remove(index);
		             mTitle.remove(index);
		             mNo.remove(index);
		         }
		     }
		  });
		  builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		  {
		     @Override
		     public void onClick(DialogInterface dialog, int id)
		     {
		    	 if(mSelectedItems.size()==0)
		    	 {
		    		 tv1.setText(R.string.str_batch_select);
		    	 }
		    	 else
		    	 {
		    		 // Shows the batch string followed by the count, e.g. three ticked batches add
		    		 // "(+3)".
		    		 tv1.setText(getResources().getString(R.string.str_batch)+"(+"+mSelectedItems.size()+")");
		    	 }
		     }
		  });
			
		  AlertDialog dialog = builder.create();
		  dialog.show();
		break;
		
		case R.id.mtr3:
			// Opens the separate send screen with a slide-up transition.
			Intent intent=new Intent(activity,TActivitySendMessage.class);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		break;
		
		case R.id.mtr2:
			message=etMessage.getText().toString();
			// An empty text sets an error on the field and stops here; a checked box with no
			// accepted time shows the info dialog instead of sending.
			if(message.length()==0)
			{
				etMessage.setError(getResources().getString(R.string.str_message_error1));
			}
			else
			{
				if(cb.isChecked()==true)
				{
					if(stimestamp.length()==0)
					{
						mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_message_info7));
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
		break;
		}
	}
	
	private void sendMessage()
	{
		// Refuses to send with no batch ticked; otherwise it collects the ticked batches whose
		// subscriber count is the string "0".
		if(mSelectedItems.size()==0)
		{
			mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_batch_select_please));
		}
		else
		{
			int count=0;
			String b1="",b2="";
			for(int i=0;i<mNo.size();i++)
			{
				if(mNo.get(i).equals("0"))
				{
					count=count+1;
					// Each match adds ", " before its code and title, e.g. ticked codes A, B, C
					// with counts "0", "5", "0" build ", A, C" and count 2.
					b1=b1+", "+String.valueOf(mSelectedItems.get(i));
					b2=b2+", "+String.valueOf(mTitle.get(i));
				}
			}
			
			if(b1.length()!=0)
			b1=b1.substring(2, b1.length());
			if(b2.length()!=0)
			b2=b2.substring(2, b2.length());
			
			bs1=b1;
			bs2=b2;
			
			// Any batch with no subscribers makes the invite alert appear after a successful send.
			if(count==0)
			{
				showd=false;
			}
			else
			{
				showd=true;
			}
			
			// Posts only when a connection is reported; otherwise a no-network dialog is shown and
			// nothing is sent.
			if(mf.isConnectingToInternet())
			{
				callServiceMessageSend();
			}
			else
			{
				mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_no_network));
			}
		}
	}
	
	private void callServiceMessageSend()
	{
		// A new task is made for each send because an AsyncTask instance can be executed only
		// once.
		AsyncHttpPost asynctaskpost=new AsyncHttpPost();
		asynctaskpost.execute(Constants.TCOMMON_API + "send_message");
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker thread, so
	 * the form fields are read before and after the request.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();
			
			//fetching data 
			Cursor c1=dba.selectByID1(1);
			c1.moveToFirst();
			while(c1.isAfterLast()==false)
			{
				push_id=c1.getString(c1.getColumnIndex("push_id"));
				unique_id=c1.getString(c1.getColumnIndex("unique_id"));
				c1.moveToNext();
			}
			c1.close();
			// timestamp is now; stimestamp becomes now when the box is unchecked or checked
			// without a time, so scheduled_at is never empty.
			timestamp=mf.getTimestamp();
			if(cb.isChecked()==true)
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
		protected String doInBackground(String... params)
		{
			// s stays null if any step throws; new JSONObject(null) in onPostExecute then throws,
			// and its catch shows the generic error dialog.
			String s=null;
			try
			{
				RestClient client = new RestClient(params[0]);
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddParam("api_key",api_key);
				client.AddParam("tid",tid);
				
				String batch_codes="";
				// Joins the ticked codes with bare commas, e.g. A, B and C give "A,B,C".
				for(int k=0;k<mSelectedItems.size();k++)
				{
					if(k==mSelectedItems.size()-1)
					{
						batch_codes=batch_codes+String.valueOf(mSelectedItems.get(k));
					}
					else
					{
						batch_codes=batch_codes+String.valueOf(mSelectedItems.get(k))+",";
					}
				}
				client.AddParam("batch_codes",batch_codes);
				client.AddParam("type","text");
				// Backslashes are doubled first, then single quotes, so a\b's is sent as a\\b''s.
				client.AddParam("body",message.replace("\\", "\\\\").replaceAll("'", "''"));
				client.AddParam("feedback_reply","0");
				client.AddParam("filename","");
				client.AddParam("topic_title","");
				client.AddParam("topic_body","");
				client.AddParam("topic_date_array","");
				client.AddParam("topic_time_array","");
				client.AddParam("topic_details_array","");
				client.AddParam("created_at",timestamp);
				client.AddParam("scheduled_at",stimestamp);
				client.AddParam("timezone",timezone);
				// The request goes as a form-encoded POST; getResponse supplies the body parsed in
				// onPostExecute.
				client.Execute(RestClient.RequestMethod.POST);
				s=client.getResponse();
			}
			catch(Exception ex)
			{
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			pd.dismiss();
			try
			{
				// Expects a JSON object with a boolean "error" and a string "message"; on error
				// only a toast appears and the form keeps its content.
				JSONObject jObject=new JSONObject(result);
				boolean error=jObject.getBoolean("error");
				if(error==true)
				{
					String message=jObject.getString("message");
					mf.showToast(message);
				}
				else
				{
					String msg=jObject.getString("message");
					mf.showToast(msg);
						
					String batch_codes="";
					for(int k=0;k<mSelectedItems.size();k++)
					{	
						batch_codes=batch_codes+","+String.valueOf(mSelectedItems.get(k));
					}
					
					// substring(1) drops the leading comma; the selection held at least one code
					// when sendMessage started the task.
					batch_codes=batch_codes.substring(1, batch_codes.length());
					
					//storing the sent message locally
					dba.insert12("0",tid,batch_codes,"text",message,"","","","0","","","",timestamp,stimestamp,"1","1","100");
					
					//refresh sent messages list tab.
					Intent intent = new Intent();
					intent.setAction("com.my.arch.fragment4.refresh_list");
					// Received by this fragment's refresh_list, which calls getDetails and shows
					// the new row.
					activity.sendBroadcast(intent);
					
					// Both buttons reset showd, bs1 and bs2; INVITE first passes the titles and
					// codes to inviteDialog.
					if(showd==true)
					{
						//invite
						AlertDialog.Builder builder=new AlertDialog.Builder(activity);
						builder.setTitle("Alert Message");
						builder.setMessage("You do not have any subscribers in "+bs2+". Ask your students/parents to subscribe to your class.");
						builder.setNegativeButton("INVITE",new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int id)
							{
								mf.inviteDialog(bs2, bs1);
								showd=false;
								bs1="";
								bs2="";
							}
						});
						builder.setPositiveButton("DISMISS", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int id)
							{
								showd=false;
								bs1="";
								bs2="";
								dialog.dismiss();
							}
						});
						dialog=builder.create();
						dialog.show();
					}
					else
					{
						showd=false;
						bs1="";
						bs2="";
					}
					
					
					//Clearing the data in the View
					reset();
				}
			} 
			catch(Exception e)
			{
				// Any exception in parsing, storing or the alert lands here and shows the generic
				// error dialog.
				mf.showDialog(getResources().getString(R.string.str_error_message),getResources().getString(R.string.str_exception));
			}
		}
	}
	
	public void reset()
	{
		// mTitle, mNo and stimestamp are left as they are; opening the picker clears the first two
		// and ticking the box clears stimestamp.
		etMessage.setText("");
		mSelectedItems.clear();
		tv1.setText(R.string.str_batch_select);
		message="";
		// setChecked does not fire the click listener, so unticking here does not open the picker.
		cb.setChecked(false);
		tvDateTime.setText(R.string.str_message_scheduled_at);
		tvDateTime.setVisibility(View.GONE);
	}
	
	public void showList() //setting the adapter to the listview
	{
		// Delegates to setAdapter, which builds a new adapter on every reload.
		setAdapter();
	}
	
	private void setAdapter()
	{
		// The loop length comes from a_mid; every other list has the same size because fillData
		// fills them together.
		for(int i=0;i<a_mid.size();i++)
		{
			a_items.add(new THSentMessagesRecords(a_mid.get(i), a_type.get(i), a_body.get(i), a_feedback_reply.get(i), a_filename.get(i), a_filepath.get(i), a_topic_id.get(i), a_topic_title.get(i), a_topic_body.get(i), a_created_at.get(i), a_scheduled_at.get(i), a_load_status.get(i), a_percentage.get(i)));
		}
		list.setAdapter(new THSentMessagesListAdapter(activity,a_items,tid));
		// Selects the last record in cursor order; reached only from fillData with at least one
		// row, so the index is at least 0.
		list.setSelection(a_items.size()-1);
	}
}
