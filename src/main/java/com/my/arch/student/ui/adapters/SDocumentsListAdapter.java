/*
 * Binds a list of SDocumentsRecords to list rows, showing each record's body, filename and
 * readable timestamp plus a thumbnail picked by record type, local file presence and file
 * extension. The constructor derives per-batch image and file folders under Constants.APP_DIR,
 * creates them, configures the shared ImageLoader singleton and opens an SDBAdapter that row
 * clicks query later. Each row's click handler reads the record's load_status by mid. Depending on
 * type, file presence and extension, it opens an image pager, a media player, a PDF chooser or a
 * generic viewer intent, or shows an error dialog. Non-image files open only at load_status 2, the
 * value SFileDownloadManager writes through updateLOADSTATUSBYMID4 after a successful download.
 */
package com.my.arch.student.ui.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.ui.SActivityImagePager;
import com.my.arch.ui.ActivityBlog;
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

public class SDocumentsListAdapter extends BaseAdapter {
	/**
	 * Caches a row's child views so a recycled row skips findViewById; getView stores it as the
	 * row's tag.
	 */
	private static class ViewHolder {
		TextView tv1;
		TextView tv2;
		TextView tv3;
		ImageView img;
	}

	ArrayList<SDocumentsRecords> list;
	Cursor c;
	Context context;
	ProgressDialog pd;
	MyFunctions mf;
	SDBAdapter dba;
	/**
	 * tid, batch_code, sid, profile_photo_filename, display_name and sub_title are forwarded
	 * unchanged as extras to SActivityImagePager when an image row is clicked.
	 */
	String tid = "", ubc="", batch_code="", sid = "", profile_photo_filename="", display_name="", sub_title="";
	ImageLoader imageLoader;
	ImageLoaderConfiguration config;
	String image_folder_path = "";
	String file_folder_path = "";
	/**
	 * Reallocated on every getView call; it holds the single URI handed to displayImage for that
	 * row.
	 */
	String[] imageUrls;
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener;
	ProgressDialog upd;

	public SDocumentsListAdapter(Context c, ArrayList<SDocumentsRecords> list, String tid, String batch_code, String sid,
			String profile_photo_filename, String display_name, String sub_title) {
		this.list = list;

		this.tid = tid;
		this.batch_code = batch_code;
		this.sid = sid;
		this.profile_photo_filename = profile_photo_filename;
		this.display_name = display_name;
		this.sub_title = sub_title;

		this.context = c;

		// Each folder path is batch_code appended to APP_DIR, so batch "B1" gives
		// APP_DIR+"B1/Images/". getView looks for a record's filename directly inside these
		// folders, and mkdirs also creates missing parent directories.
		image_folder_path = Constants.APP_DIR+batch_code+"/Images/";
		File f1 = new File(image_folder_path);
		f1.mkdirs();
		file_folder_path = Constants.APP_DIR+batch_code+"/Files/";
		File f2 = new File(file_folder_path);
		f2.mkdirs();

		// Loader threads run below normal priority, and the LIFO queue serves the most recently
		// requested rows first. Disk cache files get MD5 names, and only one size of each image is
		// kept in memory.
		config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		imageLoader = ImageLoader.getInstance();

		// The loader is a process-wide singleton, so both of its caches are emptied every time an
		// adapter is constructed and thumbnails reload from their sources.
		imageLoader.init(config);
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();

		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		// The profile drawable stands in while loading, for an empty URI and on failure. Resetting
		// the view before loading stops a recycled row from briefly showing the previous row's
		// image, RGB_565 halves bitmap memory against ARGB_8888, and corners are rounded with
		// radius 10.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.sicon_profile)
		.showImageForEmptyUri(R.drawable.sicon_profile)
		.showImageOnFail(R.drawable.sicon_profile).resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(10)).build();

		pd = new ProgressDialog(context);
		pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);

		mf = new MyFunctions(this.context);
		dba = new SDBAdapter(this.context);
		// Opened once here and kept for the click handlers, which query it on every tap, so it
		// must stay open while rows are clickable.
		dba.open();

	}

	/**
	 * The list is the same object the caller passed in, so this empties the caller's list as well.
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
		// The position doubles as the id, so ids do not stay with a record when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row;
		ViewHolder holder;
		row = convertView;
		// A null convertView means there is no row to recycle: inflate one and build its holder;
		// otherwise reuse the holder from the tag.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.slayout_documents_listrow,
					parent, false);

			holder = new ViewHolder();

			holder.tv1 = (TextView) row.findViewById(R.id.tv1);
			holder.tv2 = (TextView) row.findViewById(R.id.tv2);
			holder.tv3 = (TextView) row.findViewById(R.id.tv3);
			holder.img = (ImageView) row.findViewById(R.id.img1);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		holder.tv1.setText(list.get(position).body);
		holder.tv2.setText(list.get(position).filename);
		// An empty timestamp shows blank text instead of being formatted; type and timestamp must
		// be non-null because equals is called on them.
		if (list.get(position).timestamp.equals("")) {
			holder.tv3.setText("");
		} else {
			String result = mf.getReadableDateTime(list.get(position).timestamp);
			holder.tv3.setText(result);
		}
		final String filename = list.get(position).filename;
		final String type = list.get(position).type;
		final String ext = mf.getFileExt(filename);
		// The same filename is checked in two folders: "image" records use the images folder and
		// every other type uses the files folder.
		final File fimg = new File(image_folder_path+filename);
		final File ffile = new File(file_folder_path+filename);

		imageUrls = new String[1];
		if (type.equals("image")) {
			if (fimg.exists()) {
				imageUrls[0] = "file:///"+image_folder_path+filename;
				imageLoader.displayImage(imageUrls[0], holder.img,
						options, animateFirstListener);
			} else {
				imageUrls[0] = "drawable://2130837680";
				imageLoader.displayImage(imageUrls[0], holder.img,
						options, animateFirstListener);
			}
		} else {
			if (ffile.exists()) {
				// The audio and video extension lists are matched case-insensitively and repeat in
				// the click handler and in SFileDownloadManager, so all copies must change
				// together.
				if (ext.equalsIgnoreCase("mp3")||ext.equalsIgnoreCase("amr")||ext.equalsIgnoreCase("aac")||ext.equalsIgnoreCase("wav")||ext.equalsIgnoreCase("m4a")||ext.equalsIgnoreCase("wma")||ext.equalsIgnoreCase("3ga")||ext.equalsIgnoreCase("ogg")) {
					imageUrls[0] = "drawable://2130837669";
					imageLoader.displayImage(imageUrls[0], holder.img,
							options, animateFirstListener);
				} else if (ext.equalsIgnoreCase("mp4")||ext.equalsIgnoreCase("3gp")||ext.equalsIgnoreCase("mpeg")||ext.equalsIgnoreCase("flv")||ext.equalsIgnoreCase("avi")||ext.equalsIgnoreCase("m4p")||ext.equalsIgnoreCase("mov")||ext.equalsIgnoreCase("wmv")||ext.equalsIgnoreCase("3gpp")||ext.equalsIgnoreCase("mkv")) {
					imageUrls[0] = "drawable://2130837682";
					imageLoader.displayImage(imageUrls[0], holder.img,
							options, animateFirstListener);
				} else {
					imageUrls[0] = "drawable://2130837663";
					imageLoader.displayImage(imageUrls[0], holder.img,
							options, animateFirstListener);
				}
			} else {
				imageUrls[0] = "drawable://2130837663";
				imageLoader.displayImage(imageUrls[0], holder.img,
						options, animateFirstListener);
			}
		}



		// A new listener is set on every bind, so a recycled row always acts on its current
		// position and the final locals captured above.
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int load_status = 0;
				// Each loop pass overwrites load_status, so the last matching row wins, and no
				// rows leave it at 0. A non-numeric column value makes parseInt throw.
				Cursor c = dba.selectByMID4(list.get(position).mid);
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					load_status = Integer.parseInt(c.getString(c
							.getColumnIndex("load_status")));
					int percentage = Integer.parseInt(c.getString(c
							.getColumnIndex("percentage")));
					c.moveToNext();
				}
				c.close();

				// Image records check only that the file exists, not load_status.
				if (type.equals("image")) {
					if (fimg.exists()) {
						Intent in = new Intent(context,
								SActivityImagePager.class);
						in.putExtra("tid", tid);
						in.putExtra("batch_code", batch_code);
						in.putExtra("sid", sid);
						in.putExtra("profile_photo_filename", profile_photo_filename);
						in.putExtra("sub_title", sub_title);
						in.putExtra("display_name", display_name);
						in.putExtra("filename", filename);
						context.startActivity(in);
					} else {
						mf.showDialog(
								context.getResources().getString(R.string.str_alert_message),
								context.getResources().getString(R.string.str_file_error8));
					}
				} else {
					if (ffile.exists()) {
						// A non-image file opens only at status 2. At status 1, for example, the
						// file can exist while its download is still running, and the user gets
						// the same error dialog as for a missing file.
						if (load_status==2) {
							// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that
							// is not an activity.
							final Intent intent1 = new Intent(Intent.ACTION_VIEW);
							intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							if (ext.equalsIgnoreCase("mp3")||ext.equalsIgnoreCase("amr")||ext.equalsIgnoreCase("aac")||ext.equalsIgnoreCase("wav")||ext.equalsIgnoreCase("m4a")||ext.equalsIgnoreCase("wma")||ext.equalsIgnoreCase("3ga")||ext.equalsIgnoreCase("ogg")) {
								intent1.setDataAndType(Uri.fromFile(ffile), "audio/*");
								context.startActivity(intent1);
							} else if (ext.equalsIgnoreCase("mp4")||ext.equalsIgnoreCase("3gp")||ext.equalsIgnoreCase("mpeg")||ext.equalsIgnoreCase("flv")||ext.equalsIgnoreCase("avi")||ext.equalsIgnoreCase("m4p")||ext.equalsIgnoreCase("mov")||ext.equalsIgnoreCase("wmv")||ext.equalsIgnoreCase("3gpp")||ext.equalsIgnoreCase("mkv")) {
								intent1.setDataAndType(Uri.fromFile(ffile), "video/*");
								context.startActivity(intent1);
							} else if (ext.equalsIgnoreCase("pdf")) {
								// Choice 0 hands the file to an external app as application/pdf
								// and shows a toast if no app handles it. Choice 1 opens it inside
								// ActivityBlog.
								final CharSequence[] values = new CharSequence[] { "PDF Reader App", "Internet Browser" };
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("Open with...");
								builder.setItems(values, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											intent1.setDataAndType(Uri.fromFile(ffile), "application/pdf");
											intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
											try {
												context.startActivity(intent1);
											} catch (ActivityNotFoundException e) {
												mf.showToast(context.getResources().getString(R.string.str_file_info3));
											}
											break;
										case 1:
											// open the file in the web viewer inside the blog screen
											String url = Constants.PDF_FILE_READER+ffile.getName();
											// Both keys are written before ActivityBlog starts;
											// apply updates the in-memory preferences at once and
											// writes to disk later.
											SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
											sharedPreferences.edit()
											.putString("blog_title", ffile.getName()).apply();
											sharedPreferences.edit()
											.putString("blog_url", url)
											.apply();
											Intent ni = new Intent(context, ActivityBlog.class);
											context.startActivity(ni);
											break;
										}
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();
							} else {
								// Every extension not matched above, including unknown ones, is
								// sent with type application/msword. If no app handles it, a toast
								// is shown instead of a crash.
								intent1.setDataAndType(Uri.fromFile(ffile), "application/msword");
								intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								try {
									context.startActivity(intent1);
								} catch (ActivityNotFoundException e) {
									mf.showToast(context.getResources().getString(R.string.str_file_info3));
								}
							}
						} else {
							// Reached when the file exists but load_status is not 2.
							mf.showDialog(
									context.getResources().getString(R.string.str_alert_message),
									context.getResources().getString(R.string.str_file_error8));
						}
					} else {
						mf.showDialog(
								context.getResources().getString(R.string.str_alert_message),
								context.getResources().getString(R.string.str_file_error8));
					}
				}
			}
		});

		return row;
	}

}
