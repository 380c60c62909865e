/*
 * A screen where a teacher attaches one file, picks one or more batches from the local database
 * and sends the file to those batches, either now or at a chosen future time. Picking a file gives
 * it a 14-character name built from the current timestamp. Images are then re-encoded in
 * BackgroundProcess, optionally compressed, into a copy; other files are copied into the
 * sent-files folder by CopyingTask. Send uploads that copy with AsyncHttpPost, and only when the
 * upload succeeds does AsyncHttpPost2 post the message, store it locally and reset the form. All
 * steps pass state through mutable fields such as fname, ext, filepath, filename, stimestamp and
 * the selection lists, so the order of these steps matters.
 */
package com.my.arch.teacher.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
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
import com.my.arch.apache.CustomMultiPartEntity;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.Logs;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Is its own click listener for the buttons, the checkbox and the date label, dispatching on the
 * view id in onClick.
 */
public class TFragment2 extends Fragment implements View.OnClickListener {

	Activity activity;
	/**
	 * pd is one shared, non-cancelable spinner reused by several tasks, each setting its own
	 * message before showing it; upd is the horizontal upload bar, built anew for each upload.
	 */
	ProgressDialog pd, upd;
	/**
	 * Opened in initViews and never closed here; onResume and every task query it, so they rely on
	 * initViews having run first.
	 */
	TDBAdapter dba;
	MyFunctions mf;
	
	ImageLoaderConfiguration config;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	String[] imageUrls;
	ImageLoadingListener animateFirstListener;
	
	TableRow trFileDetails;
	TextView tvi1, tvi2, tvi3, tvi4, tvi5, tvDateTime;
	EditText etFileName;
	Button btnBatch, btnSet, btnSend, btnAttach, btnCancel;
	AlertDialog dialog2 = null;
	CheckBox cb;
	DatePicker dp;
	TimePicker tp;
	
	/**
	 * Parallel lists filled by refreshUBCs from the same cursor row, so index i in each list, and
	 * in ubc_codes, describes the same batch.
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
	List<CharSequence> ubc_codes = new ArrayList<CharSequence>(); 
	/**
	 * Batches chosen in the dialog: code, title and subscriber count, kept aligned by adding and
	 * removing at the same index in all three.
	 */
	ArrayList<CharSequence> mSelectedItems = new ArrayList<CharSequence>();
	ArrayList<CharSequence> mTitle = new ArrayList<CharSequence>();
	ArrayList<CharSequence> mNo = new ArrayList<CharSequence>();
	
	static final int MSG_TEXT = 0x0000;
	/**
	 * stimestamp is the scheduled send time and is empty when none is picked; bs1 and bs2 hold
	 * comma lists of the codes and titles of chosen batches with no subscribers, and showd says
	 * whether any exist.
	 */
	String api_key = "", display_name = "", profile_photo_filename = "", profile_photo_filepath = "", tid = "", message = "", filename = "", filepath = "", ufilename = "", stimestamp = "", timezone = "", push_id = "", unique_id = "", bs1 = "", bs2 = "";
	boolean showd = false;
	
	int serverResponseCode = 0;
	/**
	 * Held in a field so the Cancel button on the upload dialog can cancel the running upload.
	 */
	AsyncHttpPost asyncHttpPost = null;
	/**
	 * file1 is the picked source, file2 the re-encoded image copy and nfile the copy of a
	 * non-image file in the sent-files folder.
	 */
	File file1 = null, file2 = null, nfile = null;
	String timestamp = "", fname = "", ext = "";
	/**
	 * Suffix 1 describes the copied original and suffix 2 the optimized output; both are shown in
	 * the details row.
	 */
	String zfilename1 = "", zfilesize1 = "", zfiletype1 = "", zfileext1 = "", zfilename2 = "", zfilesize2 = "", zfiletype2 = "", zfileext2 = "";
	/**
	 * compress_path is the working folder that reset2 empties each time an attachment is started
	 * or discarded.
	 */
	String input_path = "", output_path = "", original_path = "", optimized_path = "", compress_path = Constants.COMPRESS_PATH;
	Uri uri;
	/**
	 * 1 means audio and 2 means video; these choose the MIME type used by the two view links after
	 * transcoding.
	 */
	int av1 = 1, av2 = 1;
	
	/**
	 * Reassigned each time the picker opens; its button listeners read the field, so they dismiss
	 * the most recently opened dialog.
	 */
	Dialog dialog1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView must be assigned before initViews, which looks up every view through it.
		rootView = inflater.inflate(R.layout.tlayout_files, container, false);

		initViews();

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the saved language on each resume; the last row of the cursor wins and an
		// empty cursor leaves 0, so English is used. A non-numeric value makes parseInt throw.
		int lang = 0;
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (!cl.isAfterLast()) {
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		cl.close();
		Configuration configs;
		switch(lang) {
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			configs = new Configuration();
	        configs.locale = Locale.ENGLISH;
	        // Only resources loaded after this call use the new locale; text already set on views
	        // keeps the old one.
	        activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			configs = new Configuration();
	        configs.locale = Locale.FRENCH;
	        activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			configs = new Configuration();
	        configs.locale = Locale.ENGLISH;
	        activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		}
	}

	View rootView;
	Context context;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		// Both fields hold the same host activity; context is used only to send the refresh
		// broadcast.
		context = getActivity();
		activity = getActivity();
		mf = new MyFunctions(activity);
		dba = new TDBAdapter(activity);
		dba.open();
		// Picks the locale the same way as onResume, here before any string is read, so the
		// dialogs and labels built in init use it.
		int lang = 0;
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (!cl.isAfterLast()) {
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		Configuration configs;
		switch(lang) {
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			configs = new Configuration();
	        configs.locale = Locale.ENGLISH;
	        activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			configs = new Configuration();
	        configs.locale = Locale.FRENCH;
	        activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			configs = new Configuration();
	        configs.locale = Locale.ENGLISH;
	        activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources().getDisplayMetrics());
			break;
		}
		
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// UNIVERSAL IMAGE LOADER SETUP
		config = new ImageLoaderConfiguration.Builder(activity)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();

		// Initialize ImageLoader with configuration. 
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();

		// DISPLAY IMAGE OPTIONS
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
		
		// The details row stays hidden until an image or transcoded file has been processed.
		trFileDetails = (TableRow) rootView.findViewById(R.id.trFileDetails);
		trFileDetails.setVisibility(View.GONE);
		tvi1 = (TextView) rootView.findViewById(R.id.tvi21);
		tvi2 = (TextView) rootView.findViewById(R.id.tvi22);
		tvi3 = (TextView) rootView.findViewById(R.id.tvi23);
		tvi4 = (TextView) rootView.findViewById(R.id.tvi24);
		// onClick has no case for these two ids, so tapping them does nothing until
		// BackgroundProcess or transcodingFinished installs its own listeners.
		tvi4.setOnClickListener(this);
		tvi5 = (TextView) rootView.findViewById(R.id.tvi25);
		tvi5.setOnClickListener(this);
		tvDateTime = (TextView) rootView.findViewById(R.id.tvDateTime2);
		tvDateTime.setOnClickListener(this);
		// Hidden until the schedule checkbox is checked.
		tvDateTime.setVisibility(View.GONE);
		etFileName = (EditText) rootView.findViewById(R.id.etFileName2);
		btnBatch = (Button) rootView.findViewById(R.id.btnBatch2);
		btnBatch.setOnClickListener(this);
		btnSend = (Button) rootView.findViewById(R.id.btnSend2);
		btnSend.setOnClickListener(this);
		btnAttach = (Button) rootView.findViewById(R.id.btnAttach2);
		btnAttach.setOnClickListener(this);
		cb = (CheckBox) rootView.findViewById(R.id.cb2);
		cb.setOnClickListener(this);
		
		// Runs last because it uses dba and shows no UI until the views exist.
		init();
	}
	
	private void init() {
		// Indeterminate and not cancelable, so the screen is blocked while any task shows it.
		pd = new ProgressDialog(activity);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		
		// An absent key gives an empty api_key, which is still sent with the message request.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		api_key = settings.getString("api_key", "");
		// Reads profile row 1; the last row wins, and if there is none the fields keep their empty
		// defaults. tid and timezone go into the message request.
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
		
		// Loads the batch lists now so the batch dialog and send path have data.
		refreshUBCs();
	}
	
	/**
	 * Clears and reloads every batch list in cursor order, keeping the indexes aligned; the label
	 * has the form title plus code in brackets, so title Math with code M1 gives "Math (M1)".
	 */
	public void refreshUBCs() {
		clearAll();
		
		Cursor c = dba.selectAll3();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			String bid = c.getString(c.getColumnIndex("bid"));
			String tid = c.getString(c.getColumnIndex("tid"));
			String batch_code = c.getString(c.getColumnIndex("batch_code"));
			String password = c.getString(c.getColumnIndex("password"));
			String title = c.getString(c.getColumnIndex("title"));
			String reference = c.getString(c.getColumnIndex("reference"));
			String verification = c.getString(c.getColumnIndex("verification"));
			String created_at = c.getString(c.getColumnIndex("created_at"));
			String changed_at = c.getString(c.getColumnIndex("changed_at"));
			String no_of_subscribers = c.getString(c.getColumnIndex("no_of_subscribers"));
			String status = c.getString(c.getColumnIndex("status"));
			a_bid.add(bid);
			a_tid.add(tid);
			a_scode.add(batch_code);
			a_pwd.add(password);
			a_title.add(title);
			a_refer.add(reference);
			a_verf.add(verification);
			a_created.add(created_at);
			a_changed.add(changed_at);
			a_nos.add(no_of_subscribers);
			a_status.add(status);
			ubc_codes.add(title + " (" + batch_code + ")");
			
			c.moveToNext();
		}
	}

	
	/**
	 * Clears the eleven row lists and the labels, but not the three selection lists; the batch
	 * button clears those itself before reloading.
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

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the schedule label reopens the picker to change an already chosen time without
		// first clearing it.
		case R.id.tvDateTime2:
			dialog1 = new Dialog(activity);
			dialog1.setContentView(R.layout.tdialog_future_message);
			// Not cancelable, so only Set with a valid time or Cancel closes it.
			dialog1.setCancelable(false);
			dialog1.setTitle(R.string.str_message_datetime_set);
			dp = (DatePicker) dialog1.findViewById(R.id.datePicker1);
			tp = (TimePicker) dialog1.findViewById(R.id.timePicker1);
			btnSet = (Button) dialog1.findViewById(R.id.btnDialog1);
			btnSet.setText(R.string.str_set);
			btnSet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int year = dp.getYear();
					// DatePicker months count from 0, so adding 1 gives the 1 to 12 that
					// convertToTimestamp receives.
					int month = dp.getMonth()+1;
					int date = dp.getDayOfMonth();
					int hour = tp.getCurrentHour();
					int minutes = tp.getCurrentMinute();
					
					stimestamp = mf.convertToTimestamp(year, month, date, hour, minutes);
					timestamp = mf.getTimestamp();
					// Keeps the first 17 characters of the current time and appends "00", so the
					// current time is compared at the same precision as the picked time, which has
					// no seconds. A shorter string would throw.
					timestamp = timestamp.substring(0, 17) + "00";
					
					// A result of -1 is taken as a time not in the future; the alert is shown and
					// the picker stays open for another choice, while any other result accepts the
					// time.
					if(mf.findDifference(timestamp, stimestamp) == -1){
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_message_datetime_select_future));
					} else {
						String date_only 	= mf.getDateOnly(stimestamp);
						String month_only 	= mf.getMonthOnly(stimestamp);
						String month_words 	= mf.getMonthWords(Integer.parseInt(month_only));
						String year_only 	= mf.getYearOnly(stimestamp);
						String time 		= mf.getTime(stimestamp);
						// The label is built from parts returned by mf, with " on " and ", " added
						// as fixed English text whatever the locale.
						tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at)+" "+time+" on "+month_words+" "+date_only+", "+year_only);
						dialog1.dismiss();
					}
				}
			});
			// Cancel only closes the dialog; stimestamp keeps whatever value it already had.
			btnCancel = (Button) dialog1.findViewById(R.id.btnDialog2);
			btnCancel.setText(R.string.str_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog1.dismiss();
				}
			});
			dialog1.show();
			break;
			
		case R.id.cb2:
			// Checking starts a new pick, so no earlier time or send time is kept. Unchecking
			// hides the label; sending without the box checked stamps the message for now.
			if(cb.isChecked()){
				stimestamp = "";
				tvDateTime.setVisibility(View.VISIBLE);
				// Same picker dialog and Set and Cancel handling as the date-label case.
				dialog1 = new Dialog(activity);
				dialog1.setContentView(R.layout.tdialog_future_message);
				dialog1.setCancelable(false);
				dialog1.setTitle(R.string.str_message_datetime_set);
				dp = (DatePicker) dialog1.findViewById(R.id.datePicker1);
				tp = (TimePicker) dialog1.findViewById(R.id.timePicker1);
				btnSet = (Button) dialog1.findViewById(R.id.btnDialog1);
				btnSet.setText(R.string.str_set);
				btnSet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int year = dp.getYear();
						int month = dp.getMonth()+1;
						int date = dp.getDayOfMonth();
						int hour = tp.getCurrentHour();
						int minutes = tp.getCurrentMinute();
						
						stimestamp = mf.convertToTimestamp(year, month, date, hour, minutes);
						timestamp = mf.getTimestamp();
						timestamp = timestamp.substring(0, 17) + "00";
						
						if(mf.findDifference(timestamp, stimestamp) == -1){
							mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_message_datetime_select_future));
						} else {
							String date_only 	= mf.getDateOnly(stimestamp);
							String month_only 	= mf.getMonthOnly(stimestamp);
							String month_words 	= mf.getMonthWords(Integer.parseInt(month_only));
							String year_only 	= mf.getYearOnly(stimestamp);
							String time 		= mf.getTime(stimestamp);
							tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at)+" "+time+" on "+month_words+" "+date_only+", "+year_only);
							dialog1.dismiss();
						}
					}
				});
				btnCancel = (Button) dialog1.findViewById(R.id.btnDialog2);
				btnCancel.setText(R.string.str_cancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog1.dismiss();
					}
				});
				dialog1.show();
			} else {
				tvDateTime.setVisibility(View.GONE);
			}
			break;
		case R.id.btnAttach2:
			try {
				// Clears the previous attachment and empties the working folder before the picker
				// opens; request code 0 is the only one onActivityResult handles.
				reset2();
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("*/*");
				startActivityForResult(i, 0);
			} catch (Exception e){
				mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
			}
			break;
		case R.id.btnSend2:
			// Checks run in a fixed order: caption not empty, file attached, at least one batch, a
			// schedule if the box is checked, network, then a known extension. The first failure
			// stops the send.
			ufilename = etFileName.getText().toString();
			if(ufilename.length()==0){
				etFileName.setError(getResources().getString(R.string.str_file_error2));
			} else {
				// Whether a file is attached is read from the button text: the default label means
				// none, a label with a dot is the fname.ext set after picking, and any other text
				// gets the same toast.
				if(btnAttach.getText().toString().equals(getResources().getString(R.string.str_file_attach))) {
					mf.showToast(getResources().getString(R.string.str_file_info6));
				} else if(btnAttach.getText().toString().contains(".")) {
					if(mSelectedItems.size()==0){
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_batch_select_please));
					} else {
						// Collects chosen batches whose subscriber count is exactly "0"; with M1
						// (0), M2 (5) and M3 (0) chosen, b1 becomes "M1, M3", count is 2 and showd
						// is true. substring(2) drops the leading ", ".
						int count = 0;
						String b1 = "", b2 = "";
						for(int i=0; i<mNo.size(); i++){
							if(mNo.get(i).equals("0")){
								count++;
								b1 = b1+", "+String.valueOf(mSelectedItems.get(i));
								b2 = b2+", "+String.valueOf(mTitle.get(i));
							}
						}
						if(b1.length()!=0) b1 = b1.substring(2, b1.length());
						if(b2.length()!=0) b2 = b2.substring(2, b2.length());
						bs1 = b1;
						bs2 = b2;
						showd = (count!=0) ? true : false;
						
						if(cb.isChecked()){
							// An empty stimestamp means the box is checked but Set was never
							// accepted.
							if(stimestamp.length()==0){
								mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_message_info7));
							} else {
								if(mf.isConnectingToInternet()){
									// The extension must be in one of the image, audio, video or
									// document lists; anything else is rejected before upload.
									if(Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext) || Arrays.asList(Constants.FILE_AUDIO_TYPES).contains(ext) || Arrays.asList(Constants.FILE_VIDEO_TYPES).contains(ext) || Arrays.asList(Constants.FILE_DOC_TYPES).contains(ext)){
										sendFile();
									} else {
										mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_file_error3));
									}
								} else {
									mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
								}
							}
						} else {
							if(mf.isConnectingToInternet()){
								if(Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext) || Arrays.asList(Constants.FILE_AUDIO_TYPES).contains(ext) || Arrays.asList(Constants.FILE_VIDEO_TYPES).contains(ext) || Arrays.asList(Constants.FILE_DOC_TYPES).contains(ext)){
									sendFile();
								} else {
									mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_file_error3));
								}
							} else {
								mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
							}
						}
					}
				} else {
					mf.showToast(getResources().getString(R.string.str_file_info6));
				}
			}
			break;
		case R.id.btnBatch2:
			// Each opening starts from an empty selection with no items pre-checked, and the list
			// is reloaded so newly stored batches appear.
			mSelectedItems.clear();
			mTitle.clear();
			mNo.clear();
			
			refreshUBCs();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Set the dialog title
			builder.setTitle(R.string.str_batch_select)
			// Specify the list array, the items to be selected by default (null for none),
			// and the listener through which to receive callbacks when items are selected
			.setMultiChoiceItems(ubc_codes.toArray(new CharSequence[ubc_codes.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,
						boolean isChecked) {
					// Checking appends the row's code, title and count; unchecking finds the
					// code's index and removes that index from all three lists. If two rows share
					// a code, indexOf finds the first one.
					if (isChecked) {
						// If the user checked the item, add it to the selected items
						mSelectedItems.add(a_scode.get(which));
						mTitle.add(a_title.get(which));
						mNo.add(a_nos.get(which));
					} else if (mSelectedItems.contains(a_scode.get(which))) {
						// Else, if the item is already in the array, remove it 
						int index = mSelectedItems.indexOf(a_scode.get(which));
						mSelectedItems.remove(index);
						mTitle.remove(index);
						mNo.remove(index);
					}
				}
			})
			// Set the action buttons
			.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// OK only refreshes the button label, so with three batches chosen it reads
					// the batch text followed by "(+3)"; choices already took effect as they were
					// tapped.
					if(mSelectedItems.size()==0){
						btnBatch.setText(R.string.str_batch_select);
					} else {
						btnBatch.setText(getResources().getString(R.string.str_batch)+"(+"+mSelectedItems.size()+")");
					}
				}
			});
			// Create the AlertDialog
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}
	}
	
	private void sendFile() {
		// Images upload file2, the copy written by BackgroundProcess, which must exist and be
		// non-empty.
		if(Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)){
			if (file2.exists() && file2.length()>0) {
			    if(mf.isConnectingToInternet() && file2.exists()){
			    	long length = file2.length();
			    	double p = ((length/1024.0)/1024.0); 
		    		// p*1024*1024 gives back the length in bytes, so the limit is 62,914,560
		    		// bytes; a 10 MB file passes.
		    		if(p*1024L*1024L <= 60*1024L*1024L){
			    		// filepath must be set before AsyncHttpPost is constructed, because the
			    		// task reads it into sourceFile when it is created; filename is later sent
			    		// with the message.
			    		filepath = file2.getAbsolutePath();
			    		filename = file2.getName();
		    			if(mf.isConnectingToInternet()){
		    				asyncHttpPost = new AsyncHttpPost();
		    				asyncHttpPost.execute(Constants.TCOMMON_API + "message_file_upload");
		    			} else {
		    				mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
		    			}
		    		} else {
						mf.showToast(getResources().getString(R.string.str_file_error4));
					}
			    } else {
					mf.showToast(getResources().getString(R.string.str_file_error5));
				}
			} else {
				mf.showToast(getResources().getString(R.string.str_file_error6));
			}
		} else {
			try{
				// compress_file is 1 only after transcodingFinished, in which case the optimized
				// output is sent instead of the picked file.
				if(compress_file==1){
					file1 = new File(optimized_path);
				} else {
					file1 = new File(original_path);
				}
				
				File dir = new File(Constants.FILES_SENT_PATH);
	       		if (!dir.exists()) { dir.mkdirs(); }
	       		// The copy is named fname.ext in the sent-files folder, the same name the message
	       		// record refers to.
	       		nfile = new File(dir, fname+"."+ext);
	       		
       			// If no copy exists, an empty file is created and filled in the background before
       			// uploading; if one already exists, send() uploads without copying.
       			if(!nfile.exists()) {
       				nfile.createNewFile();
       				CopyingTask ct = new CopyingTask();
       				ct.execute("");
				} else {
					send();
				}
			} catch(Exception e) {
				mf.showToast(getResources().getString(R.string.str_exception));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    // A cancelled or failed pick clears the attachment and shows the file error toast.
	    if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
	        case 0:
	        	try{
	        		// mf.getPath turns the returned content URI into a file path; original_path
	        		// keeps it for later copying.
	        		String real_path = mf.getPath(activity, data.getData());
	        		original_path = real_path;
	        		file1 = new File(real_path);
	        		
	        		// Builds the name from the current time: separators become "_" and are then
	        		// removed, keeping the first 14 characters, so "11-22-33 44:55:66.77" gives
	        		// "11223344556677". Fewer than 14 remaining characters throws, which resets
	        		// the attachment through the catch below.
	        		timestamp = mf.getTimestamp();
					fname = timestamp.trim();
					fname = fname.replace('.', '_');
					fname = fname.replace('-', '_');
					fname = fname.replace(' ', '_');
					fname = fname.replace(':', '_');
					String temp = "";
					for(int i=0; i<fname.length(); i++){
						if(fname.charAt(i) != '_') temp += fname.charAt(i);
					}
					fname = temp.substring(0, 14);
					
					ext = mf.getFileExt(file1.getName());
					// For images, YES sits on the negative button and NO on the positive; each
					// sets compress_image before starting BackgroundProcess, which reads it in the
					// background. Closing the dialog with back starts neither.
					if(Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Confirm Message");
						builder.setMessage("Do you want to optimize this Image?");
						builder.setNegativeButton("YES", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int id) {
						    	compress_image = 1;
								BackgroundProcess bp = new BackgroundProcess();
								bp.execute("");
						    }
						});
						builder.setPositiveButton("NO", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int id) {
						    	compress_image = 0;
						    	BackgroundProcess bp = new BackgroundProcess();
								bp.execute("");
						    }
						});
					    AlertDialog dialog = builder.create();
					    dialog.show();
					} else if(Arrays.asList(Constants.FILE_AUDIO_TYPES).contains(ext) || Arrays.asList(Constants.FILE_VIDEO_TYPES).contains(ext) || Arrays.asList(Constants.FILE_DOC_TYPES).contains(ext)) {
						btnAttach.setText(fname+"."+ext);
					} else {
						btnAttach.setText(fname+"."+ext);
					}
	        	} catch(Exception e){
	        		// Any failure while handling the pick clears the attachment and shows the same
	        		// file error toast.
	        		try {
						reset2();
						mf.showToast(getResources().getString(R.string.str_file_error1));
					} catch (Exception e1) {
						reset2();
						mf.showToast(getResources().getString(R.string.str_file_error1));
					}
	        	}
	            break;
	        }
	    } else {
	    	try {
				reset2();
				mf.showToast(getResources().getString(R.string.str_file_error1));
			} catch (Exception e) {
				reset2();
				mf.showToast(getResources().getString(R.string.str_file_error1));
			}
	    }
	}
	
	/**
	 * compress_file is set to 1 only by transcodingFinished and back to 0 by reset2;
	 * compress_image holds the choice made in the optimize dialog.
	 */
	int compress_file = 0;
	int compress_image = 0;
	/**
	 * p1 and p2 are display sizes in MB or KB, while pl1 and pl2 are the raw byte counts.
	 */
	double p1 = 0.0, p2 = 0.0, pl1 = 0.0, pl2 = 0.0;
	
	/**
	 * Copies a given audio or video file into the working folder as in.<ext>, records its type and
	 * display size, and fixes the input and output paths that transcodingFinished and the view
	 * links read.
	 */
	public class CopyingTask2 extends AsyncTask<String, String, String> {
		String lcommandStr;
		String real_path = "";
		public CopyingTask2(String real_path_){
			real_path = real_path_;
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_file_optimizing));
			pd.show();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			try{
				File f1 = new File(real_path);
				
				zfileext1 = mf.getFileExt(f1.getName());
				
				String ext2 = "";
				// The branch tests the ext field rather than the copied file's own extension:
				// audio gives av 1 and an .mp3 output, anything else is treated as video with av 2
				// and an .mp4 output.
				if(Arrays.asList(Constants.FILE_AUDIO_TYPES).contains(ext)){
					zfiletype1 = "audio";
					zfiletype2 = "audio";
					String ipath = "";
					ext2 = "mp3";
					ipath = "audio/"+zfileext1;
					av1 = av2 = 1;
				} else {
					zfiletype1 = "video";
					zfiletype2 = "video";
					ext2 = "mp4";
					String type = "";
					type = "video/"+zfileext1;
					av1 = av2 = 2;
				}
				
				File dir = new File(compress_path);
	       		if(!dir.exists()) { dir.mkdirs(); }
				// A fixed name, so each run overwrites the previous copy in the working folder.
				File of = new File(compress_path+"/in."+zfileext1); //this is actual path of file kept for Video Compression
				if(!of.exists()) of.createNewFile();
				
				InputStream in = new FileInputStream(f1); //SRC
				OutputStream out = new FileOutputStream(of); //DESTINATION
		        // Copies in 10 KB chunks until read returns no more bytes.
		        byte[] buf = new byte[10240];
		        int len;
		        while ((len = in.read(buf)) > 0) {
		        	out.write(buf, 0, len);
		        }
		        in.close();
		        out.close();
		        zfilename1 = of.getName();
		        // Sizes up to 1 MB are shown in KBs and larger ones in MBs, rounded to two places:
		        // 524,288 bytes gives 512.0 KBs and 3,145,728 bytes gives 3.0 MBs.
		        long length1 = of.length();
				pl1 = length1;
		    	p1 = ((length1/1024.0)/1024.0); 
				if(p1 <= 1.0){
		    		p1 = (length1/1024.0);
		    	 	double pp = (double)Math.round(p1 * 100) / 100;
		    	 	zfilesize1 = pp+" KBs";
		    	} else {
		    		double pp = (double)Math.round(p1 * 100) / 100;
					zfilesize1 = pp+" MBs";
		    	}
				
				//Command For Video Compression
				input_path = of.getAbsolutePath();
		        lcommandStr = "ffmpeg -y -i /sdcard/videokit/" +of.getName()+ " -strict experimental -s 320x240 -r 25 -vcodec mpeg4 -b 150k -ab 48000 -ac 2 -ar 22050 /sdcard/videokit/out.mp4";
				output_path = compress_path+"/out.mp4";
				// The output path follows the chosen kind, so the view link and
				// transcodingFinished read out.mp3 for audio and out.mp4 for video.
				if(ext2.equals("mp3")){
					lcommandStr = "ffmpeg -y -i /sdcard/videokit/" +of.getName()+ " -ar 44100 -ac 2 -ab 64k -f mp3 /sdcard/videokit/out.mp3";
					output_path = compress_path+"/out.mp3";
				} else {
					lcommandStr = "ffmpeg -y -i /sdcard/videokit/" +of.getName()+ " -strict experimental -s 320x240 -r 25 -vcodec mpeg4 -b 150k -ab 48000 -ac 2 -ar 22050 /sdcard/videokit/out.mp4";
					output_path = compress_path+"/out.mp4";
				}
				
			} catch(Exception e){
				result = e.toString();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			pd.dismiss();
			
			// An empty result means no exception occurred; the error dialog then appears only if
			// no command text was built. Any exception text clears the attachment and shows the
			// error.
			if(result.length()==0){
				if(lcommandStr.length()==0) {
					reset2();
					mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
				}
			} else {
				reset2();
				mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
			}
		}
	}
	
	/**
	 * Copies f into nfile, which must already have been set by sendFile(), then checks the copy is
	 * non-empty, the network is up and the size is within 60 MB. It returns "" on success, having
	 * set filepath and filename, or else a localized error message.
	 */
	public String sendFile(File f) {
		try{
			if(f.exists()) {
				InputStream in = new FileInputStream(f); //SRC
		        OutputStream out = new FileOutputStream(nfile); //DESTINATION
		        byte[] buf = new byte[10240];
		        int len;
		        while ((len = in.read(buf)) > 0) {
		        	out.write(buf, 0, len);
		        }
		        in.close();
		        out.close();
		        
		        if (nfile.exists() && nfile.length()>0) {
				    if(mf.isConnectingToInternet() && nfile.exists()){
				    	long length = nfile.length();
				    	double p = ((length/1024.0)/1024.0);
			    		// The same byte limit as for images: at most 62,914,560 bytes.
			    		if(p*1024L*1024L <= 60*1024L*1024L){
				    		filepath = nfile.getAbsolutePath();
				    		filename = nfile.getName();
							return "";
			    		} else {
			    			return getResources().getString(R.string.str_file_error4);
			    		}
				    } else {
						return getResources().getString(R.string.str_file_error5);
					}
				} else {
					return getResources().getString(R.string.str_file_error6);
				}
			} else {
				return getResources().getString(R.string.str_file_error5);
			}
		} catch(Exception e) {
			return getResources().getString(R.string.str_exception);
		}
	}
	
	/**
	 * Starts the upload to the message_file_upload endpoint; filepath must already point to the
	 * copy.
	 */
	public void send() {
		if(mf.isConnectingToInternet()){
			asyncHttpPost = new AsyncHttpPost();
			asyncHttpPost.execute(Constants.TCOMMON_API + "message_file_upload");
		} else {
			mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
		}
	}
	
	/**
	 * Refuses to post with no chosen batch, then doubles each backslash in message, so a\b becomes
	 * a\\b.
	 */
	private void sendMessage() {
		if(mSelectedItems.size()==0){
			mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_batch_select_please));
		} else {
			message = message.replace("\\", "\\\\");
			if(mf.isConnectingToInternet()){
				callServiceMessageSend();
			} else {
				mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
			}
		}
	}
	
	private void callServiceMessageSend() {
		// Posts to the send_message endpoint; the chosen batches and the file fields set by the
		// upload path must still be in place.
		AsyncHttpPost2 at = new AsyncHttpPost2();
		at.execute(Constants.TCOMMON_API + "send_message");
	}
	
	/**
	 *  AsyncTask Class (Multi Thread)
	 */
	public class AsyncHttpPost2 extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();
			
			// Loads push_id and unique_id from profile row 1 on the main thread before the
			// request; the last row wins.
			Cursor c = dba.selectByID1(1);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				push_id = c.getString(c.getColumnIndex("push_id"));
				unique_id = c.getString(c.getColumnIndex("unique_id"));
				c.moveToNext();
			}
			
			// created_at is the current time; with the box checked and no accepted pick,
			// scheduled_at falls back to the same current time.
			timestamp = mf.getTimestamp();
			if(cb.isChecked()){
				if(stimestamp.length()==0) { stimestamp = timestamp; }
			} else {
				stimestamp = timestamp;
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try{
				// Form-encoded POST built from the fields gathered by the send path.
				RestClient client = new RestClient(params[0]);
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddParam("api_key", api_key);
				client.AddParam("tid", tid);
				
				String batch_codes = "";
				// Joins the chosen codes with commas and no spaces, so [M1, M2, M3] gives
				// "M1,M2,M3".
				for(int k=0; k<mSelectedItems.size(); k++){
					if(k==mSelectedItems.size()-1){
						batch_codes += String.valueOf(mSelectedItems.get(k));
					} else {
						batch_codes += String.valueOf(mSelectedItems.get(k))+",";
					}
				}
				client.AddParam("batch_codes", batch_codes);
				
				// The request type is "image" for image extensions and "file" for all others.
				if(Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)){
					client.AddParam("type", "image");
				} else {
					client.AddParam("type", "file");
				}
				// The caption is sent as the body with each single quote doubled, so it's becomes
				// it''s.
				client.AddParam("body", ufilename.replaceAll("'", "''"));
				client.AddParam("feedback_reply", "0");
				client.AddParam("filename", filename);
				client.AddParam("topic_title", "");
				client.AddParam("topic_body", "");
				client.AddParam("topic_date_array", "");
				client.AddParam("topic_time_array", "");
				client.AddParam("topic_details_array", "");
				client.AddParam("created_at", timestamp);
				client.AddParam("scheduled_at", stimestamp);
				client.AddParam("timezone", timezone);
				// Any exception is swallowed and result stays null; onPostExecute then fails to
				// parse it and shows the generic error.
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
				
			} catch (Exception e) {}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			try{
				// The reply must be JSON with a boolean "error" and a string "message"; a missing
				// key or unparsable text leads to the generic error dialog.
				JSONObject jObject = new JSONObject(result);
				boolean error = jObject.getBoolean("error");
				if(error){
					String message = jObject.getString("message");
					mf.showToast(message);
				} else {
					String message = jObject.getString("message");
					mf.showToast(message);
					
					// Rebuilds the same comma list by prefixing commas and dropping the first
					// character; this needs at least one chosen batch, which sendMessage already
					// checked.
					String batch_codes = "";
					for(int k=0; k<mSelectedItems.size(); k++){
						batch_codes += ","+String.valueOf(mSelectedItems.get(k));
					}
					batch_codes = batch_codes.substring(1, batch_codes.length());
					
					String type = "";
					if(Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)){
						type = "image";
					} else {
						type = "file";
					}
					
					if(type.equals("image")){
						// Stores the sent message locally with the caption, file name and path,
						// both timestamps and fixed values; image and file records differ only in
						// type.
						dba.insert12("0", tid, batch_codes, type, ufilename, "", filename, filepath, "0", "", "", "", timestamp, stimestamp, "1", "1", "100");
					} else if(type.equals("file")) {
						dba.insert12("0", tid, batch_codes, type, ufilename, "", filename, filepath, "0", "", "", "", timestamp, stimestamp, "1", "1", "100");
					}
					Intent intent = new Intent();
					// Tells a listener elsewhere in the app to reload its message list.
					intent.setAction("com.my.arch.fragment4.refresh_list");
					context.sendBroadcast(intent);
					
					// showd and the two lists come from the scan done on Send. INVITE, the
					// negative button, passes titles and codes to mf.inviteDialog, and both
					// buttons clear the flag and lists.
					if(showd) {
						AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
						builder2.setTitle("Alert Message");
						builder2.setMessage("You do not have any subscribers in "+bs2+". Ask your students/parents to subscribe to your class.");
						builder2.setNegativeButton("INVITE", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int id) {
						    	mf.inviteDialog(bs2, bs1);
						    	showd = false;
						    	bs1 = ""; bs2 = "";
						    }
						});
						builder2.setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int id) {
						    	showd = false;
						    	bs1 = ""; bs2 = "";
						    	dialog2.dismiss();
						    }
						});
					    dialog2 = builder2.create();
						dialog2.show();
					} else {
						showd = false;
				    	bs1 = ""; bs2 = "";
					}
					
					// The form is cleared only after a successful send; on an error reply it stays
					// filled so the user can retry.
					reset();
				}
			} catch (Exception e) {
				mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));	
			}
		}
	}
	
	public class AsyncHttpPost extends AsyncTask<String, String, String> {
		/**
		 * Captures filepath when the task object is built, so the caller must set filepath before
		 * constructing it.
		 */
		File sourceFile = new File(filepath);
		/**
		 * Set in doInBackground before the request runs, so progress has a real total to divide
		 * by.
		 */
		long totalSize = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			upd = new ProgressDialog(activity);
			upd.setMessage(getResources().getString(R.string.str_file_info1));
			upd.setIndeterminate(false);
			upd.setMax(100);
			upd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			upd.setCancelable(false);
			// Cancel interrupts the task and closes the bar; a cancelled AsyncTask does not call
			// onPostExecute, so no message is posted.
			upd.setButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	asyncHttpPost.cancel(true);
			    	upd.dismiss();
			    	mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_file_info2));
			    }
			});
			upd.show();
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			// Progress arrives as text and is parsed back into the 0 to 100 bar value.
			upd.setProgress(Integer.parseInt(progress[0]));
		}
		
		@Override
		protected String doInBackground(String... params) {
			try{
				// A path that is not a regular file returns plain text, which fails JSON parsing
				// in onPostExecute and shows the generic error.
				if (!sourceFile.isFile()) {
	        		return "Error: Invalid file!";
	        	} else {
	        		HttpClient httpClient = new DefaultHttpClient();
	    			HttpContext httpContext = new BasicHttpContext();
	    			HttpPost httpPost = new HttpPost(params[0]);
	    			
					try {
						CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
								new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Percent of bytes written: 512,000 of 2,048,000 gives 0.25 and so
								// 25. The float division comes first, so integer truncation does
								// not reduce it to 0.
								publishProgress(""+(int) ((num / (float) totalSize) * 100));
							}
						});
	    				// The file is sent as a single part named uploaded_file.
	    				multipartContent.addPart("uploaded_file", new FileBody(new File(sourceFile.getAbsolutePath())));
	    				// The length is taken after the part is added and before execute, as the
	    				// progress callback needs it.
	    				totalSize = multipartContent.getContentLength();
	    				httpPost.setEntity(multipartContent);
	    				HttpResponse response = httpClient.execute(httpPost, httpContext);
	    				return EntityUtils.toString(response.getEntity());
	    			} catch (Exception e) {
	    				// Request failures are printed and null is returned, which then fails JSON
	    				// parsing and shows the generic error.
	    				System.out.println(e);
	    			}
	    			return null;
	        	}
			} catch (Exception e){
				return e.toString();
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			upd.dismiss();
			try{
				JSONObject jObject = new JSONObject(result);
				boolean error = jObject.getBoolean("error");
				if(error){
					String message = jObject.getString("message");
					mf.showToast(message);
				} else {
					String message = jObject.getString("message");
					mf.showToast(message);
					if(mf.isConnectingToInternet()){
						// A successful upload is followed by the second request that posts the
						// message referring to the uploaded file.
						sendMessage();
					} else {
						mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
					}
				}
			} catch (Exception e) {
				mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));	
			}
		}
	}
	
	
	// copy input file to external directory path
	public class CopyingTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_file_optimizing));
			pd.show();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			try {
				// Runs the copy and checks off the main thread; "" means nfile is ready and
				// filepath and filename are set.
				result = sendFile(file1);
			} catch(Exception e) {
				result = e.toString();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			pd.dismiss();
			// On success the upload starts; any returned text clears the attachment and shows the
			// poor-network dialog, whatever the text says.
			if(result.length()==0){
				send();
			} else {
				reset2();
				mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_poor_network));
			}
		}
	}
	
	/**
	 * Returns the form to its starting state after a successful send: caption, chosen codes,
	 * button labels, file fields, checkbox and schedule label, and it hides the details row.
	 */
	public void reset(){
		etFileName.setText("");
		mSelectedItems.clear();
		btnBatch.setText(getResources().getString(R.string.str_batch_select));
		btnAttach.setText(getResources().getString(R.string.str_file_attach));
		timestamp = "";
		fname = "";
		ext = "";
		filename = "";
		filepath = "";
		ufilename = "";
		cb.setChecked(false);
		tvDateTime.setText(getResources().getString(R.string.str_message_scheduled_at));
		tvDateTime.setVisibility(View.GONE);
		trFileDetails.setVisibility(View.GONE);
	}
	
	/**
	 * Discards the current attachment: clears the file, name, size, path, type and transcoding
	 * fields, restores the attach label and hides the details row. It then creates the working
	 * folder or deletes the entries directly inside it.
	 */
	public void reset2(){
		file1 = null;
		file2 = null;
		timestamp = "";
		fname = "";
		ext = "";
		btnAttach.setText(getResources().getString(R.string.str_file_attach));
		trFileDetails.setVisibility(View.GONE);
		zfilename1 = ""; zfilesize1 = ""; zfiletype1 = ""; zfileext1 = "";
		zfilename2 = ""; zfilesize2 = ""; zfiletype2 = ""; zfileext2 = "";
		input_path = ""; output_path = ""; original_path = ""; optimized_path = "";
		p1 = 0.0; p2 = 0.0; pl1 = 0.0; pl2 = 0.0;
		av1 = 1; av2 = 1;
		compress_file = 0;
		
		File dir = new File(compress_path);
		if (!dir.exists()) dir.mkdirs();
		else {
			String [] files = dir.list();
			// File.delete does not remove a folder that still has contents, so only files and
			// empty folders go.
			for (int i=0; i<files.length; ++i) {//Remove all files
				File file = new File(dir, files[i]);
				file.delete();
			}
		}
	}
	
	/**
	 * Marks the transcoded output as the file to send: compress_file 1 makes sendFile() use
	 * optimized_path. It reads output_path, zfilesize1 and av1 and av2, which CopyingTask2 sets
	 * first.
	 */
	public void transcodingFinished() {
		Logs.v("TEST", "transcodingFinished() from demo client");
		compress_file = 1;
		Logs.v("TEST", "compress_file "+compress_file);
		File f2 = new File(output_path);
		optimized_path = output_path;
		Logs.v("TEST", "optimized_path "+optimized_path);
		zfilename2 = f2.getName();
		Logs.v("TEST", "zfilename2 "+zfilename2);
		zfileext2 = mf.getFileExt(f2.getName());
		Logs.v("TEST", "zfileext2 "+zfileext2);
		// Uses the same KBs or MBs rule as CopyingTask2 for the optimized size.
		long length2 = f2.length();
		pl2 = length2;
		p2 = ((length2/1024.0)/1024.0);
		if(p2 <= 1.0){
    		p2 = (length2/1024.0);
    		double pp = (double)Math.round(p2 * 100) / 100;
    		zfilesize2 = pp+" KBs";
    		Logs.v("TEST", "zfilesize2 "+zfilesize2);
    	} else {
    		double pp = (double)Math.round(p2 * 100) / 100;
    		zfilesize2 = pp+" MBs";
    		Logs.v("TEST", "zfilesize2 "+zfilesize2);
    	}
		
		// ext becomes the output's extension, so the send checks, the copy name and the button
		// label all use it.
		ext = zfileext2;
		Logs.v("TEST", "ext "+ext);
		
		trFileDetails.setVisibility(View.VISIBLE);
		tvi1.setText(getResources().getString(R.string.str_file_type)+": ."+zfileext2);
		Logs.v("TEST", "zfileext2 "+zfileext2);
		tvi2.setText(getResources().getString(R.string.str_file_actual_size)+": "+zfilesize1);
		Logs.v("TEST", "zfilesize1 "+zfilesize1);
		tvi3.setText(getResources().getString(R.string.str_file_optimized_size)+": "+zfilesize2);
		Logs.v("TEST", "zfilesize2 "+zfilesize2);
		btnAttach.setText(fname+"."+ext);
		Logs.v("TEST", "fname_ext "+fname+"."+ext);
		tvi4.setText(Html.fromHtml("<u>"+getResources().getString(R.string.str_view)+"</u>"));
		tvi5.setText(Html.fromHtml("<u>"+getResources().getString(R.string.str_view)+"</u>"));
		// The first link opens the copied input and the second opens the output, each with an
		// audio or video type chosen by av1 or av2; any other value does nothing.
		tvi4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (av1) {
				case 1: //audio
					try{
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(input_path)), "audio/*");
						startActivity(intent);
					} catch(Exception e){
						mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
					}
					break;
				case 2: //video
					try{
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(input_path)), "video/*");
						startActivity(intent);
					} catch(Exception e){
						mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
					}
					break;
				}
			}
		});
		tvi5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (av2) {
				case 1: //audio
					try{
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(output_path)), "audio/*");
						startActivity(intent);
					} catch(Exception e){
						mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
					}
					break;
				case 2: //video
					try{
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(output_path)), "video/*");
						startActivity(intent);
					} catch(Exception e){
						mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
					}
					break;
				}
			}
		});
	}
	
	/**
	 * Re-encodes the picked image, compressed when compress_image is 1, and saves it as fname.ext
	 * in the sent-files folder as file2. On the main thread it then fills the details row with
	 * both sizes and view links.
	 */
	public class BackgroundProcess extends AsyncTask<String, String, String> {
		double d1 = 0.0, d2 = 0.0;
		String sd1 = "", sd2 = "";
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			pd.setMessage(getResources().getString(R.string.str_file_optimizing));
			pd.show();
		}
		@Override
		protected String doInBackground(String... params) {
			String res = "";
			try {
				Bitmap bmp = null;
				// A null bitmap from either helper returns "null", which shows the error toast and
				// clears the attachment.
				if(compress_image==1) bmp = mf.compressImage(file1.getAbsolutePath());
				else bmp = mf.getImageBitamp(file1.getAbsolutePath());
				
				if(bmp!=null){
					File dir = new File(Constants.FILES_SENT_PATH);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// A local variable that hides the nfile field; it only ensures the target file
					// exists before the bitmap is saved.
					File nfile = new File(dir, fname+"."+ext);
					if(!nfile.exists()) {
						nfile.createNewFile();
					}
					// Built by joining strings, so this names the same file as the folder and name
					// pair only if FILES_SENT_PATH ends with a separator.
					file2 = new File(Constants.FILES_SENT_PATH+fname+"."+ext);
					mf.saveBitmapToSDBoolean(bmp, dir.getAbsolutePath(), fname+"."+ext);
					
					// Shown in MB to two places, or in KB when at most 1 MB: 2,621,440 bytes gives
					// "2.5MB" and 307,200 bytes gives "300.0KB".
					d1 = ((file1.length()/1024.0)/1024.0); 
					double dd1 = (double)Math.round(d1 * 100) / 100;
					sd1 = dd1+"MB";
			    	if(d1 <= 1.0){
			    		d1 = (file1.length()/1024.0);
			    		dd1 = (double)Math.round(d1 * 100) / 100;
			    		sd1 = dd1+"KB";
			    	}
					d2 = ((file2.length()/1024.0)/1024.0); 
					double dd2 = (double)Math.round(d2 * 100) / 100;
					sd2 = dd2+"MB";
			    	if(d2 <= 1.0){
			    		d2 = (file2.length()/1024.0);
			    		dd2 = (double)Math.round(d2 * 100) / 100;
			    		sd2 = dd2+"KB";
			    	}
				} else {
					res = "null";
				}
			} catch(Exception e){
				res = e.toString();
			}
			return res;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Success shows the type, both sizes and links opening the original file1 and the
			// saved file2; the spinner is dismissed on both outcomes.
			if(result.length() == 0){
				trFileDetails.setVisibility(View.VISIBLE);
				tvi1.setText(getResources().getString(R.string.str_file_type)+": ."+ext);
				tvi2.setText(getResources().getString(R.string.str_file_actual_size)+": "+sd1);
				tvi3.setText(getResources().getString(R.string.str_file_optimized_size)+": "+sd2);
				btnAttach.setText(fname+"."+ext);
				tvi4.setText(Html.fromHtml("<u>"+getResources().getString(R.string.str_view)+"</u>"));
				tvi5.setText(Html.fromHtml("<u>"+getResources().getString(R.string.str_view)+"</u>"));
				tvi4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file1), "image/*");
							startActivity(intent);
						} catch(Exception e){
							mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
						}
					}
				});
				tvi5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file2), "image/*");
							startActivity(intent);
						} catch(Exception e){
							mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
						}
					}
				});
			} else {
				mf.showToast(getResources().getString(R.string.str_file_error7));
				reset2();
			}
			pd.dismiss();
		}
	}
}
