/*
 * Composes a text message, addresses it to one or more batches read from the local database, and
 * posts it to a REST endpoint, either for now or for a date and time picked in a dialog. init
 * loads the profile row, the batch list and the stored quick messages, and registers three
 * broadcast receivers that reload the quick messages, scroll their list to the top, or copy a
 * quick text into the editor. The send menu item validates the input, and sendMessage counts
 * selected batches with no subscribers before AsyncHttpPost runs. On success the message is stored
 * locally, a refresh broadcast is sent, the zero-subscriber batches may be shown in an invite
 * prompt, and reset clears the form. The batch and selection data live in parallel lists that must
 * stay index-aligned.
 */
package com.my.arch.teacher.ui.ui;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.my.arch.teacher.ui.adapters.TQuickMessagesListAdapter;
import com.my.arch.teacher.ui.adapters.TQuickMessagesRecords;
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

import org.json.JSONObject;

public class TActivitySendMessage extends AppCompatActivity implements OnClickListener{
	Activity activity;
	Context context;
	TDBAdapter dba;
	ProgressDialog pd;
	MyFunctions mf;
	AlertDialog dialog = null;

	Dialog futureDialog;
	DatePicker dp;
	TimePicker tp;
	Button btnSet,btnCancel;

	//message
	ListView list;
	/**
	 * Rows handed to the quick-message list adapter; it is created in init before any load and is
	 * rebuilt from a_qid, a_message and a_qstatus on each load.
	 */
	ArrayList<TQuickMessagesRecords> a_items;
	/**
	 * Parallel per-batch columns filled by refreshUBCs; index i in every one of these lists, and
	 * in ubc_codes, describes the same database row.
	 */
	ArrayList<String> a_bid = new ArrayList<String>();
	ArrayList<String> a_tid = new ArrayList<String>();
	ArrayList<String> a_scode = new ArrayList<String>();
	ArrayList<String> a_pwd = new ArrayList<String>();
	ArrayList<String> a_title = new ArrayList<String>();
	ArrayList<String> a_refer = new ArrayList<String>();
	ArrayList<String> a_verf = new ArrayList<String>();
	ArrayList<String> a_created = new ArrayList<String>();
	ArrayList<String> a_changed = new ArrayList<String>();
	ArrayList<String> a_nos = new ArrayList<String>();
	ArrayList<String> a_status = new ArrayList<String>();
	
	/**
	 * Labels for the batch picker, one per row, in the same order as a_scode, a_title and a_nos,
	 * so the picker's which index can be used directly on those lists.
	 */
	List<CharSequence> ubc_codes = new ArrayList<CharSequence>();
	/**
	 * Codes, titles and subscriber counts of the currently checked batches, kept index-aligned so
	 * that one index can be removed from all three.
	 */
	ArrayList<CharSequence> mSelectedItems = new ArrayList<CharSequence>();
    ArrayList<CharSequence> mTitle = new ArrayList<CharSequence>();
    ArrayList<CharSequence> mNo = new ArrayList<CharSequence>();
	EditText etMessage;
	TextView tv1,tvDateTime;
	TableRow tr1;
	CheckBox cb;
	
	//others
	String api_key="",display_name="",profile_photo_filename="",profile_photo_filepath="";
	String tid="";
	/**
	 * stimestamp is the scheduled send time; it stays empty until the picker's Set button accepts
	 * a time or onPreExecute fills it in.
	 */
	String message="",push_id="",unique_id="",timestamp="",stimestamp="",timezone="";
	/**
	 * Carries the codes (bs1) and titles (bs2) of selected batches with zero subscribers, and
	 * whether to warn about them (showd), from sendMessage to onPostExecute.
	 */
	String bs1="",bs2="";boolean showd=false;
	
	//image
	ImageLoadingListener animateFirstListener;
	DisplayImageOptions options;
	ImageLoaderConfiguration config;
	ImageLoader imageLoader;
	String[] imageUrls;
	
	//quick messages
	ArrayList<String> a_id = new ArrayList<String>();
	ArrayList<String> a_qid = new ArrayList<String>();
	ArrayList<String> a_message = new ArrayList<String>();
	ArrayList<String> a_qstatus = new ArrayList<String>();
	
	public void showList()
	{
		setAdapter();
	}

	/**
	 * Turns the parallel quick-message lists into records, attaches a new adapter, and scrolls to
	 * the last row. It is only reached through fillData, which runs only when the cursor has rows,
	 * so a_items is never empty at the setSelection call.
	 */
	private void setAdapter()
	{
		for(int i=0;i<a_qid.size();i++)
		{
			// The lists are read by the same index because fillData appends exactly one value to
			// each per row; the third argument is always "1".
			a_items.add(new TQuickMessagesRecords(a_qid.get(i), a_message.get(i),"1",a_qstatus.get(i)));
		}

		list.setAdapter(new TQuickMessagesListAdapter(activity, a_items,tid));
		list.setSelection(a_items.size() - 1);
	}
	
	/**
	 * Clears the record list along with its source columns, so a reload from the retry broadcast
	 * rebuilds the list rather than appending duplicates.
	 */
	private void clearAll2()
	{
		a_items.clear();
		a_id.clear();
		a_qid.clear();
		a_message.clear();
		a_qstatus.clear();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// These must pair with the three registerReceiver calls in init. The database is closed
		// last because the retry receiver queries it through getDetails.
		unregisterReceiver(retry);
		unregisterReceiver(gotop);
		unregisterReceiver(quicktext);
		dba.close();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		//check language
		int lang=0;		
		// Only the last row's language value is kept. An empty cursor leaves lang at 0 (English),
		// and a value that is not a number throws NumberFormatException.
		Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();	
		while(cl.isAfterLast()==false)
		{
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		// 0 selects English, 1 selects French, and any other value falls back to English. Because
		// onResume runs after onCreate, this database choice is applied after the preference-based
		// one in init.
		switch(lang)
		{
			case 0:
			{
				Locale loc=Locale.ENGLISH;
				Locale.setDefault(loc);
				Configuration configs=new Configuration();
				configs.locale = Locale.ENGLISH;
				activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());				
				break;
			}
			case 1:
			{
				Locale locs=Locale.FRENCH;
				Locale.setDefault(locs);
				Configuration configs=new Configuration();
				configs.locale = Locale.FRENCH;
				activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());				
				break;
			}
			default:
			{
				Locale loc=Locale.ENGLISH;
				Locale.setDefault(loc);
				Configuration configs=new Configuration();
				configs.locale = Locale.ENGLISH;
				activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());				
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Display getOrient = getWindowManager().getDefaultDisplay();
	    // Every branch requests portrait, so the activity is locked to portrait whatever the
	    // screen's proportions.
	    if (getOrient.getWidth() == getOrient.getHeight())
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    else
	        if (getOrient.getWidth() < getOrient.getHeight())
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        else
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
		setContentView(R.layout.tlayout_message3);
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
		context=this;
		activity=this;
		mf=new MyFunctions(activity);
		dba=new TDBAdapter(activity);
		dba.open();
		
		//check language
		int lang=0;		
		// Same language lookup as in onResume, applied here so the strings read during init
		// already use the stored language.
		Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();	
		while(cl.isAfterLast()==false)
		{
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		switch(lang)
		{
			case 0:
			{
				Locale loc=Locale.ENGLISH;
				Locale.setDefault(loc);
				Configuration configs=new Configuration();
				configs.locale = Locale.ENGLISH;
				activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());				
				break;
			}
			case 1:
			{
				Locale locs=Locale.FRENCH;
				Locale.setDefault(locs);
				Configuration configs=new Configuration();
				configs.locale = Locale.FRENCH;
				activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());				
				break;
			}
			default:
			{
				Locale loc=Locale.ENGLISH;
				Locale.setDefault(loc);
				Configuration configs=new Configuration();
				configs.locale = Locale.ENGLISH;
				activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());				
				break;
			}
		}

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle("Send Message");
		bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		
		//image loader
	    animateFirstListener=new MyFunctions.AnimateFirstDisplayListener();
		// The shared ImageLoader is initialised with this config and its disk and memory caches
		// are emptied on every activity creation. The display options use the profile icon for
		// loading, empty and failed images, with corners rounded to a radius of 10.
		config = new ImageLoaderConfiguration.Builder(this).
				threadPriority(Thread.NORM_PRIORITY - 2).
				denyCacheImageMultipleSizesInMemory().
				diskCacheFileNameGenerator(new Md5FileNameGenerator()).
				tasksProcessingOrder(QueueProcessingType.LIFO).
				build();
		imageLoader=ImageLoader.getInstance();
		imageLoader.init(config);
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.sicon_profile).showImageForEmptyUri(R.drawable.sicon_profile).showImageOnFail(R.drawable.sicon_profile).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(10)).build();
		
		pd=new ProgressDialog(activity);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
	
		tvDateTime=(TextView)activity.findViewById(R.id.mtvDateTime1);
		tvDateTime.setOnClickListener(this);
		tvDateTime.setVisibility(View.GONE);
		etMessage=(EditText)activity.findViewById(R.id.metMessage11);
		tv1=(TextView)activity.findViewById(R.id.mtv1);
		tr1=(TableRow)activity.findViewById(R.id.mtr1);
		tr1.setOnClickListener(this);
		cb=(CheckBox)activity.findViewById(R.id.mcb1);
		cb.setOnClickListener(this);
		
		api_key=PreferenceManager.getDefaultSharedPreferences(this).getString("api_key", "");

		// Reads the profile row with id 1; if several rows come back, the values of the last one
		// win. tid and timezone are later sent with every message.
		Cursor c = dba.selectByID1(1);
		c.moveToFirst();
		while (c.isAfterLast() == false)
		{
			display_name = c.getString(c.getColumnIndex("display_name"));
			tid = c.getString(c.getColumnIndex("tid"));
			profile_photo_filename = c.getString(c.getColumnIndex("profile_photo_filename"));
			profile_photo_filepath = c.getString(c.getColumnIndex("profile_photo_filepath"));
			timezone = c.getString(c.getColumnIndex("timezone"));

			c.moveToNext();
		}
		
		//check language change
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(activity);
		// A second language source: the "list" preference, defaulting to "English(Default)". The
		// default Locale is set to English whatever the value, and the configuration locale is set
		// only for the two recognised values.
		String values=settings.getString("list", "English(Default)");
		Locale locs=Locale.ENGLISH;
		Locale.setDefault(locs);
		Configuration configs=new Configuration();
		if(values.equals("English(Default)"))
		{
			configs.locale = Locale.ENGLISH;
		}
		else if(values.equals("French"))
		{
			configs.locale = Locale.FRENCH;
		}
		activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
		
		//fill data
		refreshUBCs();
		
		//initialise lists
		list = (ListView)activity.findViewById(R.id.mlist1);
		a_items = new ArrayList<TQuickMessagesRecords>();
		
		//broadcast receiver1
        IntentFilter filter1 = new IntentFilter("com.my.arch.retry");
    	activity.registerReceiver(retry, filter1);
    	
    	//broadcast receiver2
        IntentFilter filter2 = new IntentFilter("com.my.arch.gotop");
    	activity.registerReceiver(gotop, filter2);
		
    	//broadcast receiver3
        IntentFilter filter3 = new IntentFilter("com.my.arch.quicktext");
    	activity.registerReceiver(quicktext, filter3);
    	
		//get details
		getDetails();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.taction_menu4, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home: 
				this.finish();
				break;
			// Order of checks: an empty body puts an error on the field; with scheduling on but no
			// time set, an alert is shown instead of sending; otherwise sendMessage runs its own
			// batch and network checks.
			case R.id.msend:
			{
				//send message
				message=etMessage.getText().toString();
				if (message.length()==0)
				{
					etMessage.setError(getResources().getString(R.string.str_message_error1));
				}
				else
				{
					if(cb.isChecked())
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
						//call service function to send message
						sendMessage();
					}
				}
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Reloads the quick messages from the database. Any exception is swallowed, so a failed reload
	 * leaves the current list as it was.
	 */
	private BroadcastReceiver retry = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				getDetails();
			}
			catch(Exception e)
			{}
		}     
	};
	
	/**
	 * Scrolls the quick-message list to its first row.
	 */
	private BroadcastReceiver gotop = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				list.setSelection(0);
			}
			catch(Exception e)
			{}
		}     
	};
	
	/**
	 * Puts the "quicktext" extra into the message editor. An intent with no extras throws inside
	 * the try, and the editor is left unchanged.
	 */
	private BroadcastReceiver quicktext = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String quicktext=intent.getExtras().getString("quicktext");
				etMessage.setText(quicktext);
			}
			catch(Exception e)
			{}
		}     
	};

	private void getDetails()
	{
		clearAll2();	 
		// Nothing is loaded for an empty table. The lists were just cleared, yet the adapter from
		// an earlier load stays attached to the now-empty a_items.
		Cursor c=dba.selectAll13();
	    if(c.getCount()!=0)
	    {
	    	fillData(c);
	    }	    
	}
	
	/**
	 * Appends one value per row to each of the four parallel lists, keeping them equal in length,
	 * then hands them to showList.
	 */
	private void fillData(Cursor c)
	{
		c.moveToFirst();
		while(c.isAfterLast()==false)
		{
			String id=c.getString(c.getColumnIndex("id"));
			String qid=c.getString(c.getColumnIndex("qid"));
			String message=c.getString(c.getColumnIndex("message"));
			String status=c.getString(c.getColumnIndex("status"));
			
			a_id.add(id);
			a_qid.add(qid);
			a_message.add(message);
			a_qstatus.add(status);
			
			c.moveToNext();
		}	
		showList();	
	}
	
	/**
	 * Rebuilds all batch columns from selectAll3 in row order and builds picker labels as title
	 * followed by the code in brackets; for example, title "Math" with code "M101" gives "Math
	 * (M101)".
	 */
	public void refreshUBCs()
	{
		clearAll();
		Cursor c=dba.selectAll3();		
		c.moveToFirst();
		while(c.isAfterLast()==false)
		{
			String bid=c.getString(c.getColumnIndex("bid"));
			String btid=c.getString(c.getColumnIndex("tid"));
			String scode=c.getString(c.getColumnIndex("batch_code"));
			String pwd=c.getString(c.getColumnIndex("password"));
			String title=c.getString(c.getColumnIndex("title"));
			String refer=c.getString(c.getColumnIndex("reference"));		
			String verf=c.getString(c.getColumnIndex("verification"));
			String created=c.getString(c.getColumnIndex("created_at"));
			String changed=c.getString(c.getColumnIndex("changed_at"));
			String nos=c.getString(c.getColumnIndex("no_of_subscribers"));
			String status=c.getString(c.getColumnIndex("status"));
			
			a_bid.add(bid);
			a_tid.add(btid);
			a_scode.add(scode);
			a_pwd.add(pwd);
			a_title.add(title);
			a_refer.add(refer);	
			a_verf.add(verf);
			a_created.add(created);
			a_changed.add(changed);
			a_nos.add(nos);
			a_status.add(status);
			ubc_codes.add(title+" ("+scode+")");
			
			c.moveToNext();
		}	
	}
	
	private void clearAll()
	{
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
			// Checking the box reveals the schedule label and opens the date/time dialog;
			// unchecking only hides the label and leaves stimestamp as it was.
			case R.id.mcb1:
			{
				if(cb.isChecked())
				{
					tvDateTime.setVisibility(View.VISIBLE);
					
					//show date time picker dialog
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
							int year1=dp.getYear();
							// DatePicker months are zero-based, so adding 1 gives calendar months;
							// for example, March comes back as 2 and becomes 3.
							int month1=dp.getMonth()+1;
							int date1=dp.getDayOfMonth();
							int hour1=tp.getCurrentHour();
							int minutes1=tp.getCurrentMinute();
							
							stimestamp=mf.convertToTimestamp(year1, month1, date1, hour1, minutes1);
							// Keeps the first 17 characters of the current timestamp and appends
							// "00", so the "now" value has zeros in its last two places, like a
							// picked time, which has no seconds.
							timestamp=mf.getTimestamp().substring(0, 17)+"00";
							
							// A result of -1 is treated as the picked time being before now; the
							// dialog stays open so the user can pick again.
							if(mf.findDifference(timestamp, stimestamp)==-1)
							{
								mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_message_datetime_select_future));
							}
							else
							{
								//set time
								String date_only=mf.getDateOnly(stimestamp);
								String month_only=mf.getMonthOnly(stimestamp);
								String month_words=mf.getMonthWords(Integer.parseInt(month_only));
								String year_only=mf.getYearOnly(stimestamp);
								String time=mf.getTime(stimestamp);
								// The label is the scheduled-at string followed by time, month
								// name, day and year, e.g. "... 10:30 on March 5, 2030" for a time
								// the helpers split out.
								tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at)+" "+time+" on "+month_words+" "+date_only+", "+year_only);
								futureDialog.dismiss();
							}
						}
					});
					btnCancel=(Button)futureDialog.findViewById(R.id.btnDialog2);
					btnCancel.setText(R.string.str_cancel);
					btnCancel.setOnClickListener(new OnClickListener()
					{	
						@Override
						public void onClick(View v)
						{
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
			}
			// Tapping the schedule label reopens the same dialog so an already chosen time can be
			// changed; the handlers match the checkbox case.
			case R.id.mtvDateTime1:
			{
				//show date time picker dialog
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
						int year1=dp.getYear();
						int month1=dp.getMonth()+1;
						int date1=dp.getDayOfMonth();
						int hour1=tp.getCurrentHour();
						int minutes1=tp.getCurrentMinute();
						
						stimestamp=mf.convertToTimestamp(year1, month1, date1, hour1, minutes1);
						timestamp=mf.getTimestamp().substring(0, 17)+"00";
						
						if(mf.findDifference(timestamp, stimestamp)==-1)
						{
							mf.showDialog(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_message_datetime_select_future));
						}
						else
						{
							//set time
							String date_only=mf.getDateOnly(stimestamp);
							String month_only=mf.getMonthOnly(stimestamp);
							String month_words=mf.getMonthWords(Integer.parseInt(month_only));
							String year_only=mf.getYearOnly(stimestamp);
							String time=mf.getTime(stimestamp);
							tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at)+" "+time+" on "+month_words+" "+date_only+", "+year_only);
							futureDialog.dismiss();
						}
					}
				});
				btnCancel=(Button)futureDialog.findViewById(R.id.btnDialog2);
				btnCancel.setText(R.string.str_cancel);
				btnCancel.setOnClickListener(new OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						futureDialog.dismiss();
					}
				});
				futureDialog.show();
				break;
			}
			case R.id.mtr1:
			{
				//initialise
				mSelectedItems.clear();
				mTitle.clear();
				mNo.clear();
				
				//select ubcs
				refreshUBCs();				
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        builder.setTitle(R.string.str_batch_select);
		        builder.setMultiChoiceItems(ubc_codes.toArray(new CharSequence[ubc_codes.size()]), null,new DialogInterface.OnMultiChoiceClickListener()
		        {
		               @Override
		               public void onClick(DialogInterface dialog, int which,boolean isChecked)
		               {
		                   if (isChecked)
		                   {
		                       // If the user checked the item, add it to the selected items
		                   		mSelectedItems.add(a_scode.get(which));
		                    	mTitle.add(a_title.get(which));
		                    	mNo.add(a_nos.get(which));
		                   }
		                   else if (mSelectedItems.contains(a_scode.get(which)))
		                   {
		                       // Else, if the item is already in the array, remove it 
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
		            		   // Shows the count of selected batches after the batch string, e.g.
		            		   // three batches give the resource text followed by "(+3)".
		            		   tv1.setText(getResources().getString(R.string.str_batch)+"(+"+mSelectedItems.size()+")");
		            	   }
		               }
		        });
		       AlertDialog dialog = builder.create();
		       dialog.show();
		       break;
			}			
		}
	}
	
	private void sendMessage()
	{
		// With no batch selected an alert is shown and nothing is sent. Otherwise selected batches
		// whose subscriber count is the string "0" are collected before the network check.
		if(mSelectedItems.size()==0)
     	{
     		mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_batch_select_please));
     	}
     	else
     	{
     		//check of no of subscribers
     		int count=0;
     		String b1="";
     		String b2="";
     		for(int i=0;i<mNo.size();i++)
     		{
     			if(mNo.get(i).equals("0"))
     			{
     				count++;
     				// Each match is prefixed with ", ", and the first two characters are cut
     				// below; for example, codes A and B build ", A, B", which becomes "A, B".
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
     		// Any zero-subscriber batch makes onPostExecute show the invite prompt after a
     		// successful send.
     		showd = count == 0 ? false : true;
     		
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
	
	private void callServiceMessageSend ()
	{
		// A new task is created on each send, since an AsyncTask instance can be executed only
		// once.
		AsyncHttpPost at=new AsyncHttpPost();
		at.execute(Constants.TCOMMON_API + "send_message");
	}
	
	
	public class AsyncHttpPost extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();		
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();
			
			//get push_id, unique_id and timestamp
			Cursor c=dba.selectByID1(1);
			c.moveToFirst();
			while(c.isAfterLast()==false)
			{
				push_id=c.getString(c.getColumnIndex("push_id"));
				unique_id=c.getString(c.getColumnIndex("unique_id"));
				c.moveToNext();
			}				
			timestamp=mf.getTimestamp();
			
			// An unscheduled message, or a scheduled one with no time set, gets a scheduled time
			// equal to the creation time.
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
		protected String doInBackground(String... param)
		{
			// Any exception while building or running the request leaves response null, and
			// onPostExecute then reports it through its catch block.
			String response=null;
			try
			{
				RestClient client=new RestClient(param[0]);
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddParam("api_key", api_key);	
				client.AddParam("tid", tid);
				String batch_codes="";
				for(int k=0;k<mSelectedItems.size();k++)
				{
					// Joins the selected codes with commas and no trailing comma; for example, X
					// and Y become "X,Y".
					if(k==mSelectedItems.size()-1)
						batch_codes=batch_codes+String.valueOf(mSelectedItems.get(k));
					else
						batch_codes=batch_codes+String.valueOf(mSelectedItems.get(k))+",";
				}
				client.AddParam("batch_codes", batch_codes);
				client.AddParam("type", "text");
				// Backslashes are doubled and single quotes are doubled, so "it's" is sent as
				// "it''s" and "a\b" as "a\\b".
				client.AddParam("body", message.replace("\\", "\\\\").replaceAll("'","''"));
				client.AddParam("feedback_reply", "0");
				client.AddParam("filename","");
				client.AddParam("topic_title", "");
				client.AddParam("topic_body", "");
				client.AddParam("topic_date_array", "");
				client.AddParam("topic_time_array", "");
				client.AddParam("topic_details_array", "");
				// created_at is the full timestamp from onPreExecute; scheduled_at is either the
				// picked time or the same value as created_at.
				client.AddParam("created_at", timestamp);	
				client.AddParam("scheduled_at", stimestamp);	
				client.AddParam("timezone", timezone);
				client.Execute(RestClient.RequestMethod.POST);
				response= client.getResponse();			
			}
			catch(Exception e)
			{}
			return response;			
		}
		
		@Override
	    protected void onPostExecute(String result)
	    {
    		// The progress dialog is dismissed first, so it closes whether the response parses or
    		// not.
    		pd.dismiss();
    		try
    		{
    			// A null or non-JSON result throws here and is shown by the catch block together
    			// with the raw response.
    			JSONObject jObject=new JSONObject(result);
    			boolean error=jObject.getBoolean("error");
    			if(error)
    			{
    				String message=jObject.getString("message");
    				mf.showToast(message);
    			}
    			else
    			{
    				String msg=jObject.getString("message");
    				mf.showToast(msg);
    				
    				// Builds the comma-separated code list with a leading comma and removes it
    				// with substring(1). sendMessage starts the task only when at least one batch
    				// is selected, so the list is not empty here.
    				String batch_codes="";
    				for(int k=0;k<mSelectedItems.size();k++)
    				{
    					batch_codes=batch_codes+","+String.valueOf(mSelectedItems.get(k));
    				}
    				batch_codes=batch_codes.substring(1, batch_codes.length());
    				
    				// Stores a local copy of the sent message. message here is the field holding
    				// the text as the user typed it, because the local of the same name exists
    				// only in the error branch.
    				dba.insert12("0", tid, batch_codes, "text", message, "", "", "","0","", "", "", timestamp, stimestamp,"1", "1","100");
    				
    				//refresh message list
    				Intent k=new Intent();
    				// Tells any receiver registered for this action to reload its message list.
    				k.setAction("com.my.arch.fragment4.refresh_list");
    				sendBroadcast(k);
    				
    				// Both buttons clear showd, bs1 and bs2, as does the else branch, so a warning
    				// is never carried over into the next send.
    				if(showd)
    				{
    					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Alert Message");
						builder.setMessage("You do not have any subscribers in "+bs2+". Ask your students/parents to subscribe to your class.");					
				    	builder.setNegativeButton("INVITE", new DialogInterface.OnClickListener()
				    	{
			                public void onClick(DialogInterface dialog, int id)
			                {
			                	// Passes the titles and the codes of the zero-subscriber batches
			                	// to the invite helper.
			                	mf.inviteDialog(bs2,bs1);			                	
				                showd=false;
				                bs1="";
				                bs2="";
			                }
				    	});
		                	          	
				    	builder.setPositiveButton("DISMISS", new DialogInterface.OnClickListener()
				    	{
				            public void onClick(DialogInterface dialog, int id)
				            {							                		
				                showd=false;
				                bs1="";
				                bs2="";
				                dialog.dismiss();
				            }
				      	});
				        
		                dialog = builder.create();
				        dialog.show();
    				}
    				else
    				{
    					showd=false;
    	                bs1="";
    	                bs2="";
    				}
    				
    				// Runs only after a successful send; on an error response the text and the
    				// selection stay in place so the user can retry.
    				reset();
    			}
    		}
    		catch(Exception e)
    		{
    			mf.showDialog("error", e.toString()+" "+result);
    		}
	    }
	}

	/**
	 * Clears the editor, the batch selection and its label, unticks scheduling and hides the
	 * schedule label; the checkbox change is made in code, so the onClick handler for the box does
	 * not run.
	 */
	public void reset()
	{
		etMessage.setText("");
		mSelectedItems.clear();
		tv1.setText(R.string.str_batch_select);
		message="";
		cb.setChecked(false);
		tvDateTime.setText(R.string.str_message_scheduled_at);
		tvDateTime.setVisibility(View.GONE);
	}
}
