/*
 * Lets the user write a text message, pick one or more batches from the local database, optionally
 * choose a future send time, and post it to a server endpoint; afterwards it offers to share an
 * invitation for any chosen batch with no subscribers. onActivityCreated calls init, which opens
 * the TDBAdapter, applies the stored language, sets up the profile image loader, binds the views
 * and loads the batches into parallel lists. onClick then works through shared fields: the picker
 * dialogs fill stimestamp, the batch chooser fills three selection lists in step, and Send checks
 * the input before sendMessage starts an AsyncHttpPost. That task reads the same fields, shows the
 * server's reply, and calls reset after a successful send.
 */
package com.my.arch.teacher.ui.fragments;

import com.my.arch.other.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.my.arch.R;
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the batch button, send button, schedule checkbox and date label
 * all share the one onClick below, which switches on the clicked view's id.
 */
public class TFragment1 extends Fragment implements OnClickListener {
	//TextViews
	TextView tname, tvDateTime;

	//EditTexts
	EditText etMessage;

	//Buttons
	Button btnSend, btnBatch, btnSet, btnCancel;

	//ImageView
	ImageView imgProf;

	//Other
	CheckBox scheduleCheckBox;
	DatePicker datePicker;
	TimePicker timePicker; 

	//ImageLoader
	ImageLoadingListener animateFirstListener;
	DisplayImageOptions options;
	ImageLoaderConfiguration config;
	ImageLoader imageLoader;
	/**
	 * Holds a single URL, the profile photo built in init.
	 */
	String[] imageUrls;

	/**
	 * Both picker paths replace this field with a fresh dialog. Their Set and Cancel listeners
	 * reach it through the field, so they act on the dialog created most recently.
	 */
	Dialog customDialog;
	/**
	 * Built once in init, shown by AsyncHttpPost.onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog pd;
	MyFunctions mf;
	Context context;
	Activity activity;
	TDBAdapter dba;

	/**
	 * Set by onPostExecute to the no-subscribers alert. The batch chooser in onClick declares a
	 * local of the same name, which hides this field there.
	 */
	AlertDialog dialog = null;

	/**
	 * Parallel lists filled by refreshUBCs. Index i in each of them is the same database row, and
	 * ubc_codes is built in the same loop, so a chooser position can index any of them.
	 */
	ArrayList<String> a_bid = new ArrayList<>();
	ArrayList<String> a_tid = new ArrayList<>();
	ArrayList<String> a_scode = new ArrayList<>();
	ArrayList<String> a_pwd = new ArrayList<>();
	ArrayList<String> a_title = new ArrayList<>();
	ArrayList<String> a_refer = new ArrayList<>();
	ArrayList<String> a_verf = new ArrayList<>();
	ArrayList<String> a_created = new ArrayList<>();
	ArrayList<String> a_changed = new ArrayList<>();
	ArrayList<String> a_nos = new ArrayList<>();
	ArrayList<String> a_status = new ArrayList<>();

	/**
	 * Chooser labels in the form title plus code in brackets, e.g. a row with title "Math" and
	 * batch_code "AB12" gives "Math (AB12)".
	 */
	List<CharSequence> ubc_codes = new ArrayList<>();
	/**
	 * These three lists are kept in step: entry i of each is the code, title and subscriber count
	 * of the same chosen batch, in the order the boxes were ticked.
	 */
	ArrayList<CharSequence> mSelectedItems = new ArrayList<>(); 
	ArrayList<CharSequence> mTitle = new ArrayList<>(); 
	ArrayList<CharSequence> mNo = new ArrayList<>(); 

	//Strings
	String display_name = "", profile_photo_filename = "", profile_photo_filepath = "";
	String tid = "", message = "", push_id = "", unique_id = "";
	/**
	 * timestamp is the current time from MyFunctions and stimestamp the send time. An empty
	 * stimestamp means no time has been picked yet.
	 */
	String timestamp = "", stimestamp = "", timezone = "";
	/**
	 * bs1 and bs2 hold the comma-separated codes and titles of chosen batches whose subscriber
	 * count is "0". showd is true when there is at least one such batch; all three are cleared
	 * once the follow-up alert is answered.
	 */
	String bs1 = "", bs2 = "";
	boolean showd = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it. init finds its widgets through
		// activity.findViewById, which works because init runs from onActivityCreated, after this
		// view has joined the activity's hierarchy.
		View rootView = inflater.inflate(R.layout.tlayout_message, container, false);
		return rootView;
	}

	/**
	 * Reapplies the stored language each time the screen returns. It relies on dba, which init
	 * opened from onActivityCreated; that call comes before onResume in the fragment lifecycle.
	 */
	@Override
	public void onResume() {
		super.onResume();
		int lang = 0; 

		// Reads the "language" column of the rows with id 1. The loop leaves the last row's value;
		// with no rows lang stays 0 (English). A non-numeric value makes Integer.parseInt throw.
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (!cl.isAfterLast()) {
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		cl.close();

		// 1 selects French, and 0 or any other value selects English. Updating the base context's
		// resources makes later getString calls return text in that language.
		switch (lang) {
		case 0:
			//English
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs = new Configuration();
			configs.locale = Locale.ENGLISH;
			activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			//French
			Locale.setDefault(Locale.FRENCH);
			Configuration configs2 = new Configuration();
			configs2.locale = Locale.FRENCH;
			activity.getBaseContext().getResources().updateConfiguration(configs2, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			//English
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs3 = new Configuration();
			configs3.locale = Locale.ENGLISH;
			activity.getBaseContext().getResources().updateConfiguration(configs3, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		init();
	}

	private void init() {
		context = getActivity();
		activity = getActivity();

		mf = new MyFunctions(activity);
		// The adapter is opened once here and kept open, because onResume, refreshUBCs and
		// AsyncHttpPost all query it later.
		dba = new TDBAdapter(activity);
		dba.open();

		int lang = 0; 

		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (!cl.isAfterLast()) {
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		cl.close();

		switch (lang) {
		case 0:
			//English
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs = new Configuration();
			configs.locale = Locale.ENGLISH;
			activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			//French
			Locale.setDefault(Locale.FRENCH);
			Configuration configs2 = new Configuration();
			configs2.locale = Locale.FRENCH;
			activity.getBaseContext().getResources().updateConfiguration(configs2, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			//English
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs3 = new Configuration();
			configs3.locale = Locale.ENGLISH;
			activity.getBaseContext().getResources().updateConfiguration(configs3, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		}

		//ImageLoader initialization.
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// Loads at lowered thread priority, keeps one size of each image in memory, names disk
		// cache files by MD5, and serves the newest request first (LIFO).
		config = new ImageLoaderConfiguration.Builder(activity)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// With both caches emptied, the profile photo below is fetched again instead of being
		// shown from an earlier copy.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();

		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// The profile icon stands in while loading, for an empty URI and on failure. Images are
		// decoded in RGB_565 and drawn with corners rounded by 10.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.sicon_profile)         //Show image while loading from URI.
		.showImageForEmptyUri(R.drawable.sicon_profile) 			  //Shown if URI is empty.
		.showImageOnFail(R.drawable.sicon_profile) 			      //Shown if there is loading failure.
		.resetViewBeforeLoading(true)                       //The view would be reset to the initial state.
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)                            //Accounting EXIF data
		.displayer(new RoundedBitmapDisplayer(10))
		.build();

		// Not cancelable, so it stays up until onPostExecute dismisses it.
		pd = new ProgressDialog(activity);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);

		tname = (TextView) activity.findViewById(R.id.tv_tname1);

		tvDateTime = (TextView) activity.findViewById(R.id.tvDateTime1);
		tvDateTime.setOnClickListener(this);
		// Hidden until the schedule checkbox is ticked.
		tvDateTime.setVisibility(View.GONE);

		imgProf = (ImageView) activity.findViewById(R.id.imgProf1);

		etMessage = (EditText) activity.findViewById(R.id.etMessage1);

		btnBatch = (Button) activity.findViewById(R.id.btnBatch1);
		btnBatch.setOnClickListener(this);

		btnSend = (Button) activity.findViewById(R.id.btnSend1);
		btnSend.setOnClickListener(this);

		scheduleCheckBox = (CheckBox) activity.findViewById(R.id.cb1);
		scheduleCheckBox.setOnClickListener(this);


		// Profile row with id 1. If several rows match, the last one wins. tid and timezone are
		// kept for the post, and the name and photo file name for the header.
		Cursor c = dba.selectByID1(1);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			display_name = c.getString(c.getColumnIndex("display_name"));
			tid = c.getString(c.getColumnIndex("tid"));
			profile_photo_filename = c.getString(c.getColumnIndex("profile_photo_filename"));
			profile_photo_filepath = c.getString(c.getColumnIndex("profile_photo_filepath"));
			timezone = c.getString(c.getColumnIndex("timezone"));
			c.moveToNext();
		} 

		tname.setText(display_name);
		imageUrls = new String[1];
		// The photo URL is the TFILES_API base with the stored file name appended.
		imageUrls[0] = Constants.TFILES_API+profile_photo_filename;
		imageLoader.displayImage(imageUrls[0], imgProf, options, animateFirstListener);

		// A second language pass from the "list" preference, defaulting to "English(Default)". It
		// runs after the database choice above and overrides it.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String values = sp.getString("list", "English(Default)");

		// The default locale becomes English whatever the preference holds. Only the two known
		// values set a locale on the new Configuration.
		Locale.setDefault(Locale.ENGLISH);
		Configuration config = new Configuration();
		if (values.equals("English(Default)")) {
			config.locale = Locale.ENGLISH;
		}
		else if (values.equals("French")) {
			config.locale = Locale.FRENCH;
		}

		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

		// Fills the batch lists so the chooser has items the first time it opens.
		refreshUBCs();

	}

	/**
	 * Rebuilds the batch lists from every row of selectAll3. clearAll runs first, so repeated
	 * calls (each time the chooser opens) do not add duplicates.
	 */
	public void refreshUBCs() {
		clearAll();
		Cursor c = dba.selectAll3();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			String bid = c.getString(c.getColumnIndex("bid"));
			String tid = c.getString(c.getColumnIndex("tid"));
			String scode = c.getString(c.getColumnIndex("batch_code"));
			String pwd = c.getString(c.getColumnIndex("password"));
			String title = c.getString(c.getColumnIndex("title"));
			String refer = c.getString(c.getColumnIndex("reference"));
			String verf = c.getString(c.getColumnIndex("verification"));
			String created = c.getString(c.getColumnIndex("created_at"));
			String changed = c.getString(c.getColumnIndex("changed_at"));
			String nos = c.getString(c.getColumnIndex("no_of_subscribers"));
			String status = c.getString(c.getColumnIndex("status"));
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

			ubc_codes.add(title+" ("+scode+")");

			c.moveToNext();
		}
	}

	/**
	 * Clears only the row lists and labels. The selection lists are cleared separately by the
	 * batch chooser and by reset.
	 */
	private void clearAll() {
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cb1:
			// Unticking only hides the label. The picked time stays in stimestamp, but the send
			// path only uses it while the box is ticked.
			if (scheduleCheckBox.isChecked()) {
				// A new time is picked: no earlier time or send time is kept.
				stimestamp = "";
				tvDateTime.setVisibility(View.VISIBLE);
				// custom dialog
				customDialog = new Dialog(activity);
				customDialog.setContentView(R.layout.tdialog_future_message);
				customDialog.setCancelable(false);
				customDialog.setTitle(R.string.str_message_datetime_set);

				datePicker = (DatePicker) customDialog.findViewById(R.id.datePicker1);
				timePicker = (TimePicker) customDialog.findViewById(R.id.timePicker1);

				btnSet = (Button) customDialog.findViewById(R.id.btnDialog1);
				btnSet.setText(R.string.str_set);
				btnSet.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth() + 1; //Need to add 1.
						int date = datePicker.getDayOfMonth();

						int hour = timePicker.getCurrentHour();
						int minutes = timePicker.getCurrentMinute();

						// The picked date and time become a timestamp string in MyFunctions'
						// format. It is stored before the future check below runs.
						stimestamp = mf.convertToTimestamp(year, month, date, hour, minutes);

						timestamp = mf.getTimestamp();
						// Keeps the first 17 characters of the current timestamp and appends "00",
						// so now is compared at whole-minute precision, the same as the pickers
						// give.
						timestamp = timestamp.substring(0, 17)+"00";

						// A result of -1 is taken as a time in the past: the alert shows and the
						// dialog stays open for another pick. Any other result accepts the time,
						// writes the label and closes the dialog.
						int diff = mf.findDifference(timestamp, stimestamp);
						if(diff == -1) 
							mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_message_datetime_select_future));
						else {
							String date_only = mf.getDateOnly(stimestamp);
							String month_only = mf.getMonthOnly(stimestamp);
							// The month comes back as a numeric string and is turned into its word
							// through getMonthWords.
							String month_words = mf.getMonthWords(Integer.parseInt(month_only));
							String year_only = mf.getYearOnly(stimestamp);
							String time = mf.getTime(stimestamp);
							tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at)+" "+time+" on "+month_words+" "+date_only+", "+year_only);
							customDialog.dismiss();
						} 
					}
				});

				btnCancel = (Button) customDialog.findViewById(R.id.btnDialog2);
				btnCancel.setText(R.string.str_cancel);
				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});

				customDialog.show();
			}
			else
				tvDateTime.setVisibility(View.GONE);		
			break;

		case R.id.tvDateTime1:
			// custom dialog
			customDialog = new Dialog(activity);
			customDialog.setContentView(R.layout.tdialog_future_message);
			customDialog.setCancelable(false);
			customDialog.setTitle(R.string.str_message_datetime_set);

			datePicker = (DatePicker) customDialog.findViewById(R.id.datePicker1);
			timePicker = (TimePicker) customDialog.findViewById(R.id.timePicker1);

			btnSet = (Button) customDialog.findViewById(R.id.btnDialog1);
			btnSet.setText(R.string.str_set);
			btnSet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int year = datePicker.getYear();
					int month = datePicker.getMonth() + 1; //Need to add 1.
					int date = datePicker.getDayOfMonth();

					int hour = timePicker.getCurrentHour();
					int minutes = timePicker.getCurrentMinute();

					stimestamp = mf.convertToTimestamp(year, month, date, hour, minutes);

					timestamp = mf.getTimestamp();
					timestamp = timestamp.substring(0, 17)+"00";

					int diff = mf.findDifference(timestamp, stimestamp);
					if(diff == -1) 
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_message_datetime_select_future));
					else {
						String date_only = mf.getDateOnly(stimestamp);
						String month_only = mf.getMonthOnly(stimestamp);
						String month_words = mf.getMonthWords(Integer.parseInt(month_only));
						String year_only = mf.getYearOnly(stimestamp);
						String time = mf.getTime(stimestamp);
						tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at)+" "+time+" on "+month_words+" "+date_only+", "+year_only);
						customDialog.dismiss();
					} 
				}
			});

			btnCancel = (Button) customDialog.findViewById(R.id.btnDialog2);
			btnCancel.setText(R.string.str_cancel);
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});
			customDialog.show();			
			break;

		case R.id.btnBatch1:
			// Selections start empty and the rows are reloaded, which matches the null
			// checked-items argument below: every box opens unticked.
			mSelectedItems.clear();
			mTitle.clear();
			mNo.clear();
			refreshUBCs();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.str_batch_select); 
			// The item array follows ubc_codes order, so the which index in the listener points at
			// the same row in a_scode, a_title and a_nos.
			builder.setMultiChoiceItems(ubc_codes.toArray(new CharSequence[ubc_codes.size()]), null,
					new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,
						boolean isChecked) {
					if (isChecked) {
						// A tick appends the code, title and subscriber count together, keeping
						// the three lists in step.
						mSelectedItems.add(a_scode.get(which));
						mTitle.add(a_title.get(which));
						mNo.add(a_nos.get(which));
					} else if (mSelectedItems.contains(a_scode.get(which))) {
						// Selection lists are in click order, so locate the entry instead of using the list position
						int index = mSelectedItems.indexOf(a_scode.get(which));
						// Example: ticking items 2 then 0 gives codes [row2, row0]. Unticking item
						// 0 finds it at index 1 and removes index 1 from all three lists.
						mSelectedItems.remove(index);
						mTitle.remove(index);
						mNo.remove(index);
					}
				}
			});

			builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// No selection restores the prompt text. Otherwise the count is appended, e.g.
					// three ticked batches show the batch string followed by "(+3)".
					if(mSelectedItems.size() == 0) 
						btnBatch.setText(R.string.str_batch_select);
					else 
						btnBatch.setText(getResources().getString(R.string.str_batch)+ "(+" +mSelectedItems.size() + ")");
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();     	    	
			break;

		case R.id.btnSend1:
			// Checks run in order: an empty message marks the field with an error, a ticked box
			// without a picked time shows an alert, and only then does sendMessage run.
			message = etMessage.getText().toString();
			if (message.length() == 0) {
				etMessage.setError(getResources().getString(R.string.str_message_error1));
			} else {
				if(scheduleCheckBox.isChecked()) {
					if(stimestamp.length() == 0)
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_message_info7));
					else
						sendMessage();
				} else {
					sendMessage();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Needs at least one chosen batch, and otherwise only shows an alert.
	 */
	private void sendMessage() {
		if (mSelectedItems.size() == 0) {
			mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_batch_select_please));
		} else {
			int count = 0;
			String b1 = "";
			String b2 = "";
			// Collects the chosen batches whose subscriber count is exactly the text "0". Each one
			// is added with a leading ", ", and the first two characters are then cut. Example:
			// codes AB12 ("0"), CD34 ("5"), EF56 ("0") give b1 "AB12, EF56" and count 2.
			for(int i=0; i<mNo.size(); i++) {
				if(mNo.get(i).equals("0")) {
					count++;
					b1 = b1+", "+String.valueOf(mSelectedItems.get(i));
					b2 = b2 +", "+ String.valueOf(mTitle.get(i));
				}
			}
			if(b1.length() != 0)
				b1 = b1.substring(2, b1.length());
			if(b2.length() != 0)
				b2 = b2.substring(2, b2.length());
			bs1 = b1;
			bs2 = b2;
			// showd is true when count is above zero, so the no-subscribers alert appears after a
			// successful send.
			showd = count==0 ? false : true;
			// Doubles each backslash, e.g. a\b becomes a\\b. Single quotes are doubled later in
			// doInBackground.
			message = message.replace("\\", "\\\\");
			// Without a connection only an alert is shown; the message, selection and time all
			// stay for another try.
			if (mf.isConnectingToInternet()) {
				callServiceMessageSend();
			} else {
				mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
			}
		}
	}

	//To perform "Send Message" HttpPost operation
	private void callServiceMessageSend() {
		// A new task is made for each send because an AsyncTask instance can execute only once.
		// onPreExecute runs on the UI thread, doInBackground posts the form on a worker thread,
		// and onPostExecute handles the reply back on the UI thread.
		AsyncHttpPost at = new AsyncHttpPost();
		at.execute(Constants.TCOMMON_API + "push_notification/nfuture_send_message.php");  
	}

	//AsyncTask to perform HttpPost operation
	public class AsyncHttpPost extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();
			Cursor c = dba.selectByID1(1);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				push_id = c.getString(c.getColumnIndex("push_id"));
				unique_id = c.getString(c.getColumnIndex("unique_id"));
				c.moveToNext();
			} 
			// The current time is taken at send. If the box is not ticked, or it is ticked with no
			// time picked, stimestamp becomes that same value, so it is never empty when posted.
			timestamp = mf.getTimestamp();
			
			if(scheduleCheckBox.isChecked()) {
				if(stimestamp.length() == 0)
					stimestamp = timestamp;
			} else {
				stimestamp = timestamp;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Reads message, tid, timezone and the selection lists from the fragment's fields
				// while running off the UI thread.
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(params[0]);

				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("tid", tid));
				postParameters.add(new BasicNameValuePair("type", "text"));
				// Doubles each single quote, e.g. it's becomes it''s, and writes the result back
				// into the message field.
				message = message.replaceAll("'", "''");
				postParameters.add(new BasicNameValuePair("body", message));
				postParameters.add(new BasicNameValuePair("timestamp", timestamp));
				postParameters.add(new BasicNameValuePair("stimestamp", stimestamp));
				postParameters.add(new BasicNameValuePair("timezone", timezone));
				// size is the number of chosen batches, followed by one numbered field per code.
				// Example: two batches give size "2", batch_code0 and batch_code1.
				postParameters.add(new BasicNameValuePair("size", mSelectedItems.size()+""));    	    		
				for(int k=0; k < mSelectedItems.size(); k++) {
					postParameters.add(new BasicNameValuePair("batch_code"+k, mSelectedItems.get(k)+""));
				}

				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
				post.setEntity(formEntity);
				HttpResponse response = client.execute(post);
				// Joins the response body line by line with the system line separator. The
				// trailing separator is trimmed in onPostExecute.
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
				return sb.toString();

			} catch (Exception e) {
				// A failure returns the exception text as the result. It will not parse as JSON,
				// so onPostExecute shows it in the error dialog.
				return e.toString();
			}
		} 

		@Override
		protected void onPostExecute(String result) {
			// The screen was left while the request ran: its dialogs and resources went with it.
			if(!isAdded())
				return;
			// Example: a body of {"response":"success"} leads to the success path. Any other
			// "response" value, or text that is not such a JSON object, is shown raw in an error
			// dialog.
			pd.dismiss();
			String s = result.trim();

			try {
				JSONObject json = new JSONObject(s);
				String res = json.getString("response");
				if(res.equals("success")) {
					mf.showDialog(getResources().getString(R.string.str_message), getResources().getString(R.string.str_message_info1));
					// The alert names the titles in bs2. INVITE shares the codes in bs1 through
					// inviteDialog, and both buttons clear showd, bs1 and bs2.
					if(showd) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Alert Message");
						builder.setMessage("You do not have any subscribers in "+bs2+". Ask your students/parents to subscribe to your class.");
						builder.setNegativeButton("INVITE", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Arguments follow inviteDialog's (title, batch_code) order: the
								// joined titles, then the joined codes.
								inviteDialog(bs2, bs1);
								showd = false;
								bs1 = "";
								bs2 = "";
							}
						});

						builder.setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showd = false;
								bs1 = "";
								bs2 = "";
								dialog.dismiss();

							}
						});
						// Assigns the fragment's dialog field, not the listener's parameter, which
						// is out of scope here.
						dialog = builder.create();
						dialog.show();
					} else {
						showd = false;
						bs1 = "";
						bs2 = "";
					}

					// Runs straight after the dialogs are shown, without waiting for an answer.
					// bs1 and bs2 survive it because reset does not touch them.
					reset();
				}
				else {
					mf.showDialog(getResources().getString(R.string.str_error_message), s);
				}
			} catch (Exception e) {
				mf.showDialog(getResources().getString(R.string.str_error_message), s);
			} 
		}
	}

	/**
	 * setChecked does not fire the checkbox's click listener, so the date label is hidden here
	 * directly. stimestamp is not cleared; the next onPreExecute replaces it while the box is
	 * unticked. mTitle and mNo are cleared the next time the batch chooser opens.
	 */
	public void reset() {
		etMessage.setText("");
		mSelectedItems.clear();
		btnBatch.setText(R.string.str_batch_select);

		message = "";
		scheduleCheckBox.setChecked(false);
		tvDateTime.setText(R.string.str_message_scheduled_at);
		tvDateTime.setVisibility(View.GONE);
	}

	//Dialog to support INVITE event.
	public void inviteDialog(String title, String batch_code) {
		// Three texts: a link only for packages whose name contains "facebook", a short note with
		// the code and title for "twitter", and a longer note with the code for the rest.
		String tvfacebook="http://www.lumio.example/student.html";
		String tvtwitter ="Downlaod @lumioapp app & subscribe to "+batch_code+" for my "+title+" updates.\n\nhttp://www.lumio.example/t";
		String general = "Hello,\n\nI will be using Lumio to inform you about major classroom activities, assignments and overall progress.\n\nDownload the app from the link below & subscribe to the Class Code: "+batch_code+" to connect with me.\n\nhttp://www.lumio.example/android   Android\nhttp://www.lumio.example/ios    iOS\nhttp://www.lumio.example/windows   Windows\n\n";

		List<Intent> targetShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// Lists every activity that accepts plain-text ACTION_SEND. An empty list ends the method
		// with nothing shown.
		List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(shareIntent, 0);

		if (!resInfos.isEmpty()){
			System.out.println("Have package");
			for (ResolveInfo resInfo : resInfos) {
				String packageName = resInfo.activityInfo.packageName;
				Log.i("Package Name", packageName);

				// The checks run in order, so a package whose name matches several tests takes the
				// first match. Each entry is an explicit intent aimed at that one activity.
				if (packageName.contains("twitter")) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, tvtwitter);
					intent.setPackage(packageName);
					targetShareIntents.add(intent);
				}

				else if (packageName.contains("facebook")) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, tvfacebook);
					intent.setPackage(packageName);
					targetShareIntents.add(intent);
				}

				else if (packageName.contains("android.gm")) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, general);
					intent.putExtra(Intent.EXTRA_SUBJECT, "Lumio - Invitation");
					intent.setPackage(packageName);
					targetShareIntents.add(intent);
				}
				
				else {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, general);
					intent.setPackage(packageName);
					targetShareIntents.add(intent);	
				}
			}

			if (!targetShareIntents.isEmpty()) {
				System.out.println("Have Intent");
				// The first intent becomes the chooser's base and is removed from the list, so it
				// is not offered twice. The rest go in EXTRA_INITIAL_INTENTS, letting each app
				// appear with its own text.
				Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Invite via");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
				startActivity(chooserIntent);
			}  else {
				mf.showToast("No applications found to invite.");
			}
		}
	}
}
