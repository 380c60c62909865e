/*
 * Runs a screen where the user attaches a file, gives it a title, picks one or more batches and
 * can set a future send time, then uploads the file and posts a message that refers to it. When
 * the view is created it locks portrait, applies the stored language and checks row 1 of the local
 * account table. Depending on that row it opens login or splash, or refreshes account and batch
 * data from the server and then loads any path passed to the constructor. Images go through
 * BackgroundProcess to make a copy, other files are copied by CopyingTask, and sending chains
 * AsyncHttpPost (multipart upload) into AsyncHttpPost2 (message post and local record). The steps
 * pass their state through shared fields, which reset clears after a send and reset2 clears
 * whenever the attachment is dropped.
 */
package com.my.arch.teacher.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.my.arch.http.RestClient.RequestMethod;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.ui.TActivityLogin;
import com.my.arch.teacher.ui.ui.TActivitySplash;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clicks on the registered views all come through onClick by view id. onClick has no case for tvi4
 * or tvi5, so clicking them does nothing until BackgroundProcess or transcodingFinished gives them
 * their own listeners.
 */
public class TFragmentShareFile extends Fragment implements OnClickListener {

	/**
	 * Both context and activity are set to getActivity() in initViews; context is only used to
	 * send broadcasts.
	 */
	Context context;
	Activity activity;
	/**
	 * Opened once in initViews and then used by init, refreshUBCs and the update and send tasks.
	 */
	TDBAdapter dba;

	MyFunctions mf;
	View rootView;
	ImageLoadingListener animateFirstListener;
	DisplayImageOptions options;
	com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	ImageLoaderConfiguration config;
	/**
	 * input_path and output_path are the transcoder's copied input and its output under
	 * compress_path. original_path is the picked file, and optimized_path is the file sendFile
	 * uses once compress_file is 1. reset2 empties all four.
	 */
	public String input_path = "", output_path = "", original_path = "",
			optimized_path = "";
	/**
	 * Path handed in through the constructor. A non-empty value is loaded as the attachment at the
	 * end of init; an empty one makes init call reset2 instead.
	 */
	public String const_path = "";

	/**
	 * The two source sizes are set by CopyingTask2 and the two optimised sizes by
	 * transcodingFinished; reset2 sets all four back to zero.
	 */
	double sizeMb1, sizeMb2, sizeBytes1, sizeBytes2;

	/**
	 * progressDialog is built in init and shared by the update, copy, optimise and message tasks,
	 * so none of them may start before init has run. uploadProgressDialog is rebuilt for each
	 * upload.
	 */
	ProgressDialog progressDialog, uploadProgressDialog;
	/**
	 * Holds whichever date/time dialog is open at the moment; the Set and Cancel listeners dismiss
	 * it through this field.
	 */
	Dialog dialog;
	TextView tvi1, tvi2, tvi3, tvi4, tvi5, tvDateTime;
	CheckBox checkBox;
	Button btnSend, btnAttach, btnBatch, btnCancel, btnSet;
	EditText etFileName;
	DatePicker datePicker;
	TimePicker timePicker;
	TableRow trFileDetails;
	/**
	 * Kept in a field so that the DISMISS listener of the no-subscriber alert can close the dialog
	 * after it is created.
	 */
	AlertDialog dialog2 = null;

	public TFragmentShareFile() {
		const_path = "";
	}

	/**
	 * Receives a file path to attach. init only reads the path after the account and batch data
	 * are ready.
	 */
	@SuppressLint("ValidFragment")
	public TFragmentShareFile(String path) {
		const_path = path;
		Log.v("TEST", "CONST:" + const_path + " ");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViews looks views up through rootView, so rootView has to be inflated first.
		rootView = inflater.inflate(R.layout.tlayout_files, container,
				false);
		initViews();
		return rootView;
	}

	/**
	 * Binds views and settings in a fixed order: orientation, language, image loader, view
	 * lookups, and finally init. init may call reset2 or getData, and both touch btnAttach and
	 * trFileDetails, so the lookups must come before it.
	 */
	private void initViews() {

		context = getActivity();
		activity = getActivity();

		@SuppressWarnings("deprecation")
		Display display = activity.getWindowManager().getDefaultDisplay();
		// All three branches ask for portrait, so the screen is locked to portrait whatever shape
		// the display has.
		if (display.getWidth() == display.getHeight()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (display.getWidth() < display.getHeight()) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		mf = new MyFunctions(activity);

		dba = new TDBAdapter(activity);
		dba.open();
		int lang = 0;
		Cursor langCursor;
		// Each row overwrites lang, so the last row returned for id 1 wins. If the cursor is
		// empty, lang stays 0 and English is used.
		langCursor = dba.selectByID101(1);
		langCursor.moveToFirst();
		while (!langCursor.isAfterLast()) {
			lang = Integer.parseInt(langCursor.getString(langCursor
					.getColumnIndex("language")));
			langCursor.moveToNext();
		}

		// 0 selects English, 1 selects French, and any other value also falls back to English. The
		// base context's resources are updated, so the language applies to strings read through
		// them later.
		switch (lang) {
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs = new Configuration();
			configs.locale = Locale.ENGLISH;
			activity.getBaseContext()
					.getResources()
					.updateConfiguration(
							configs,
							activity.getBaseContext().getResources()
									.getDisplayMetrics());
			break;
		case 1:
			Locale.setDefault(Locale.FRENCH);
			Configuration configs1 = new Configuration();
			configs1.locale = Locale.FRENCH;
			activity.getBaseContext()
					.getResources()
					.updateConfiguration(
							configs1,
							activity.getBaseContext().getResources()
									.getDisplayMetrics());
			break;
		default:
			Locale.setDefault(Locale.ENGLISH);
			Configuration configs2 = new Configuration();
			configs2.locale = Locale.ENGLISH;
			activity.getBaseContext()
					.getResources()
					.updateConfiguration(
							configs2,
							activity.getBaseContext().getResources()
									.getDisplayMetrics());
			break;
		}

		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// Create global configuration and initialize ImageLoader with it
		config = new ImageLoaderConfiguration.Builder(activity)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		// Initialize ImageLoader with the configuration.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// Both caches are emptied every time this view is built, so images are loaded again
		// afterwards.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();

		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// Every image state (loading, empty Uri, failure) shows the same sicon_profile drawable,
		// with corners rounded by 10.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sicon_profile)
				.showImageForEmptyUri(R.drawable.sicon_profile)
				.showImageOnFail(R.drawable.sicon_profile)
				.resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		trFileDetails = (TableRow) rootView.findViewById(R.id.trFileDetails);

		// The file-details row stays hidden until an optimised copy or a transcoding result has
		// sizes to show.
		trFileDetails.setVisibility(View.GONE);

		tvi1 = (TextView) rootView.findViewById(R.id.tvi21);
		tvi2 = (TextView) rootView.findViewById(R.id.tvi22);
		tvi3 = (TextView) rootView.findViewById(R.id.tvi23);
		tvi4 = (TextView) rootView.findViewById(R.id.tvi24);
		tvi4.setOnClickListener(this);
		tvi5 = (TextView) rootView.findViewById(R.id.tvi25);
		tvi5.setOnClickListener(this);

		tvDateTime = (TextView) rootView.findViewById(R.id.tvDateTime2);
		tvDateTime.setOnClickListener(this);
		// The schedule label is only shown while the checkbox is ticked.
		tvDateTime.setVisibility(View.GONE);
		etFileName = (EditText) rootView.findViewById(R.id.etFileName2);
		btnBatch = (Button) rootView.findViewById(R.id.btnBatch2);
		btnBatch.setOnClickListener(this);
		btnSend = (Button) rootView.findViewById(R.id.btnSend2);
		btnSend.setOnClickListener(this);
		btnAttach = (Button) rootView.findViewById(R.id.btnAttach2);
		btnAttach.setOnClickListener(this);
		checkBox = (CheckBox) rootView.findViewById(R.id.cb2);
		checkBox.setOnClickListener(this);

		// Must be last, because init can start tasks and dialogs that read the views bound above.
		init();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	String api_key = "", display_name = "", profile_photo_filename = "",
			profile_photo_filepath = "", tid = "", message = "", filename = "",
			filepath = "", ufilename = "", stimestamp = "", status = "",
			timezone = "", username = "", password = "", push_id = "",
			unique_id = "", batchCodes = "", batchTitles = "";
	String timestamp = "", fname = "", ext = "";
	boolean showd = false;

	/**
	 * Works out where the user goes next. If row 1 of the account table exists with status "1",
	 * its profile fields are loaded and the data refresh starts. If the status differs, login
	 * opens; if the row count is not exactly 1, splash opens. In both of those cases the activity
	 * is finished.
	 */
	private void init() {
		// Not cancellable, so the user has to wait for whichever task shows it.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getResources().getString(
				R.string.str_wait_loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// api_key comes from default shared preferences, with "" if it is missing; it is sent with
		// every server call here.
		api_key = prefs.getString("api_key", "");

		Cursor cursor = dba.selectByID1(1);
		// Only exactly one row counts as a valid account; zero or several rows go to splash.
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				status = cursor.getString(cursor
						.getColumnIndex("status"));
				cursor.moveToNext();
			}

			if (status.equals("1")) {
				// The cursor is queried again because the loop above has already moved it past the
				// last row.
				cursor = dba.selectByID1(1);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					display_name = cursor.getString(cursor
							.getColumnIndex("display_name"));

					tid = cursor.getString(cursor
							.getColumnIndex("tid"));

					profile_photo_filename = cursor
							.getString(cursor
									.getColumnIndex("profile_photo_filename"));

					profile_photo_filepath = cursor
							.getString(cursor
									.getColumnIndex("profile_photo_filepath"));

					timezone = cursor.getString(cursor
							.getColumnIndex("timezone"));
					username = cursor.getString(cursor
							.getColumnIndex("username"));
					password = cursor.getString(cursor
							.getColumnIndex("password"));
					unique_id = cursor.getString(cursor
							.getColumnIndex("unique_id"));
					push_id = cursor.getString(cursor
							.getColumnIndex("push_id"));

					cursor.moveToNext();
				}

				// When online, the batch refresh and the const_path handling wait for
				// AsyncHttpPostGetUpdate.onPostExecute. When offline, they run at once on the
				// batches already stored.
				if (mf.isConnectingToInternet()) {
					AsyncHttpPostGetUpdate getUpdate = new AsyncHttpPostGetUpdate();
					getUpdate
							.execute(Constants.TCOMMON_API + "get_all_updates");
				} else {
					refreshUBCs();
					Log.v("TEST", const_path + " ");
					// A non-empty constructor path becomes the selected file and goes through
					// getData as if it had been picked.
					if (const_path.length() != 0) {
						selectedFile = new File(const_path);
						getData();
					} else {
						reset2();
					}
				}
			} else {
				// Any status other than "1" sends the user to login, and the activity finishes so
				// this screen is not kept.
				Intent i = new Intent(activity, TActivityLogin.class);
				startActivity(i);
				activity.finish();
				return;
			}
		} else {
			Intent i = new Intent(activity, TActivitySplash.class);
			startActivity(i);
			activity.finish();
			return;
		}

	}

	/**
	 * Posts the stored credentials to get_all_updates. On success it rewrites the local account
	 * row, quick messages and batches, then continues init's attachment handling.
	 */
	public class AsyncHttpPostGetUpdate extends
			AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getResources().getString(
					R.string.str_wait_loading));
			progressDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {
			String s = null;
			try {
				RestClient client = new RestClient(params[0]);
				client.AddHeader("Content-Type",
						"application/x-www-form-urlencoded");
				// The key is sent both as the Authorization header and as a form parameter.
				client.AddHeader("Authorization", api_key);
				client.AddParam("api_key", api_key);
				client.AddParam("tid", tid);
				client.AddParam("username", username);
				client.AddParam("password", password);

				client.Execute(RequestMethod.POST);
				s = client.getResponse();
			} catch (Exception e) {

			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing, so a failed parse still leaves the screen usable.
			progressDialog.dismiss();
			try {
				// A null or non-JSON result makes parsing throw, and the outer catch shows the
				// generic error dialog.
				JSONObject jObject = new JSONObject(result);
				boolean error = jObject.getBoolean("error");
				if (error) {
					String message = jObject.getString("message");
					mf.showToast(message);
				} else {
					// These locals shadow the fields of the same name, so the fragment keeps the
					// api_key, timezone and display_name read in init; only the database row gets
					// the new values.
					String api_key = jObject.getString("api_key");
					String reset_code = jObject.getString("reset_code");
					String referral_code = jObject.getString("referral_code");
					String timezone = jObject.getString("timezone");
					String firstname = jObject.getString("firstname");
					String middlename = jObject.getString("middlename");
					String lastname = jObject.getString("lastname");
					String display_name = jObject.getString("display_name");
					String gender = jObject.getString("gender");
					String date_of_birth = jObject.getString("date_of_birth");
					String age = jObject.getString("age");
					String qualification = jObject.getString("qualification");
					String about_me = jObject.getString("about_me");
					String teacher_code = jObject.getString("teacher_code");
					String phone_number = jObject.getString("phone_number");
					String email_id = jObject.getString("email_id");
					String address = jObject.getString("address");
					String city = jObject.getString("city");
					String country = jObject.getString("country");
					String profile_photo_filename = jObject
							.getString("profile_photo_filename");
					String profile_photo_filepath = jObject
							.getString("profile_photo_filepath");
					String created_at = jObject.getString("created_at");
					String changed_at = jObject.getString("changed_at");
					String register_from = jObject.getString("register_from");
					String status = jObject.getString("status");
					String no_of_subscribers = jObject
							.getString("no_of_subscribers");
					String no_of_feedbacks = jObject
							.getString("no_of_feedbacks");

					// Sends the fresh subscriber and feedback counts to any receiver registered
					// for refresh_numbers.
					Intent intent = new Intent();
					intent.setAction("com.my.archteacher.refresh_numbers");
					intent.putExtra("no_of_subscribers",
							no_of_subscribers);
					intent.putExtra("no_of_feedbacks",
							no_of_feedbacks);
					TFragmentShareFile.this.context.sendBroadcast(intent);

					// Row 1 is rewritten with the server's profile and the stored tid, username,
					// password, unique_id and push_id, plus "android" and Constants.VERSION. If
					// the update fails, the lists below are left as they were.
					boolean update = dba.updateByID11(1, tid, username,
							password, reset_code, referral_code, timezone,
							firstname, middlename, lastname, display_name,
							gender, date_of_birth, age, qualification,
							about_me, teacher_code, phone_number, email_id,
							address, city, country, profile_photo_filename,
							profile_photo_filepath, created_at, changed_at,
							register_from, unique_id, push_id, "android",
							Constants.VERSION, no_of_subscribers,
							no_of_feedbacks, "1", "1");
					if (update) {
						// Table 13 is emptied and then refilled, so quick messages removed on the
						// server disappear locally too.
						dba.deleteAll13();

						JSONArray quick_messages_array = jObject
								.getJSONArray("quick_messages");
						for (int i = 0; i < quick_messages_array.length(); i++) {
							JSONObject i_obj = quick_messages_array
									.getJSONObject(i);
							String id = i_obj.getString("id");
							String message = i_obj.getString("message");
							String status1 = i_obj.getString("status");
							dba.insert13(id, message, status1);
						}

						// Table 3 is cleared before the batches are inserted, so it mirrors the
						// server list. The password local below shadows the field of the same
						// name.
						dba.deleteAll3();
						JSONArray batches_array = jObject
								.getJSONArray("batches");
						for (int i = 0; i < batches_array.length(); i++) {
							JSONObject i_obj = batches_array.getJSONObject(i);
							String bid = i_obj.getString("bid");
							String batch_code = i_obj.getString("batch_code");
							String password = i_obj.getString("password");
							String title = i_obj.getString("title");
							String reference = i_obj.getString("reference");
							String verification = i_obj
									.getString("verification");
							String created_at1 = i_obj.getString("created_at");
							String changed_at1 = i_obj.getString("changed_at");
							String no_of_subscribers1 = i_obj
									.getString("no_of_subscribers");
							String status1 = i_obj.getString("status");
							dba.insert3(bid, tid, batch_code, password, title,
									reference, verification, created_at1,
									changed_at1, no_of_subscribers1, status1);
						}

						// Runs after the inserts so that the selection lists are built from the
						// batches just stored. On the error paths below, neither getData nor
						// reset2 runs.
						refreshUBCs();
						Log.v("TEST", const_path + " ");
						if (const_path.length() != 0) {
							selectedFile = new File(const_path);
							getData();
						} else {
							reset2();
						}
					} else {
						// A failed row update stops here, before the lists and attachment are
						// touched.
						mf.showDialog(
								getResources().getString(
										R.string.str_error_message),
								getResources()
										.getString(R.string.str_exception));
						return;
					}
				}
			} catch (Exception e) {
				mf.showDialog(
						getResources().getString(R.string.str_error_message),
						getResources().getString(R.string.str_exception));
			}
		}
	}

	File selectedFile = null, optimizedFile = null, nfile = null;

	/**
	 * Takes selectedFile, derives a 14-character name stem, and either asks whether to optimise an
	 * image or puts stem.ext on the attach button. Any exception clears the attachment through
	 * reset2 and shows str_file_error1.
	 */
	private void getData() {
		try {
			try {
				timestamp = mf.getTimestamp();
				fname = timestamp.trim();
				// The next four calls turn '.', '-', ' ' and ':' into '_', and the loop below then
				// drops every '_'. For example, "1-2 3:4.5" becomes "12345".
				fname = fname.replace('.', '_');
				fname = fname.replace('-', '_');
				fname = fname.replace(' ', '_');
				fname = fname.replace(':', '_');
				String temp = "";
				for (int i = 0; i < fname.length(); i++) {
					if (fname.charAt(i) != '_') {
						temp = temp + fname.charAt(i);
					}
				}
				// The first 14 characters remaining become the stem. A shorter string throws,
				// which the catch turns into reset2 and str_file_error1.
				fname = temp.substring(0, 14);
				original_path = selectedFile.getPath();
				ext = mf.getFileExt(selectedFile.getName());

				// Only images get the optimise prompt; the upload then depends on
				// BackgroundProcess producing optimizedFile.
				if (Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle("Confirm Message");
					builder.setMessage("Do you want to optimize this Image?");
					// "YES" sits on the negative button and "NO" on the positive one. Either
					// choice runs BackgroundProcess; only compress_image differs, 1 for YES and 0
					// for NO.
					builder.setNegativeButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									compress_image = 1;
									BackgroundProcess backgroundProcess = new BackgroundProcess();
									backgroundProcess.execute("");
									return;
								}
							});
					builder.setPositiveButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									compress_image = 0;
									BackgroundProcess backgroundProcess = new BackgroundProcess();
									backgroundProcess.execute("");
									return;
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else if (Arrays.asList(Constants.FILE_AUDIO_TYPES).contains(
						ext)) {
					// Each non-image branch, including the last fallback, does the same thing: it
					// shows the new name on the attach button. btnSend2 relies on that label
					// containing a '.'.
					btnAttach.setText(fname + "." + ext);
				} else if (Arrays.asList(Constants.FILE_VIDEO_TYPES).contains(
						ext)) {
					btnAttach.setText(fname + "." + ext);
				} else if (Arrays.asList(Constants.FILE_AUDIO_TYPES).contains(
						ext)
						|| Arrays.asList(Constants.FILE_VIDEO_TYPES).contains(
								ext)
						|| Arrays.asList(Constants.FILE_DOC_TYPES).contains(ext)) {
					btnAttach.setText(fname + "." + ext);
				} else {
					btnAttach.setText(fname + "." + ext);
				}
			} catch (Exception e) {
				reset2();
				mf.showToast(getResources().getString(R.string.str_file_error1));
			}
		} catch (Exception e2) {
			mf.showToast(getResources().getString(R.string.str_file_error1));
		}
	}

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
	ArrayList<CharSequence> mSelectedItems = new ArrayList<CharSequence>();
	ArrayList<CharSequence> mTitle = new ArrayList<CharSequence>();
	ArrayList<CharSequence> mNo = new ArrayList<CharSequence>();

	/**
	 * Rebuilds the parallel batch lists and the dialog labels from table 3 in cursor order, so
	 * index i means the same batch in every list.
	 */
	private void refreshUBCs() {
		// Clearing first keeps repeated calls from adding the same batches twice.
		clearAll();
		Cursor cursor = dba.selectAll3();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			String bid, tid, scode, pwd, title, refer, verf, created, changed, nos, status;

			bid = cursor.getString(cursor.getColumnIndex("bid"));
			tid = cursor.getString(cursor.getColumnIndex("tid"));
			scode = cursor.getString(cursor
					.getColumnIndex("batch_code"));
			pwd = cursor.getString(cursor
					.getColumnIndex("password"));
			title = cursor.getString(cursor
					.getColumnIndex("title"));
			refer = cursor.getString(cursor
					.getColumnIndex("reference"));
			verf = cursor.getString(cursor
					.getColumnIndex("verification"));
			created = cursor.getString(cursor
					.getColumnIndex("created_at"));
			changed = cursor.getString(cursor
					.getColumnIndex("changed_at"));
			nos = cursor.getString(cursor
					.getColumnIndex("no_of_subscribers"));
			status = cursor.getString(cursor
					.getColumnIndex("status"));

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

			// The label has the form "title (code)". For title "Math" and code "M1" it reads "Math
			// (M1)".
			ubc_codes.add(title + " (" + scode + ")");

			cursor.moveToNext();
		}
	}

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

		// Ticking opens the date/time dialog. Unticking only hides the label; stimestamp is not
		// cleared, but AsyncHttpPost2 ignores it while the box is unticked.
		case R.id.cb2:
			if (checkBox.isChecked()) {
				// A new time is picked: no earlier time or send time is kept.
				stimestamp = "";
				tvDateTime.setVisibility(View.VISIBLE);
				// A new dialog is built on every tick and stored in the shared dialog field, which
				// its buttons use.
				dialog = new Dialog(activity);
				dialog.setContentView(R.layout.tdialog_future_message);
				dialog.setCancelable(false);
				dialog.setTitle(R.string.str_message_datetime_set);
				datePicker = (DatePicker) dialog
						.findViewById(R.id.datePicker1);
				timePicker = (TimePicker) dialog
						.findViewById(R.id.timePicker1);
				btnSet = (Button) dialog.findViewById(R.id.btnDialog1);
				btnSet.setText(R.string.str_set);
				btnSet.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int year, month, date, hour, minutes;
						year = datePicker.getYear();
						// DatePicker months are zero-based, so month 0 is passed as 1.
						month = datePicker.getMonth() + 1;
						date = datePicker.getDayOfMonth();
						hour = timePicker.getCurrentHour();
						minutes = timePicker.getCurrentMinute();
						stimestamp = mf.convertToTimestamp(year, month, date,
								hour, minutes);
						// Keeps the first 17 characters of the current timestamp and appends "00",
						// so the comparison ignores whatever followed those characters.
						timestamp = mf.getTimestamp().substring(0, 17) + "00";
						// A result of -1 shows the str_message_datetime_select_future alert and
						// leaves the dialog open. Any other result is accepted.
						if (mf.findDifference(timestamp, stimestamp) == -1) {
							mf.showDialog(
									getResources().getString(
											R.string.str_alert_message),
									getResources()
											.getString(
													R.string.str_message_datetime_select_future));
						} else {
							// The label is built from parts of stimestamp, with the month number
							// turned into words by getMonthWords.
							String date_only = mf.getDateOnly(stimestamp);
							String month_only = mf.getMonthOnly(stimestamp);
							String month_words = mf.getMonthWords(Integer
									.parseInt(month_only));
							String year_only = mf.getYearOnly(stimestamp);
							String time = mf.getTime(stimestamp);
							tvDateTime
									.setText(getResources().getString(
											R.string.str_message_scheduled_at)
											+ " "
											+ time
											+ " on "
											+ month_words
											+ " "
											+ date_only + ", " + year_only);
							dialog.dismiss();
						}
					}
				});
				// Cancel only dismisses the dialog. The box stays ticked with stimestamp empty, so
				// a later send is blocked with str_message_info7 until a time is set.
				btnCancel = (Button) dialog.findViewById(R.id.btnDialog2);
				btnCancel.setText(R.string.str_cancel);
				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else
				tvDateTime.setVisibility(View.GONE);
			break;

		// Reopens the picker to change the time. Unlike ticking the box, it does not clear
		// stimestamp first, so Cancel keeps the earlier time.
		case R.id.tvDateTime2:
			dialog = new Dialog(activity);
			dialog.setContentView(R.layout.tdialog_future_message);
			dialog.setCancelable(false);
			dialog.setTitle(R.string.str_message_datetime_set);
			datePicker = (DatePicker) dialog.findViewById(R.id.datePicker1);
			timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
			btnSet = (Button) dialog.findViewById(R.id.btnDialog1);
			btnSet.setText(R.string.str_set);
			btnSet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int year, month, date, hour, minutes;
					year = datePicker.getYear();
					month = datePicker.getMonth() + 1;
					date = datePicker.getDayOfMonth();
					hour = timePicker.getCurrentHour();
					minutes = timePicker.getCurrentMinute();
					stimestamp = mf.convertToTimestamp(year, month, date, hour,
							minutes);
					timestamp = mf.getTimestamp().substring(0, 17) + "00";
					if (mf.findDifference(timestamp, stimestamp) == -1) {
						mf.showDialog(
								getResources().getString(
										R.string.str_alert_message),
								getResources().getString(
										R.string.str_message_datetime_select_future));
					} else {
						String date_only = mf.getDateOnly(stimestamp);
						String month_only = mf.getMonthOnly(stimestamp);
						String month_words = mf.getMonthWords(Integer
								.parseInt(month_only));
						String year_only = mf.getYearOnly(stimestamp);
						String time = mf.getTime(stimestamp);
						tvDateTime.setText(getResources().getString(
								R.string.str_message_scheduled_at)
								+ " "
								+ time
								+ " on "
								+ month_words
								+ " "
								+ date_only
								+ ", " + year_only);
						dialog.dismiss();
					}
				}
			});
			btnCancel = (Button) dialog.findViewById(R.id.btnDialog2);
			btnCancel.setText(R.string.str_cancel);
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;

		// reset2 runs before the picker opens, so the previous attachment and the compress folder
		// are cleared even if the user backs out.
		case R.id.btnAttach2:
			try {
				reset2();
				// Any MIME type is allowed. Request code 0 is the only case onActivityResult
				// handles.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				startActivityForResult(intent, 0);
			} catch (Exception e) {
				mf.showDialog(
						getResources().getString(R.string.str_error_message),
						getResources().getString(R.string.str_exception));
			}
			break;

		// All three selection lists are cleared and the batches reloaded each time, so the dialog
		// opens with nothing ticked and its indices match a_scode, a_title and a_nos.
		case R.id.btnBatch2:
			mSelectedItems.clear();
			mTitle.clear();
			mNo.clear();
			refreshUBCs();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.str_batch_select);
			// The null checked-array means every item starts unticked.
			builder.setMultiChoiceItems(
					ubc_codes.toArray(new CharSequence[ubc_codes.size()]),
					null, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							// Selection takes effect on each toggle, not on OK. mSelectedItems,
							// mTitle and mNo grow in the order items are ticked, not the order of
							// the list.
							if (isChecked) {
								// If the user checked the item, add it to the
								// selected items
								mSelectedItems.add(a_scode.get(which));
								mTitle.add(a_title.get(which));
								mNo.add(a_nos.get(which));
							} else if (mSelectedItems.contains(a_scode
									.get(which))) {
								// Else, if the item is already in the array,
								// remove it
								int index = mSelectedItems.indexOf(a_scode
										.get(which));
								// The same index is removed from all three lists to keep them in
								// step. If two batches share a code, indexOf finds the first one.
								mSelectedItems.remove(index);
								mTitle.remove(index);
								mNo.remove(index);
							}
						}
					});
			// OK only relabels the button, for example "Batch(+2)" when two are ticked. Dismissing
			// the dialog another way keeps the toggles but not the label.
			builder.setPositiveButton(R.string.str_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mSelectedItems.size() == 0)
								btnBatch.setText(R.string.str_batch_select);
							else
								btnBatch.setText(getResources().getString(
										R.string.str_batch)
										+ "(+" + mSelectedItems.size() + ")");
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;

		// Checks, in order: title present, file attached, at least one batch, a time if
		// scheduling, network, and a known extension. Only then does it call sendFile.
		case R.id.btnSend2:
			ufilename = etFileName.getText().toString();
			// An empty title marks the field with an error and stops the send.
			if (ufilename.length() == 0) {
				etFileName
						.setError(getResources().getString(R.string.str_file_error2));
				break;
			}
			// The label is still the default text or has no '.', which means no file has been
			// attached yet.
			if (btnAttach.getText().toString()
					.equals(getResources().getString(R.string.str_file_attach))
					|| !btnAttach.getText().toString().contains(".")) {
				mf.showToast(getResources().getString(R.string.str_file_info6));
				break;
			}
			if (mSelectedItems.size() == 0) {
				mf.showDialog(
						getResources().getString(R.string.str_alert_message),
						getResources().getString(
								R.string.str_batch_select_please));
				break;
			}
			// Collects the ticked batches whose subscriber count is "0". For A ("0"), B ("3") and
			// C ("0"), b1 becomes ", A, C", is trimmed to "A, C", and count is 2.
			int count = 0;
			String b1 = "";
			String b2 = "";
			for (int i = 0; i < mNo.size(); i++) {
				if (mNo.get(i).equals("0")) {
					count++;
					b1 = b1 + ", " + String.valueOf(mSelectedItems.get(i));
					b2 = b2 + ", " + String.valueOf(mTitle.get(i));
				}
			}
			// substring(2) drops the leading ", " left by the loop; an empty string is left as it
			// is.
			if (b1.length() != 0)
				b1 = b1.substring(2, b1.length());
			if (b2.length() != 0)
				b2 = b2.substring(2, b2.length());
			batchCodes = b1;
			batchTitles = b2;
			// showd makes AsyncHttpPost2 offer the invite dialog after a successful send.
			showd = (count == 0) ? false : true;
			if (checkBox.isChecked()) {
				// A ticked box with no time set stops the send with str_message_info7.
				if (stimestamp.length() == 0) {
					mf.showDialog(getResources().getString(
							R.string.str_alert_message),
							getResources().getString(R.string.str_message_info7));
					break;
				}
				if (mf.isConnectingToInternet()) {
					// The extension must appear in one of the four type lists; anything else gets
					// str_file_error3.
					if (Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)
							|| Arrays.asList(Constants.FILE_AUDIO_TYPES)
									.contains(ext)
							|| Arrays.asList(Constants.FILE_VIDEO_TYPES)
									.contains(ext)
							|| Arrays.asList(Constants.FILE_DOC_TYPES)
									.contains(ext))
						sendFile();
					else {
						mf.showDialog(
								getResources().getString(
										R.string.str_alert_message),
								getResources().getString(
										R.string.str_file_error3));
						break;
					}
				} else {
					mf.showDialog(
							getResources().getString(
									R.string.str_alert_message),
							getResources().getString(R.string.str_no_network));
				}
				break;
			} else {
				// Same checks as the scheduled case, without the time requirement.
				if (mf.isConnectingToInternet()) {
					if (Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)
							|| Arrays.asList(Constants.FILE_AUDIO_TYPES)
									.contains(ext)
							|| Arrays.asList(Constants.FILE_VIDEO_TYPES)
									.contains(ext)
							|| Arrays.asList(Constants.FILE_DOC_TYPES)
									.contains(ext))
						sendFile();
					else {
						mf.showDialog(
								getResources().getString(
										R.string.str_alert_message),
								getResources().getString(
										R.string.str_file_error3));
						break;
					}
				} else {
					mf.showDialog(
							getResources().getString(
									R.string.str_alert_message),
							getResources().getString(R.string.str_no_network));
				}
			}
			break;
		}
	}

	/**
	 * Images upload the optimised copy straight away. Other files are first copied into
	 * FILES_SENT_PATH under the stem name, on a background task unless that copy already exists.
	 */
	private void sendFile() {

		if (Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)) {

			// For images, optimizedFile has to be set and non-empty, which means BackgroundProcess
			// has finished.
			if (optimizedFile.exists() && optimizedFile.length() > 0) {
				if (mf.isConnectingToInternet() && optimizedFile.exists()) {

					long fileSizeInByte = optimizedFile.length();
					double fileSizeInKB = fileSizeInByte / 1024.0;
					double fileSizeInMB = fileSizeInKB / 1024.0;

					// Files over 61,440,000 bytes get str_file_error4. The KB and MB values above
					// are not used in this check.
					if (fileSizeInByte <= 6.144E07)
					{
						// filepath must be set before the upload task is constructed, because
						// AsyncHttpPost reads it into sourceFile when the task is created.
						filepath = optimizedFile.getAbsolutePath();
						filename = optimizedFile.getName();
						if (mf.isConnectingToInternet()) {
							asyncHttpPost = new AsyncHttpPost();
							asyncHttpPost.execute(Constants.TCOMMON_API + "message_file_upload");
						} else {
							mf.showDialog(
									getResources().getString(
											R.string.str_alert_message),
									getResources().getString(
											R.string.str_no_network));
						}
					} else
						mf.showToast(getResources().getString(
								R.string.str_file_error4));
				} else
					mf.showToast(getResources().getString(
							R.string.str_file_error5));
			} else
				mf.showToast(getResources()
						.getString(R.string.str_file_error6));
		} else {
			try {
				// compress_file is 1 only after transcodingFinished; otherwise the picked original
				// is copied.
				if (compress_file == 1)
					selectedFile = new File(optimized_path);
				else
					selectedFile = new File(original_path);
				File file = new File(Constants.FILES_SENT_PATH);
				if (!file.exists())
					file.mkdirs();
				// The copy is named stem.ext, so it matches what the attach button shows.
				nfile = new File(file, fname + "." + ext);

				// A new copy is created empty and then filled by CopyingTask. If one with this
				// name exists already, it is uploaded as it is.
				if (!nfile.exists()) {

					nfile.createNewFile();

					CopyingTask copyingTask = new CopyingTask();
					copyingTask.execute("");

				} else
					send();

			} catch (Exception e) {
				mf.showToast(getResources().getString(R.string.str_exception));
			}
		}
	}

	/**
	 * Handles the file picker's result: it resolves the Uri to a path and then runs the same
	 * naming and type steps as getData. A cancelled pick or any failure clears the attachment and
	 * shows str_file_error1.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		try {
			if (resultCode == activity.RESULT_OK) {
				try {
					switch (reqCode) {
					case 0:
						Uri uri = data.getData();
						// getPath turns the content Uri into a file path. If it gives null, new
						// File throws and the catch resets the attachment.
						String real_path = mf.getPath(activity, uri);
						original_path = real_path;
						selectedFile = new File(real_path);
						timestamp = mf.getTimestamp();
						fname = timestamp.trim();
						fname = fname.replace('.', '_');
						fname = fname.replace('-', '_');
						fname = fname.replace(' ', '_');
						fname = fname.replace(':', '_');
						String temp = "";
						for (int i = 0; i < fname.length(); i++) {
							if (fname.charAt(i) != '_') {
								temp = temp + fname.charAt(i);
							}
						}
						fname = temp.substring(0, 14);
						ext = mf.getFileExt(selectedFile.getName());

						// Same branching as getData: images get the optimise prompt, and every
						// other type only relabels the attach button.
						if (Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setTitle("Confirm Message");
							builder.setMessage("Do you want to optimize this Image?");
							builder.setNegativeButton("YES",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											compress_image = 1;
											BackgroundProcess backgroundProcess = new BackgroundProcess();
											backgroundProcess.execute("");
											return;
										}
									});
							builder.setPositiveButton("NO",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											compress_image = 0;
											BackgroundProcess backgroundProcess = new BackgroundProcess();
											backgroundProcess.execute("");
											return;
										}
									});
							AlertDialog dialog = builder.create();
							dialog.show();
						} else if (Arrays.asList(Constants.FILE_AUDIO_TYPES)
								.contains(ext)) {
							btnAttach.setText(fname + "." + ext);
						} else if (Arrays.asList(Constants.FILE_VIDEO_TYPES)
								.contains(ext)) {
							btnAttach.setText(fname + "." + ext);
						} else if (Arrays.asList(Constants.FILE_AUDIO_TYPES)
								.contains(ext)
								|| Arrays.asList(Constants.FILE_VIDEO_TYPES)
										.contains(ext)
								|| Arrays.asList(Constants.FILE_DOC_TYPES).contains(
										ext)) {
							btnAttach.setText(fname + "." + ext);
						} else {
							btnAttach.setText(fname + "." + ext);
						}
						break;
					}
				} catch (Exception e) {
					reset2();
					mf.showToast(getResources().getString(R.string.str_file_error1));
				}
			} else {
				// Any result other than RESULT_OK, such as the user backing out, also clears the
				// attachment.
				reset2();
				mf.showToast(getResources().getString(R.string.str_file_error1));
			}
		} catch (Exception e1) {
			reset2();
			mf.showToast(getResources().getString(R.string.str_file_error1));
		}
	}

	/**
	 * Runs on CopyingTask's background thread. It copies file into nfile and, if the size fits,
	 * sets filepath and filename. It returns "" on success or an error string, and CopyingTask
	 * checks for the empty string.
	 */
	public String sendFile(File file) {
		String s = "";
		try {
			if (file.exists()) {

				// Both streams are opened over files; nfile must already be set by sendFile().
				InputStream in = new FileInputStream(file);
				OutputStream out = new FileOutputStream(nfile);

				// Copies in 10 KB chunks until read returns 0 or less.
				byte[] buf = new byte[1024 * 10];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				// Success needs a non-empty copy, a connection, and at most 61,440,000 bytes. Each
				// failure returns a different str_file_error string.
				if (nfile.exists() && nfile.length() > 0) {
					if (mf.isConnectingToInternet() && nfile.exists()) {

						long fileSizeInByte = nfile.length();
						double fileSizeInKB = fileSizeInByte / 1024.0;
						double fileSizeInMB = fileSizeInKB / 1024.0;

						if (fileSizeInByte <= 6.144E07) {
							filepath = nfile.getAbsolutePath();
							filename = nfile.getName();
						} else
							s = getResources()
									.getString(R.string.str_file_error4);
					} else
						s = getResources()
								.getString(R.string.str_file_error5);
				} else
					s = getResources().getString(R.string.str_file_error6);
			} else
				s = getResources().getString(R.string.str_file_error5);
		} catch (Exception e) {
			s = getResources().getString(R.string.str_exception);
		}
		return s;
	}

	/**
	 * Holds the running upload so that the progress dialog's Cancel button can cancel it.
	 */
	AsyncHttpPost asyncHttpPost = null;

	/**
	 * Starts the upload to message_file_upload. It relies on filepath already pointing at the file
	 * to send.
	 */
	public void send() {
		if (mf.isConnectingToInternet()) {
			asyncHttpPost = new AsyncHttpPost();
			asyncHttpPost.execute(Constants.TCOMMON_API + "message_file_upload");
		} else {
			mf.showDialog(getResources().getString(R.string.str_alert_message),
					getResources().getString(R.string.str_no_network));
		}
	}

	/* Upload Method */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {

		/**
		 * Captured when the task is constructed, so filepath must already be set by then.
		 */
		File sourceFile = new File(filepath);
		/**
		 * Stays 0 until the entity is built, and is then used to turn bytes sent into a
		 * percentage.
		 */
		long totalSize = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new horizontal dialog from 0 to 100 for each upload, moved along by
			// onProgressUpdate.
			uploadProgressDialog = new ProgressDialog(activity);
			uploadProgressDialog.setMessage(getResources().getString(
					R.string.str_file_info1));
			uploadProgressDialog.setIndeterminate(false);
			uploadProgressDialog.setMax(100);
			uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			uploadProgressDialog.setCancelable(false);
			// Cancelling the task stops onPostExecute from running, so no message is posted for a
			// cancelled upload.
			uploadProgressDialog.setButton(
					getResources().getString(R.string.str_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							asyncHttpPost.cancel(true);
							uploadProgressDialog.dismiss();
							mf.showDialog(getResources().getString(
									R.string.str_alert_message), getResources()
									.getString(R.string.str_file_info2));

						}
					});

			uploadProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// values[0] is the percentage string published by the transfer listener.
			uploadProgressDialog.setProgress(Integer.parseInt(values[0]));
		}

		protected String doInBackground(String... urls) {

			String responseString = null;
			try {
				// Anything that is not a regular file returns a plain error string. It is not
				// JSON, so onPostExecute shows the generic error.
				if (!sourceFile.isFile()) {

					responseString = "Error: Invalid file!";

				} else {
					HttpClient httpClient = new DefaultHttpClient();
					HttpContext localContext = new BasicHttpContext();
					HttpPost httpPost = new HttpPost(urls[0]);

					try {
						// The listener reports the bytes written so far, and each report becomes a
						// progress update.
						CustomMultiPartEntity entity = new CustomMultiPartEntity(
								new CustomMultiPartEntity.ProgressListener() {
									@Override
									public void transferred(long num) {
										// For example, 512 bytes of 2048 gives (512 / 2048.0) *
										// 100 = 25. Before totalSize is set, the division by 0
										// gives a non-numeric float.
										publishProgress(""
												+ (int) ((num / (float) totalSize) * 100));
									}
								});
						entity.addPart("uploaded_file", new FileBody(
								new File(sourceFile.getAbsolutePath())));
						// Read after the single part is added, so it covers the whole multipart
						// body.
						totalSize = entity.getContentLength();
						httpPost.setEntity(entity);
						HttpResponse response = httpClient.execute(httpPost,
								localContext);
						responseString = EntityUtils.toString(response
								.getEntity());

					} catch (Exception e) {
						// An error here leaves responseString null, which onPostExecute treats as
						// an error.
						System.out.println(e);
					}
				}

			} catch (Exception e) {
				responseString = e.toString();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {

			uploadProgressDialog.dismiss();
			try {
				// Any response that cannot be parsed shows the generic error dialog.
				JSONObject jObject = new JSONObject(result);
				boolean error = jObject.getBoolean("error");
				if (error) {
					String message = jObject.getString("message");
					mf.showToast(message);
				} else {
					// After a successful upload, the server's message is shown and the second
					// step, the message post, starts.
					String message = jObject.getString("message");
					mf.showToast(message);
					if (mf.isConnectingToInternet())
						sendMessage();
					else
						mf.showDialog(getResources().getString(
								R.string.str_alert_message), getResources()
								.getString(R.string.str_no_network));
				}
			} catch (Exception e) {
				mf.showDialog(
						getResources().getString(R.string.str_error_message),
						getResources().getString(R.string.str_exception));
			}
		}
	}

	/**
	 * Second step after the upload. It checks again that batches are still selected and that there
	 * is a connection before posting the message.
	 */
	private void sendMessage() {
		if (mSelectedItems.size() == 0) {
			mf.showDialog(
					getResources().getString(R.string.str_alert_message),
					getResources().getString(R.string.str_batch_select_please));
		} else {
			// Each backslash in message becomes two.
			message = message.replace("\\", "\\\\");
			if (mf.isConnectingToInternet()) {
				callServiceMessageSend();
			} else {
				mf.showDialog(
						getResources().getString(R.string.str_alert_message),
						getResources().getString(R.string.str_no_network));
			}
		}
	}

	/**
	 * Posts to send_message through AsyncHttpPost2.
	 */
	private void callServiceMessageSend() {
		AsyncHttpPost2 httpPost1 = new AsyncHttpPost2();
		httpPost1.execute(Constants.TCOMMON_API + "send_message");

	}

	/**
	 * Posts the message that refers to the uploaded file. On success it stores a local copy, tells
	 * the list to refresh, may offer invites for batches with no subscribers, and clears the form.
	 */
	public class AsyncHttpPost2 extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getResources().getString(
					R.string.str_wait_loading));
			progressDialog.show();

			// Reads push_id and unique_id again from row 1, so this task uses the stored values.
			Cursor cursor = dba.selectByID1(1);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				push_id = cursor
						.getString(cursor
								.getColumnIndex("push_id"));

				unique_id = cursor.getString(cursor
						.getColumnIndex("unique_id"));

				cursor.moveToNext();
			}
			timestamp = mf.getTimestamp();

			// An unscheduled send, or a scheduled one with no time set, uses the current
			// timestamp, so scheduled_at then equals created_at.
			if (checkBox.isChecked()) {
				if (stimestamp.length() == 0)
					stimestamp = timestamp;
			} else
				stimestamp = timestamp;
		}

		@Override
		protected String doInBackground(String... params) {

			String s = null;
			try {
				RestClient client = new RestClient(params[0]);
				client.AddHeader("Content-Type",
						"application/x-www-form-urlencoded");
				client.AddParam("api_key", api_key);
				client.AddParam("tid", tid);
				String batch_codes = "";
				// Joins the codes with commas and no trailing comma; for example A and B become
				// "A,B".
				for (int i = 0; i < mSelectedItems.size(); i++) {
					if (i == mSelectedItems.size() - 1)
						batch_codes = batch_codes
								+ String.valueOf(mSelectedItems.get(i));
					else
						batch_codes = batch_codes
								+ String.valueOf(mSelectedItems.get(i)) + ",";
				}
				client.AddParam("batch_codes", batch_codes);
				// The type is "image" only when ext is in FILE_IMAGE_TYPES; all other files are
				// "file".
				if (Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext))
					client.AddParam("type", "image");
				else
					client.AddParam("type", "file");
				// The title goes in as the body, with single quotes doubled, so "Tom's" becomes
				// "Tom''s". filename is the uploaded file's name set before the upload.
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

				client.Execute(RequestMethod.POST);
				s = client.getResponse();

			} catch (Exception e) {
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing; a null or malformed result shows the generic error dialog.
			progressDialog.dismiss();
			try {
				JSONObject jObject = new JSONObject(result);
				boolean error = jObject.getBoolean("error");
				if (error) {
					String message = jObject.getString("message");
					mf.showToast(message);

				} else {

					String message = jObject.getString("message");
					mf.showToast(message);
					String batch_codes = "";
					// Builds ",A,B" and then drops the first character to get "A,B". The success
					// path assumes at least one batch is selected, because substring(1) on an
					// empty string throws.
					for (int i = 0; i < mSelectedItems.size(); i++) {
						batch_codes = batch_codes + ","
								+ String.valueOf(mSelectedItems.get(i));
					}
					batch_codes = batch_codes.substring(1,
							batch_codes.length());
					String type = "";
					if (Arrays.asList(Constants.FILE_IMAGE_TYPES).contains(ext))
						type = "image";
					else
						type = "file";
					// Both branches pass the same values to insert12; only the type string
					// differs, and it is passed through.
					if (type.equals("image")) {
						dba.insert12("0", tid, batch_codes, type, ufilename,
								"", filename, filepath, "0", "", "", "",
								timestamp, stimestamp, "1", "1", "100");
					} else if (type.equals("file")) {
						dba.insert12("0", tid, batch_codes, type, ufilename,
								"", filename, filepath, "0", "", "", "",
								timestamp, stimestamp, "1", "1", "100");
					}
					// Asks any receiver registered for refresh_list to reload.
					Intent intent = new Intent();
					intent.setAction("com.my.arch.fragment4.refresh_list");
					context.sendBroadcast(intent);
					// batchTitles and batchCodes hold the zero-subscriber batches worked out in
					// onClick. Both buttons clear them and showd.
					if (showd) {
						AlertDialog.Builder builder2 = new AlertDialog.Builder(
								activity);
						builder2.setTitle("Alert Message");
						builder2.setMessage("You do not have any subscribers in "
								+ batchTitles
								+ ". Ask your students/parents to subscribe to your class.");
						builder2.setNegativeButton("INVITE",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										mf.inviteDialog(batchTitles,
												batchCodes);
										showd = false;
										batchCodes = "";
										batchTitles = "";
										return;
									}
								});
						builder2.setPositiveButton("DISMISS",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										showd = false;
										batchCodes = "";
										batchTitles = "";
										// dialog2 is assigned below before the dialog is shown, so
										// it is already set when DISMISS is pressed.
										dialog2.dismiss();
										return;
									}
								});
						dialog2 = builder2.create();
						dialog2.show();
					} else {
						showd = false;
						batchCodes = "";
						batchTitles = "";
					}
					// Runs right after the alert is shown, not after it is closed; the invite
					// listener uses the fields, not the form.
					reset();
				}
			} catch (Exception e) {
				mf.showDialog(
						getResources().getString(R.string.str_error_message),
						getResources().getString(R.string.str_exception));
			}
		}
	}

	/**
	 * Clears the message form after a successful send. Unlike reset2, it leaves selectedFile,
	 * optimizedFile and the compress folder alone.
	 */
	public void reset() {
		etFileName.setText("");
		// Only mSelectedItems is cleared; mTitle and mNo keep stale entries until the batch dialog
		// clears all three the next time it opens.
		mSelectedItems.clear();
		btnBatch.setText(getResources().getString(R.string.str_batch_select));
		btnAttach.setText(getResources().getString(R.string.str_file_attach));
		timestamp = "";
		fname = "";
		ext = "";
		filename = "";
		filepath = "";
		ufilename = "";
		checkBox.setChecked(false);
		tvDateTime.setText(getResources().getString(
				R.string.str_message_scheduled_at));
		tvDateTime.setVisibility(View.GONE);
		trFileDetails.setVisibility(View.GONE);
	}

	/**
	 * Names, sizes, types and extensions for the source (1) and the optimised output (2) of a
	 * transcode; reset2 empties them.
	 */
	String zfilename1 = "", zfilesize1 = "", zfiletype1 = "", zfileext1 = "",
			zfilename2 = "", zfilesize2 = "", zfiletype2 = "", zfileext2 = "";

	int av1 = 1, av2 = 1;

	/**
	 * Drops the current attachment and all transcoding state. It also empties the compress folder,
	 * creating it if it does not exist.
	 */
	public void reset2() {
		selectedFile = null;
		optimizedFile = null;
		timestamp = "";
		fname = "";
		ext = "";
		btnAttach.setText(getResources().getString(R.string.str_file_attach));
		trFileDetails.setVisibility(View.GONE);
		zfilename1 = "";
		zfilesize1 = "";
		zfiletype1 = "";
		zfileext1 = "";
		zfilename2 = "";
		zfilesize2 = "";
		zfiletype2 = "";
		zfileext2 = "";
		input_path = "";
		output_path = "";
		original_path = "";
		optimized_path = "";
		sizeMb1 = 0;
		sizeMb2 = 0;
		sizeBytes1 = 0;
		sizeBytes2 = 0;
		av1 = 1;
		av2 = 1;
		// With compress_file back to 0, the next non-image send copies original_path.
		compress_file = 0;

		// Only direct entries of compress_path are deleted; a file inside a subfolder stays, along
		// with that subfolder.
		File file = new File(compress_path);
		if (!file.exists()) {
			file.mkdirs();
		} else {
			String files[] = file.list();
			for (int i = 0; i < files.length; i++) {
				File myFile = new File(file, files[i]);
				myFile.delete();
			}
		}
	}

	/**
	 * Switches the non-image send to the transcoded file at output_path and shows the source and
	 * output sizes, with view links for both.
	 */
	public void transcodingFinished() {
		compress_file = 1;
		File outputFile = new File(output_path);
		optimized_path = output_path;
		zfilename2 = outputFile.getName();
		zfileext2 = mf.getFileExt(outputFile.getName());
		long length2 = outputFile.length();
		sizeBytes2 = length2;
		// Sizes of 1 MB or less are shown in KB. For example, 524,288 bytes is 0.5 MB, which
		// becomes 512.0 and "512.0 KBs". Values are rounded to two decimals.
		sizeMb2 = length2 / 1024.0 / 1024.0;
		if (sizeMb2 <= 1) {
			sizeMb2 = length2 / 1024.0;
			double sizeRounded2 = Math.round(sizeMb2 * 100) / 100.0;
			zfilesize2 = sizeRounded2 + " KBs";
		} else {
			double sizeRounded2 = Math.round(sizeMb2 * 100) / 100.0;
			zfilesize2 = sizeRounded2 + " MBs";
		}
		// ext takes the output's extension, so the attach label and the later send use the
		// transcoded type.
		ext = zfileext2;
		trFileDetails.setVisibility(View.VISIBLE);
		tvi1.setText(getResources().getString(R.string.str_file_type) + ": ."
				+ zfileext2);
		tvi2.setText(getResources().getString(R.string.str_file_actual_size)
				+ ": " + zfilesize1);
		tvi3.setText(getResources().getString(
				R.string.str_file_optimized_size)
				+ ": " + zfilesize2);
		btnAttach.setText(fname + "." + ext);
		tvi4.setText(Html.fromHtml("<u>"
				+ getResources().getString(R.string.str_view) + "</u>"));
		tvi5.setText(Html.fromHtml("<u>"
				+ getResources().getString(R.string.str_view) + "</u>"));
		tvi4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// av1 selects audio or video for the source view link; av2 does the same for the
				// output link below.
				switch (av1) {
				case 1:
					try {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.fromFile(new File(input_path)), "audio/*");
						startActivity(intent);
					} catch (Exception e) {
						mf.showDialog(
								getResources().getString(
										R.string.str_error_message),
								getResources().getString(
										R.string.str_exception));
					}
					break;
				case 2:
					try {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.fromFile(new File(input_path)), "video/*");
						startActivity(intent);
					} catch (Exception e) {
						mf.showDialog(
								getResources().getString(
										R.string.str_error_message),
								getResources().getString(
										R.string.str_exception));
					}
					break;
				default:
					break;
				}
			}
		});
		tvi5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (av2) {
				case 1:
					try {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.fromFile(new File(output_path)), "audio/*");
						startActivity(intent);
					} catch (Exception e) {
						mf.showDialog(
								getResources().getString(
										R.string.str_error_message),
								getResources().getString(
										R.string.str_exception));
					}
					break;
				case 2:
					try {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.fromFile(new File(output_path)), "video/*");
						startActivity(intent);
					} catch (Exception e) {
						mf.showDialog(
								getResources().getString(
										R.string.str_error_message),
								getResources().getString(
										R.string.str_exception));
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Runs sendFile(File) off the main thread to copy a non-image attachment. If the copy
	 * succeeds, the upload starts.
	 */
	public class CopyingTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getResources().getString(
					R.string.str_file_optimizing));
			progressDialog.show();
		}

		protected String doInBackground(String... urls) {
			String response = "";
			try {
				// An empty string from sendFile(File) means the copy succeeded and filepath is
				// set.
				response = sendFile(selectedFile);
			} catch (Exception e) {
				response = e.toString();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
			progressDialog.dismiss();

			// Any non-empty message, whatever its cause, clears the attachment and shows
			// str_poor_network.
			if (message.length() == 0) {
				send();
			}
			else {
				reset2();
				mf.showDialog(getResources()
						.getString(R.string.str_error_message), getResources()
						.getString(R.string.str_poor_network));
			}
		}
	}

	/**
	 * Copies real_path into compress_path as in.<ext>, records its size, and builds an ffmpeg
	 * command and output_path for an mp3 or mp4 result.
	 */
	public class CopyingTask2 extends AsyncTask<String, String, String> {

		/**
		 * Stays null if doInBackground fails before building the command.
		 */
		String lcommandStr;
		String real_path = "";

		public CopyingTask2(String real_path) {
			this.real_path = real_path;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getResources().getString(
					R.string.str_file_optimizing));
			progressDialog.show();
		}

		protected String doInBackground(String... urls) {
			String response = "";
			try {
				File sourceFile = new File(real_path);
				String ext1 = mf.getFileExt(sourceFile.getName());
				zfileext1 = ext1;
				String mimeType, ext2;
				// Audio or video is decided from the fragment's ext field, and anything not in the
				// audio list is treated as video. ext1, taken from real_path, names the copy.
				if (Arrays.asList(Constants.FILE_AUDIO_TYPES).contains(ext)) {
					zfiletype1 = "audio";
					zfiletype2 = "audio";
					mimeType = "audio/" + ext1;
					ext2 = "mp3";
					av1 = av2 = 1;
				} else {
					zfiletype1 = "video";
					zfiletype2 = "video";
					mimeType = "video/" + ext1;
					ext2 = "mp4";
					av1 = av2 = 2;
				}
				File dir = new File(compress_path);
				if (!dir.exists())
					dir.mkdirs();
				// Copy the source into the compression folder as "in.<ext>"
				File of = new File(compress_path + "/in." + ext1);
				// An existing in.<ext> is overwritten by the copy below.
				if (!of.exists())
					of.createNewFile();

				InputStream in = new FileInputStream(sourceFile);
				OutputStream out = new FileOutputStream(of);

				byte[] buf = new byte[1024 * 10];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();

				zfilename1 = of.getName();
				long length1 = of.length();
				sizeBytes1 = length1;
				// The same KB/MB rule as in transcodingFinished: 2,097,152 bytes is 2.0 MB, which
				// becomes "2.0 MBs".
				sizeMb1 = length1 / 1024.0 / 1024.0;
				if (sizeMb1 <= 1) {
					sizeMb1 = length1 / 1024.0;
					double sizeRounded1 = Math.round(sizeMb1 * 100) / 100.0;
					zfilesize1 = sizeRounded1 + " KBs";
				} else {
					double sizeRounded1 = Math.round(sizeMb1 * 100) / 100.0;
					zfilesize1 = sizeRounded1 + " MBs";
				}
				// Absolute path of the copy, used by the source view link.
				input_path = of.getAbsolutePath();

				// ffmpeg command and output path for the compressed copy
				lcommandStr = "ffmpeg -y -i /sdcard/videokit/"
						+ of.getName()
						+ " -strict experimental -s 320x240 -r 25 -vcodec mpeg4 -b 150k -ab 48000 -ac 2 -ar 22050 /sdcard/videokit/out.mp4";
				output_path = compress_path + "/out.mp4";
				// mp3 output uses 44100 Hz stereo at 64k. Otherwise the output is 320x240 mpeg4 at
				// 25 fps.
				if (ext2.equals("mp3")) {
					lcommandStr = "ffmpeg -y -i /sdcard/videokit/"
							+ of.getName()
							+ " -ar 44100 -ac 2 -ab 64k -f mp3 /sdcard/videokit/out.mp3";
					output_path = compress_path + "/out.mp3";
				} else {
					lcommandStr = "ffmpeg -y -i /sdcard/videokit/"
							+ of.getName()
							+ " -strict experimental -s 320x240 -r 25 -vcodec mpeg4 -b 150k -ab 48000 -ac 2 -ar 22050 /sdcard/videokit/out.mp4";
					output_path = compress_path + "/out.mp4";
				}
			} catch (Exception e) {
				response = e.toString();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
			progressDialog.dismiss();
			// The error check comes first in the ||, so when doInBackground failed early, the null
			// lcommandStr is never dereferenced.
			if (message.length() != 0 || lcommandStr.length() == 0) {
				reset2();
				mf.showDialog(getResources()
						.getString(R.string.str_error_message), getResources()
						.getString(R.string.str_exception));
			}
		}
	}

	/**
	 * 0 sends the original for non-image files; transcodingFinished sets it to 1 to send
	 * optimized_path, and reset2 clears it.
	 */
	int compress_file = 0;
	/**
	 * Folder for transcoding input and output; reset2 empties it.
	 */
	String compress_path = Constants.COMPRESS_PATH;
	/**
	 * Set by the optimise prompt: 1 sends the image through compressImage, 0 through
	 * getImageBitamp.
	 */
	int compress_image = 0;

	/**
	 * Decodes the picked image, saves the bitmap to FILES_SENT_PATH under stem.ext, and shows the
	 * original and saved sizes with links to view each.
	 */
	public class BackgroundProcess extends AsyncTask<String, String, String> {

		double sizeMbSource = 0, sizeMbOptimized = 0;
		String sizeLabelSource = "", sizeLabelOptimized = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getResources().getString(
					R.string.str_file_optimizing));
			progressDialog.show();
		}

		protected String doInBackground(String... urls) {
			String response = "";
			try {
				Bitmap bmp = null;
				// Either call returns the bitmap to save; a null bitmap ends in the error branch.
				if (compress_image == 1)
					bmp = mf.compressImage(selectedFile.getAbsolutePath());
				else
					bmp = mf.getImageBitamp(selectedFile.getAbsolutePath());
				if (bmp != null) {
					File ifile = new File(Constants.FILES_SENT_PATH);
					if (!ifile.exists())
						ifile.mkdirs();
					// A local that shadows the nfile field, which this task leaves unchanged.
					File nfile = new File(ifile, fname + "." + ext);
					if (!nfile.exists())
						nfile.createNewFile();

					// Built by joining strings, unlike the File(parent, child) form above, so the
					// two paths match only when FILES_SENT_PATH ends with a separator.
					optimizedFile = new File(Constants.FILES_SENT_PATH + fname
							+ "." + ext);

					// optimizedFile's length is read after this save, so the size shown is the
					// saved file's.
					mf.saveBitmapToSDBoolean(bmp, ifile.getAbsolutePath(),
							fname + "." + ext);
					// MB is shown with two decimals, or KB for 1 MB and below. For example,
					// 2,621,440 bytes gives "2.5MB", and 307,200 bytes gives 0.29 MB, so
					// "300.0KB".
					sizeMbSource = selectedFile.length() / 1024.0 / 1024.0;
					double sizeMbSource1 = Math.round(sizeMbSource * 100) / 100.0;
					sizeLabelSource = sizeMbSource1 + "MB";
					if (sizeMbSource <= 1) {
						sizeMbSource = selectedFile.length() / 1024.0;
						double sizeMbSource2 = Math.round(sizeMbSource * 100) / 100.0;
						sizeLabelSource = sizeMbSource2 + "KB";
					}

					sizeMbOptimized = optimizedFile.length() / 1024.0 / 1024.0;
					double sizeMbOptimized1 = Math.round(sizeMbOptimized * 100) / 100.0;
					sizeLabelOptimized = sizeMbOptimized1 + "MB";
					if (sizeMbOptimized <= 1) {
						sizeMbOptimized = optimizedFile.length() / 1024.0;
						double sizeMbOptimized2 = Math
								.round(sizeMbOptimized * 100) / 100.0;
						sizeLabelOptimized = sizeMbOptimized2 + "KB";
					}

				} else {
					// "null" is a non-empty marker, so onPostExecute takes the error branch.
					response = "null";
				}
			} catch (Exception e) {
				response = e.toString();
			}
			return response;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
			// An empty response means both files exist and the labels are filled in; the attach
			// label now allows a send.
			if (message.length() == 0) {
				trFileDetails.setVisibility(View.VISIBLE);
				tvi1.setText(getResources().getString(R.string.str_file_type)
						+ ": ." + ext);
				tvi2.setText(getResources().getString(
						R.string.str_file_actual_size)
						+ ": "
						+ sizeLabelSource);
				tvi3.setText(getResources().getString(
						R.string.str_file_optimized_size)
						+ ": " + sizeLabelOptimized);
				btnAttach.setText(fname + "." + ext);
				tvi4.setText(Html.fromHtml("<u>"
						+ getResources().getString(R.string.str_view)
						+ "</u>"));
				tvi5.setText(Html.fromHtml("<u>"
						+ getResources().getString(R.string.str_view)
						+ "</u>"));

				// tvi4 opens the original image and tvi5 the saved copy, replacing the fragment's
				// own listener on those views.
				tvi4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(
									Uri.fromFile(selectedFile), "image/*");
							startActivity(intent);
						} catch (Exception e) {
							mf.showDialog(
									getResources().getString(
											R.string.str_error_message),
									getResources().getString(
											R.string.str_exception));
						}
					}
				});
				tvi5.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(
									Uri.fromFile(optimizedFile), "image/*");
							startActivity(intent);
						} catch (Exception e) {
							mf.showDialog(
									getResources().getString(
											R.string.str_error_message),
									getResources().getString(
											R.string.str_exception));
						}
					}
				});

			} else {
				// Any failure shows str_file_error7 and clears the attachment; the progress dialog
				// is dismissed either way.
				mf.showToast(getResources().getString(
						R.string.str_file_error7));
				reset2();
			}
			progressDialog.dismiss();
		}
	}

}
