/*
 * Backs a student's list of subscribed batches: each row shows a batch's title, display name, a
 * readable last-activity time, a counter badge and a rounded profile photo loaded through
 * Universal Image Loader. Tapping a row opens SActivityMessages, and a long press offers the
 * teacher profile and, for any batch other than arch1, unsubscription. Unsubscribing goes through
 * a yes/no dialog, then AsyncHttpPost posts to the server and, on success, deletes that batch's
 * rows from the local SQLite database and broadcasts a refresh for the home screen. The listeners
 * and the background task share the adapter's batch_code and tid fields, so the task acts on
 * whichever row last wrote batch_code.
 */
package com.my.arch.student.ui.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.ui.SActivityMessages;
import com.my.arch.student.ui.ui.SActivityTeacherProfile;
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

import org.json.JSONObject;

public class SBatchesListAdapter extends BaseAdapter {
	Context context;

	ArrayList<SBatchesRecords> list;

	ProgressDialog pd, upd;
	ImageLoaderConfiguration config;
	ImageLoader imageLoader;
	ImageLoadingListener animateFirstListener;
	DisplayImageOptions options;
	Cursor c;
	SDBAdapter dba;
	MyFunctions mf;
	/**
	 * Written by the row listeners; AsyncHttpPost reads batch_code from here rather than taking it
	 * as an argument, so it must be set before the task starts.
	 */
	String sid = "", api_key = "", batch_code = "", tid = "", profile_photo_filename = "";
	String[] imageUrls;

	public SBatchesListAdapter(Context c, ArrayList<SBatchesRecords> list,
			String sid, String api_key) {
		this.list = list;
		this.context = c;
		this.sid = sid;
		this.api_key = api_key;
		// Loads run below normal thread priority and newest request first (LIFO), so rows queued
		// most recently are served first; disk cache files are named by the MD5 of the URI.
		config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		// Every construction of the adapter empties both caches of the shared ImageLoader
		// instance, so previously cached photos are not reused.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();

		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// All three placeholders are the same profile icon; images decode at 2 bytes per pixel
		// (RGB_565) and are drawn with corners rounded by 10 pixels.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sicon_profile) // resource or
																// drawable
				.showImageForEmptyUri(R.drawable.sicon_profile) // resource or
																// drawable
				.showImageOnFail(R.drawable.sicon_profile) // resource or
															// drawable
				.resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		// Non-cancelable so it cannot be dismissed by the user; AsyncHttpPost replaces this
		// message and shows it for the length of the request.
		pd = new ProgressDialog(context);
		pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		mf = new MyFunctions(context);

		dba = new SDBAdapter(context);
		// Opened once and kept open, because onPostExecute later deletes through dba without
		// reopening it.
		dba.open();
	}

	/**
	 * No only closes the dialog; Yes starts AsyncHttpPost for the current batch_code field if the
	 * device reports a connection, otherwise it shows a no-network alert and sends nothing.
	 */
	private void showDialog3(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Confirm batch unsubscription

				if (mf.isConnectingToInternet()) {
					AsyncHttpPost at = new AsyncHttpPost();
					at.execute(Constants.SCOMMON_API + "single_unsubscribe");
				} else {
					mf.showDialog(context.getResources().getString(R.string.str_alert_message),
							context.getResources().getString(R.string.str_no_network));
				}

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The URL arrives as the single argument, while api_key, sid and batch_code come from the
	 * adapter's fields.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd.setMessage(context.getResources().getString(R.string.str_batch_unsubscribing)
					+ " " + batch_code);
			pd.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// Stays null if building or executing the request throws, since the exception is
			// swallowed below.
			String response = null;
			try {
				RestClient client = new RestClient(args[0]);
				// The parameters added next are sent form-encoded, matching this header.
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddParam("api_key", api_key);
				client.AddParam("sid", sid);
				client.AddParam("batch_code", batch_code);

				client.Execute(RestClient.RequestMethod.POST);
				response = client.getResponse();
			} catch (Exception e) {

			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing so the progress dialog closes whatever the outcome.
			pd.dismiss();

			// Process JSON Result, delete batch record on success
			try {
				// A result that is not a JSON object with a boolean error and a string message
				// ends in the catch below, which shows a generic exception dialog instead of a
				// toast.
				JSONObject jObject = new JSONObject(result);
				boolean error = jObject.getBoolean("error");
				if (error) {
					String message = jObject.getString("message");
					mf.showToast(message);
				} else {
					String message = jObject.getString("message");
					mf.showToast(message);

					// delete batch records from SQLite
					dba.deleteByBATCHCODE3(batch_code);
					dba.deleteByBATCHCODE4(batch_code);
					dba.deleteByBATCHCODE5(batch_code);
					dba.deleteByBATCHCODE6(batch_code);
					dba.deleteByBATCHCODE7(batch_code);

					Intent k = new Intent();

					// send the broadcast on Home Activity to reload the
					// batches
					k.setAction("com.my.arch.home.refresh");
					// Sent only on success, after the five local deletes have run.
					context.sendBroadcast(k);
				}
			} catch (Exception e) {
				mf.showDialog(context.getResources().getString(R.string.str_error_message),
						context.getResources().getString(R.string.str_exception));
			}
		}
	}

	/**
	 * Empties the same ArrayList the caller passed in; the caller still has to call
	 * notifyDataSetChanged for the list view to update.
	 */
	public void clear() {
		list.clear();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		// A row is inflated only when no recycled view is offered; the holder caches the view
		// lookups so recycled rows skip findViewById.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.slayout_batches_listrow, parent, false);
			holder = new ViewHolder();
			holder.tv1 = (TextView) row.findViewById(R.id.tv1);
			holder.tv2 = (TextView) row.findViewById(R.id.tv2);
			holder.tv3 = (TextView) row.findViewById(R.id.tv3);
			holder.btn = (Button) row.findViewById(R.id.btn_tv4);
			holder.img = (ImageView) row.findViewById(R.id.img1);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		holder.tv1.setText(list.get(position).title);
		holder.tv2.setText(list.get(position).display_name);

		// Recycled rows keep the previous row's state, so both branches set visibility; an empty
		// last_ts hides the time line.
		if (list.get(position).last_ts.equals("")) {
			holder.tv3.setVisibility(View.GONE);
		} else {
			String result = mf.getReadableDateTime(list.get(position).last_ts);
			holder.tv3.setText(result);
			holder.tv3.setVisibility(View.VISIBLE);
		}

		holder.btn.setText("");
		// Example: counter "0" or "" hides the badge, while "12" shows it with the text 12; the
		// text is cleared first so a recycled row never keeps an old count.
		if (list.get(position).counter.equals("0") || list.get(position).counter.equals("")) {
			holder.btn.setVisibility(View.GONE);
		} else {
			holder.btn.setText(list.get(position).counter);
			holder.btn.setVisibility(View.VISIBLE);
		}

		imageUrls = new String[1];
		File f = new File(Constants.PROFILE_IMAGES_PATH
				+ list.get(position).profile_photo_filename);
		if (f.exists()) {
			imageUrls[0] = "file:///" + Constants.PROFILE_IMAGES_PATH
					+ list.get(position).profile_photo_filename;
			imageLoader.displayImage(imageUrls[0], holder.img, options,
					animateFirstListener);
		} else {
			imageUrls[0] = "drawable://2130837672";
			imageLoader.displayImage(imageUrls[0], holder.img, options,
					animateFirstListener);
		}

		// CLICK EVENT: OPEN MESSAGE ACTIVITY
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String sub_title, display_name;

				// Reads the row through the captured position and copies its values into the
				// shared adapter fields before passing them, with the student's sid, to
				// SActivityMessages.
				tid = list.get(position).tid;
				batch_code = list.get(position).batch_code;
				profile_photo_filename = list.get(position).profile_photo_filename;
				sub_title = list.get(position).title;
				display_name = list.get(position).display_name;

				Intent i = new Intent(context, SActivityMessages.class);
				i.putExtra("tid", tid);
				i.putExtra("batch_code", batch_code);
				i.putExtra("sid", sid);
				i.putExtra("profile_photo_filename", profile_photo_filename);
				i.putExtra("sub_title", sub_title);
				i.putExtra("display_name", display_name);
				context.startActivity(i);
			}
		});

		// LONG CLICK: VIEW PROFILE / UNSUBSCRIBE
		row.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// Batch code arch1 gets only the profile option; every other batch gets profile
				// and unsubscribe.
				if (list.get(position).batch_code.equals("arch1")) {
					String[] elements = { 
							context.getResources().getString(R.string.str_view_profile) };
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setItems(elements,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The single item has index 0, so only case 0 can occur.
									switch (which) {
									case 0:
										batch_code = list.get(position).batch_code;
										tid = list.get(position).tid;
										String sub_title =  list.get(position).title;
										Intent in = new Intent(
												context,
												SActivityTeacherProfile.class);
										in.putExtra("batch_code", batch_code);
										in.putExtra("tid", tid);
										in.putExtra("sub_title", sub_title);

										context.startActivity(in);
										break;
										
									}
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					String[] elements = { context.getResources().getString(R.string.str_view_profile), context.getResources().getString(R.string.str_unsubscribe)};
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setItems(elements,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										batch_code = list.get(position).batch_code;
										tid = list.get(position).tid;
										String sub_title =  list.get(position).title;
										Intent in = new Intent(
												context,
												SActivityTeacherProfile.class);
										in.putExtra("batch_code", batch_code);
										in.putExtra("tid", tid);
										in.putExtra("sub_title", sub_title);

										context.startActivity(in);
										break;
									case 1:
										// Set before showDialog3 because AsyncHttpPost reads
										// batch_code from this field once the user confirms.
										batch_code = list.get(position).batch_code;

										// unsubscribe from batch?
										showDialog3(context.getResources().getString(R.string.str_confirm),
												context.getResources().getString(R.string.str_confirm_unsubscribe));
										break;
									}
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				// Returning true consumes the long press, so releasing it does not also fire the
				// row's click listener.
				return true;
			}
		});

		return row;
	}

	/**
	 * Static so holders keep no reference to the adapter; one is made per inflated row and stored
	 * as that row's tag.
	 */
	private static class ViewHolder {
		TextView tv1, tv2, tv3;
		ImageView img;
		Button btn;
	}
}
