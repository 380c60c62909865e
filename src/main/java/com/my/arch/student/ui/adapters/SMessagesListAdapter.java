/*
 * Binds a list of message records to rows of one layout, showing one of four panels per record by
 * its type: text, image, file or schedule. Image and file records move through a load status kept
 * both in the record and in the local database through SDBAdapter: 0 not loaded, 1 loading, 2 on
 * disk. Images download through the Universal Image Loader and are saved under image_folder_path.
 * Files download through the inner DownloadFileFromURL task into file_folder_path, and
 * isInsideFolder guards both writes. The constructor must run before any binding, because it sets
 * up the shared image loader and opens the database that every click handler writes to.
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
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.ui.SActivityImagePager;
import com.my.arch.student.ui.ui.SActivityTopicDetails;
import com.my.arch.ui.ActivityBlog;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Each bind rebuilds a row's text, visibility and click listeners from the record at that
 * position. The handlers and download callbacks write status changes back into the same record
 * objects, so a later bind of the row shows the new state.
 */
public class SMessagesListAdapter extends BaseAdapter {
	MyFunctions mf;
	Context context;
	ArrayList<SMessagesRecords> list;
	ProgressDialog pd,pdd,upd;
	Cursor c;
	/**
	 * Outcome of the latest file download, written by DownloadFileFromURL: empty means success,
	 * "Cancelled" means the copy loop stopped on cancellation, and anything else is the exception
	 * text. It is one adapter field, so every download task shares it.
	 */
	String error="";
	String tid="";
	String batch_code="";
	String sid="";
	String profile_photo_filename="";
	String display_name="";
	String sub_title="";
	String image_folder_path="";
	String file_folder_path="";
	
	/**
	 * One-element array that every image bind and click handler overwrites, so it only ever holds
	 * the URI of the latest displayImage call.
	 */
	String imageUrls[];
	/**
	 * Single profile picture URI used for every row: the local file if it exists when the adapter
	 * is built, otherwise a bundled drawable URI.
	 */
	String profileImg[];
	
	ImageLoaderConfiguration config;
    ImageLoader imageLoader;
    ImageLoadingListener animateFirstListener;
    DisplayImageOptions options1;
    DisplayImageOptions options2;
    SDBAdapter dba;
    
    /**
     * Holds the most recently started download. The row's cancel button, the progress dialog's
     * cancel button and the copy loop all go through this reference, so they act on the latest
     * task rather than on the task that belongs to a given row.
     */
    static DownloadFileFromURL  dff;
	
	/**
	 * The identity strings tid, batch_code, sid, profile_photo_filename, display_name and
	 * sub_title are not shown in rows. They are only passed on as intent extras when the image
	 * pager opens.
	 */
	public SMessagesListAdapter(Context c, ArrayList<SMessagesRecords> list,
			String tid, String batch_code, String sid, String profile_photo_filename, String display_name, String sub_title, String image_folder_path, String file_folder_path) {
		this.list=list;
		this.tid=tid;
		this.batch_code=batch_code;
		this.sid=sid;
		this.profile_photo_filename=profile_photo_filename;
		this.display_name=display_name;
		this.sub_title=sub_title;
		context=c;
		this.image_folder_path=image_folder_path;
		this.file_folder_path=file_folder_path;
		
		
		profileImg=new String[1];
		// This existence check runs once, so a profile photo saved later only shows after a new
		// adapter is built.
		File f=new File(Constants.PROFILE_IMAGES_PATH+profile_photo_filename);
		if(f.exists())
			profileImg[0] = "file:///"+Constants.PROFILE_IMAGES_PATH+profile_photo_filename;
		else
			profileImg[0] = "drawable://2130837672";
		
		// Loads at reduced thread priority in LIFO order, so the most recently requested rows load
		// first. Disk cache entries are named by the MD5 of the URI.
		config = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .build();

		// Initialize ImageLoader with configuration.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		// Both caches are cleared each time an adapter is built, so every image is fetched or
		// decoded again from its source.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();

		animateFirstListener = new MyFunctions.AnimateFirstDisplayListener();
		
		// Profile picture options: the profile icon stands in while loading, for an empty URI and
		// on failure, and the picture is drawn with 5-pixel rounded corners.
		options1 = new DisplayImageOptions.Builder()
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

		// Message image options: same as options1 but with the thumbnail icon as the fallback and
		// no rounded corners.
		options2 = new DisplayImageOptions.Builder()
    	.showImageOnLoading(R.drawable.sicon_thumbnail)
    	.showImageForEmptyUri(R.drawable.sicon_thumbnail)
    	.showImageOnFail(R.drawable.sicon_thumbnail)
    	.resetViewBeforeLoading(true)
    	.imageScaleType(ImageScaleType.EXACTLY)
    	.bitmapConfig(Bitmap.Config.RGB_565)
    	.cacheInMemory(true)
    	.cacheOnDisk(true)
    	.considerExifParams(true)
    	.build();
		
		// Indeterminate wait dialog that the user cannot dismiss. It is built here, but none of
		// the adapter's own methods show it.
		pd=new ProgressDialog(context);
		pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		mf=new MyFunctions(context);
		
		// The database stays open for the adapter's lifetime, because click handlers and download
		// callbacks write load status and percentage through it at any time.
		dba=new SDBAdapter(context);
		dba.open();
	}
	/**
	 * Empties the same list object that was passed to the constructor, so the caller's list is
	 * emptied too.
	 */
	public void clear() {
	    list.clear();
	}

	/**
	 * Resolves both paths canonically, which removes ".." and follows links, then tests for a
	 * prefix. The separator is appended so that a folder "/sd/img" does not accept
	 * "/sd/imgx/a.png". Example: folder "/sd/img" and file "/sd/img/../a.png" resolve to
	 * "/sd/img/" and "/sd/a.png", giving false. An empty folder means the current directory, and
	 * any IOException yields false, so callers skip the write.
	 */
	private static boolean isInsideFolder(String folder, File f) {
		try {
			String base = new File(folder.length() == 0 ? "." : folder).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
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
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}
	
	/**
	 * Caches the views of all four panels of the one row layout: group 1 is text, 2 is image, 3 is
	 * file and 4 is schedule. Rows are recycled, so every bind must reset whatever the previous
	 * record changed.
	 */
	private static class ViewHolder
    {
        LinearLayout lr1;
        LinearLayout lr2;
        LinearLayout lr3;
        LinearLayout lr4;
        
        TextView tvDate1;
        TextView tvTime1;
        TextView tvMessage1;
        ImageView imgProfile1;
        
        TextView tvDate2;
        TextView tvTime2;
        TextView tvMessage2;
        ImageView imgProfile2;
        ImageView imgMessage2;
        TableRow tr2;
        ProgressBar pb2;
        
        TableRow tr21;
        Button btn21;
        
        TextView tvDate3;
        TextView tvTime3;
        ImageView imgProfile3;
        TextView tvTitle3;
        TextView tvType3;
        TableRow tr3;
        TextView tvMessage3;
        ProgressBar pb3;
        
        TableRow tr31;
        Button btn31;
        
        TextView tvDate4;
        TextView tvTime4;
        TextView tvTitle4;
        TextView tvType4;
        ImageView imgProfile4;
        Button btnMessage4;
    }
 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
		
		// The layout is inflated only for a new row. Recycled rows reuse the holder stored in the
		// view tag.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.slayout_messages_listrow, parent, false);
			holder = new ViewHolder();
			
			holder.lr1 = (LinearLayout) row.findViewById(R.id.lr1);
			holder.lr2 = (LinearLayout) row.findViewById(R.id.lr2);
			holder.lr3 = (LinearLayout) row.findViewById(R.id.lr3);
			holder.lr4 = (LinearLayout) row.findViewById(R.id.lr4);
			
			holder.tvDate1=(TextView)row.findViewById(R.id.tvDate1);
			holder.tvTime1=(TextView)row.findViewById(R.id.tvTime1);
			holder.tvMessage1=(TextView)row.findViewById(R.id.tvMessage1);
			holder.imgProfile1=(ImageView)row.findViewById(R.id.imgProfile1);
			
			holder.tvDate2=(TextView)row.findViewById(R.id.tvDate2);
			holder.tvTime2=(TextView)row.findViewById(R.id.tvTime2);
			holder.tvMessage2=(TextView)row.findViewById(R.id.tvMessage2);
			holder.imgProfile2=(ImageView)row.findViewById(R.id.imgProfile2);
			holder.imgMessage2=(ImageView)row.findViewById(R.id.imgMessage2);
			holder.tr2=(TableRow)row.findViewById(R.id.tr2);
			holder.pb2=(ProgressBar)row.findViewById(R.id.pb2);
			
			holder.tr21=(TableRow)row.findViewById(R.id.tr21);
			holder.btn21=(Button)row.findViewById(R.id.btn21);
			
			holder.tvDate3=(TextView)row.findViewById(R.id.tvDate3);
			holder.tvTime3=(TextView)row.findViewById(R.id.tvTime3);
			holder.imgProfile3=(ImageView)row.findViewById(R.id.imgProfile3);
			holder.tvTitle3=(TextView)row.findViewById(R.id.tvTitle3);
			holder.tvType3=(TextView)row.findViewById(R.id.tvType3);
			holder.tr3=(TableRow)row.findViewById(R.id.tr3);
			holder.tvMessage3=(TextView)row.findViewById(R.id.tvMessage3);
			holder.pb3=(ProgressBar)row.findViewById(R.id.pb3);
			
			holder.tr31=(TableRow)row.findViewById(R.id.tr31);
			holder.btn31=(Button)row.findViewById(R.id.btn31);
			
			holder.tvDate4=(TextView)row.findViewById(R.id.tvDate4);
			holder.tvTime4=(TextView)row.findViewById(R.id.tvTime4);
			holder.tvTitle4=(TextView)row.findViewById(R.id.tvTitle4);
			holder.tvType4=(TextView)row.findViewById(R.id.tvType4);
			holder.imgProfile4=(ImageView)row.findViewById(R.id.imgProfile4);
			holder.btnMessage4=(Button)row.findViewById(R.id.btnMessage4);
			
			
			
			row.setTag(holder);
			
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		
		
		// Shows exactly one panel per known type. A type matching none of the four leaves the
		// visibility from the row's previous use unchanged.
		if(list.get(position).type.equals("text")){
			holder.lr1.setVisibility(View.VISIBLE);
			holder.lr2.setVisibility(View.GONE);
			holder.lr3.setVisibility(View.GONE);
			holder.lr4.setVisibility(View.GONE);
		}
		else if(list.get(position).type.equals("image")){
			holder.lr1.setVisibility(View.GONE);
			holder.lr2.setVisibility(View.VISIBLE);
			holder.lr3.setVisibility(View.GONE);
			holder.lr4.setVisibility(View.GONE);
		}
		else if(list.get(position).type.equals("file")){
			holder.lr1.setVisibility(View.GONE);
			holder.lr2.setVisibility(View.GONE);
			holder.lr3.setVisibility(View.VISIBLE);
			holder.lr4.setVisibility(View.GONE);
		}
		else if(list.get(position).type.equals("schedule")){
			holder.lr1.setVisibility(View.GONE);
			holder.lr2.setVisibility(View.GONE);
			holder.lr3.setVisibility(View.GONE);
			holder.lr4.setVisibility(View.VISIBLE);
		}
		
		
		
		// Builds "<month words> <day>, <year>" and "<weekday> at <time>" from the record's
		// timestamp. The first ten characters of the timestamp serve as the date given to getDay.
		// If the timestamp is short or not numeric, the exception leaves both strings empty, so
		// the row shows a blank date and time rather than failing.
		String xdate="",xtime="";
		try {
			String timestamp=list.get(position).timestamp;
			String date_only=mf.getDateOnly(timestamp);
			String month_only=mf.getMonthOnly(timestamp);
			String month_words=mf.getMonthWords(Integer.parseInt(month_only));
			String year_only=mf.getYearOnly(timestamp);
			String date=timestamp.substring(0, 10);
			String time=mf.getTime(timestamp);
			String day=mf.getDay(date);
			
			xdate=month_words+" "+date_only+", "+year_only;
			xtime=day+" at "+time;
			
		}
		catch(Exception e){}
		
		if(list.get(position).type.equals("text")){
			try{
				holder.tvDate1.setText(xdate);
				holder.tvTime1.setText(xtime);
			imageLoader.displayImage(profileImg[0],  holder.imgProfile1, options1, animateFirstListener);
			// Wrapping the body in a SpannableString lets Linkify attach clickable spans for web
			// addresses, emails, phone numbers and map addresses.
			SpannableString s = new SpannableString(list.get(position).body);
			holder.tvMessage1.setText(s);
			Linkify.addLinks(holder.tvMessage1, Linkify.ALL);
			}
			catch(Exception e){}
		}
		else if(list.get(position).type.equals("image")){
			try{
				holder.tvDate2.setText(xdate);
				holder.tvTime2.setText(xtime);
				 imageLoader.displayImage(profileImg[0],  holder.imgProfile2, options1, animateFirstListener);
				 
				 // Final copies of the holder's views let the anonymous listeners below capture
				 // them. Each bind replaces the previous listeners, because setOnClickListener
				 // overwrites.
				 final TableRow tr2 = holder.tr2;
				 final ProgressBar pb2 = holder.pb2;
				 final TableRow tr21 = holder.tr21;
				 final Button btn21 = holder.btn21;
				 final ImageView imgMessage2 = holder.imgMessage2;
				 final TextView tvMessage2 = holder.tvMessage2;
				 
				 // A status that is not numeric throws here and lands in the outer catch, leaving
				 // the image panel only partly rebound.
				 final int load_status=Integer.parseInt(list.get(position).load_status);
				 imageUrls=new String[1];
				 final String filename=list.get(position).filename;
				 final File fimg=new File(image_folder_path+filename);
				 
				 // Status 0 shows the placeholder and the download prompt, status 1 shows the
				 // placeholder with the progress bar and cancel row, and status 2 shows the saved
				 // local file with the message body. Any other value leaves these views as the
				 // recycled row had them.
				 switch(load_status){
				 case 0:
					// NO IMAGE AND NOT DOWNLOADING
					imageUrls[0] = "drawable://2130837680";
				 	imageLoader.displayImage(imageUrls[0],  holder.imgMessage2, options2, animateFirstListener);
				 	//SHOW LINK
					pb2.setVisibility(View.GONE);
					tvMessage2.setText(context.getResources().getString(R.string.str_file_info9));
					tr21.setVisibility(View.GONE);
					break;
				 case 1:
					// NO IMAGE YET AND DOWNLOADING
					imageUrls[0] = "drawable://2130837680";
				 	imageLoader.displayImage(imageUrls[0],  holder.imgMessage2, options2, animateFirstListener);
				 	// SHOW PROGRESS BAR
					pb2.setVisibility(View.VISIBLE);
					tvMessage2.setText(context.getResources().getString(R.string.str_file_info10));
					tr21.setVisibility(View.VISIBLE);
					break;
				 case 2:
					// SHOW IMAGE
					imageUrls[0] = "file:///"+image_folder_path+filename;
				 	imageLoader.displayImage(imageUrls[0],  holder.imgMessage2, options2, animateFirstListener);
				 	//SHOW NAME
					pb2.setVisibility(View.GONE);
					tvMessage2.setText(list.get(position).body);
					tr21.setVisibility(View.GONE);
					break;
				 }
				 
				 // Resets the record and the database to status 0 and restores the placeholder and
				 // prompt. It only changes stored state and views; it makes no call on the image
				 // loader's request.
				 btn21.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						
						dba.updateLOADSTATUSBYMID4(list.get(position).mid, "0");
						list.get(position).setLoad_status("0");
						pb2.setVisibility(View.GONE);
						tvMessage2.setText(context.getResources().getString(R.string.str_file_info9));
						tr21.setVisibility(View.GONE);
						imageUrls[0] = "drawable://2130837680";
						imageLoader.displayImage(imageUrls[0],  imgMessage2, options2, animateFirstListener);
					}
					 
				 });
				 
				 // Uses the status captured at bind time, so an image that finished loading after
				 // the bind opens in the pager only once the row is bound again.
				 imgMessage2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(load_status==2){
							Intent in=new Intent(context,SActivityImagePager.class);
							in.putExtra("tid", tid);
							in.putExtra("batch_code", batch_code);
							in.putExtra("sid", sid);
							in.putExtra("profile_photo_filename", profile_photo_filename);
							in.putExtra("sub_title", sub_title);
							in.putExtra("display_name", display_name);
							in.putExtra("filename", filename);
							context.startActivity(in);
						}
					}
					 
				 });
				 
				 // If the image is not on disk, tapping loads it from the server URL into the row
				 // while the listener mirrors progress into the record and database. Otherwise the
				 // tap opens the pager at that file.
				 tr2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(!fimg.exists()){
						imageUrls=new String[1];
						imageUrls[0] = Constants.SFILES_API+filename;
						
						// The callbacks drive the status: 1 when loading starts, 0 on failure or
						// cancellation, and 2 on completion. Each writes both the database and the
						// record, so a later rebind shows the same state.
						imageLoader.displayImage(imageUrls[0],  imgMessage2, options2, new ImageLoadingListener() {
							
				                  @Override
				                  public void onLoadingStarted(String imageUri, View view) {
				                	//SAVE VALUES TO DATABASE LOCAL
				    				dba.updateLOADSTATUSBYMID4(list.get(position).mid, "1");
				    				list.get(position).setLoad_status("1");
				                    pb2.setVisibility(View.VISIBLE);
				                    tr21.setVisibility(View.VISIBLE);
				                    tvMessage2.setText(context.getResources().getString(R.string.str_file_info10));
				                  }

				                  @Override
				                  public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				                    
				                	//SAVE VALUES TO DATABASE LOCAL
				    				dba.updateLOADSTATUSBYMID4(list.get(position).mid, "0");
				    				list.get(position).setLoad_status("0");
				    				pb2.setVisibility(View.GONE);
									tvMessage2.setText(context.getResources().getString(R.string.str_file_info9));
									tr21.setVisibility(View.GONE);
				                  }

				                  @Override
				                  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				                	//SAVE VALUES TO DATABASE LOCAL
					    				dba.updateLOADSTATUSBYMID4(list.get(position).mid, "2");
					    				list.get(position).setLoad_status("2");
					    				pb2.setVisibility(View.GONE);
									tvMessage2.setText(list.get(position).body);
									tr21.setVisibility(View.GONE);
									//SAVE IMAGE TO FILE LOCAL
									if(isInsideFolder(image_folder_path, fimg)){
										mf.saveBitmapToSDBoolean(loadedImage,image_folder_path,filename);
									}
				                  }

				                  @Override
				                  public void onLoadingCancelled(String imageUri, View view) {
									
				                	//SAVE VALUES TO DATABASE LOCAL
										dba.updateLOADSTATUSBYMID4(list.get(position).mid, "0");
										list.get(position).setLoad_status("0");
										pb2.setVisibility(View.GONE);
										tvMessage2.setText(context.getResources().getString(R.string.str_file_info9));
										tr21.setVisibility(View.GONE);
				                  }
				              }, new ImageLoadingProgressListener() {
						                  @Override
						                  public void onProgressUpdate(String imageUri, View view, int current, int total) {
						                  }
						              });
						
						
						} else{
							Intent in=new Intent(context,SActivityImagePager.class);
								in.putExtra("tid", tid);
								in.putExtra("batch_code", batch_code);
								in.putExtra("sid", sid);
								in.putExtra("profile_photo_filename", profile_photo_filename);
								in.putExtra("sub_title", sub_title);
								in.putExtra("display_name", display_name);
								in.putExtra("filename", filename);
								context.startActivity(in);
						}
						
					}
					
				});
				
			}
			catch(Exception e){}
		}
		else if(list.get(position).type.equals("file")){
			try{
				holder.tvDate3.setText(xdate);
				holder.tvTime3.setText(xtime);
				imageLoader.displayImage(profileImg[0],  holder.imgProfile3, options1, animateFirstListener);
				// Final copies of the file panel's views for capture by the listeners and by the
				// download task.
				final TableRow tr3 = holder.tr3;
				final ProgressBar pb3 = holder.pb3;
				final TableRow tr31 = holder.tr31;
				final Button btn31 = holder.btn31;
				final TextView tvMessage3 = holder.tvMessage3;
				final TextView tvTitle3 = holder.tvTitle3;
				final TextView tvType3 = holder.tvType3;
				// Percentage appears only in the status 1 label. For example, "40" gives
				// "<downloading text> 40%". A non-numeric value throws into the outer catch.
				final int load_status = Integer.parseInt(list.get(position).load_status);
				final int percentage = Integer.parseInt(list.get(position).percentage);
				final String filename = list.get(position).filename;
				final File ffile = new File(file_folder_path+filename);
				final String ext = mf.getFileExt(filename);
				final String file_path = ffile.getAbsolutePath();
				
				tvTitle3.setText(list.get(position).body);
				tvType3.setText(context.getResources().getString(R.string.str_message_info10)+"(."+mf.getFileExt(filename)+")");
				
				switch(load_status){
				case 0:
					tvMessage3.setText(context.getResources().getString(R.string.str_file_info7));
					tr31.setVisibility(View.GONE);
					pb3.setVisibility(View.GONE);
					break;
				
				case 1:
					tvMessage3.setText(context.getResources().getString(R.string.str_file_info8)+ " " + percentage + "%");
					tr31.setVisibility(View.VISIBLE);
					pb3.setVisibility(View.VISIBLE);
					break;
				
				case 2:
					// Extensions are matched without regard to case, so "MP3" counts as audio.
					// Audio gets the play label, video gets the watch label and everything else
					// gets the view label. The same two lists appear in the tap handler and in
					// onPostExecute, and all three must match for the label check in tr3 to work.
					if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("amr") || ext.equalsIgnoreCase("aac") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("m4a")
			        		|| ext.equalsIgnoreCase("wma") || ext.equalsIgnoreCase("3ga") || ext.equalsIgnoreCase("ogg")) {
			        	tvMessage3.setText(context.getResources().getString(R.string.str_play));
			        } else if(ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("avi") 
		        		|| ext.equalsIgnoreCase("m4p") || ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("3gpp") || ext.equalsIgnoreCase("mkv")){
			        	tvMessage3.setText(context.getResources().getString(R.string.str_watch));
			        } else{
			        	tvMessage3.setText(context.getResources().getString(R.string.str_view));
			        }
					tr31.setVisibility(View.GONE);
					pb3.setVisibility(View.GONE);
					break;
				}
				
				// Cancels the most recent download through the static reference, then resets the
				// status to 0. If no task has been started, dff is null and the
				// NullPointerException goes to the catch, which performs the same reset.
				btn31.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						try{
							dff.cancel(true);
							dba.updateLOADSTATUSBYMID4(list.get(position).mid, "0");
							list.get(position).setLoad_status("0");
							tvMessage3.setText(context.getResources().getString(R.string.str_file_info7));
							tr31.setVisibility(View.GONE);
							pb3.setVisibility(View.GONE);
						} catch(Exception e){
							dba.updateLOADSTATUSBYMID4(list.get(position).mid, "0");
							list.get(position).setLoad_status("0");
							tvMessage3.setText(context.getResources().getString(R.string.str_file_info7));
							tr31.setVisibility(View.GONE);
							pb3.setVisibility(View.GONE);
						}
					}
					
				});
				
				
				// Chooses the action by the label text currently shown, not by load_status. The
				// not-downloaded label starts a download, and the play, watch and view labels open
				// the file. While the downloading label is showing, a tap does nothing.
				tr3.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						try{
						if(tvMessage3.getText().toString().equals(context.getResources().getString(R.string.str_file_info7))){
							// A new task is created for each start and stored in the static field
							// so that cancel paths can reach it. It downloads from the files API
							// plus the filename to the absolute path inside the file folder.
							dff = new DownloadFileFromURL(context,tvMessage3,tr31,btn31,pb3, list.get(position).mid,file_path,ext,position);
							dff.execute(Constants.SFILES_API+filename);
						}
						else if (tvMessage3.getText().toString().equals(context.getResources().getString(R.string.str_play))
								|| tvMessage3.getText().toString().equals(context.getResources().getString(R.string.str_watch))
								|| tvMessage3.getText().toString().equals(context.getResources().getString(R.string.str_view))) {
								// FLAG_ACTIVITY_NEW_TASK lets startActivity be called from a
								// Context that is not an Activity.
								final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("amr") || ext.equalsIgnoreCase("aac") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("m4a")
						        		|| ext.equalsIgnoreCase("wma") || ext.equalsIgnoreCase("3ga") || ext.equalsIgnoreCase("ogg")) {
									intent.setDataAndType(Uri.fromFile(ffile), "audio/*");
									// The audio and video launches have no catch of their own. If
									// no app handles the type, the outer catch below resets the
									// record to status 0, although the file stays on disk.
									context.startActivity(intent);
						        } else if(ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("avi") 
					        		|| ext.equalsIgnoreCase("m4p") || ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("3gpp") || ext.equalsIgnoreCase("mkv")){
									intent.setDataAndType(Uri.fromFile(ffile), "video/*");
									context.startActivity(intent);
						        } else if(ext.equalsIgnoreCase("pdf")){
						        	// PDFs offer two routes. Option 0 opens a local viewer app.
						        	// Option 1 stores a title and a reader URL under the
						        	// "blog_title" and "blog_url" preference keys and opens
						        	// ActivityBlog.
						        	final CharSequence[] values = {"PDF Reader App","Internet Browser", };
									
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle("Open with...");
									builder.setItems(values, new DialogInterface.OnClickListener() {

								    @Override
								    public void onClick(DialogInterface dialog, int which) {
								        switch(which){
								            case 0:
								            	intent.setDataAndType(Uri.fromFile(ffile), "application/pdf");
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								            	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								            	// pass intent to the activity
								            	try 
								        		{
								            		context.startActivity(intent);
								        		}
								        		catch (ActivityNotFoundException e) 
								        		{
								        			mf.showToast(context.getResources().getString(R.string.str_file_info3));
								        		}
								        		break;
								            case 1:
								            	//internet browser
								    			String url1 = Constants.PDF_FILE_READER+ffile.getName();
												SharedPreferences shrd=PreferenceManager.getDefaultSharedPreferences(context);
												shrd.edit().putString("blog_title", ffile.getName()).apply();
												shrd.edit().putString("blog_url", url1).apply();
												Intent ni=new Intent(context,ActivityBlog.class);
												context.startActivity(ni);
												break;
								        }
								    }
									});

									AlertDialog dialog = builder.create();
									dialog.show();
						        } else{
						        	// Extensions that are not audio, video or PDF are all sent
						        	// with the application/msword type. If no app accepts it, a
						        	// toast is shown instead.
						        	intent.setDataAndType(Uri.fromFile(ffile), "application/msword");
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					            	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					            	// pass intent to the activity
					            	try 
					        		{
					            		context.startActivity(intent);
					        		}
					        		catch (ActivityNotFoundException e) 
					        		{
					        			mf.showToast(context.getResources().getString(R.string.str_file_info3));
					        		}
					            	
						        }
							}
						}
						catch(Exception e){
							
							// Any other failure in the handler resets the record, the database and
							// the row to the not-downloaded state.
							dba.updateLOADSTATUSBYMID4(list.get(position).mid, "0");
							list.get(position).setLoad_status("0");
							tvMessage3.setText(context.getResources().getString(R.string.str_file_info7));
							tr31.setVisibility(View.GONE);
							pb3.setVisibility(View.GONE);
						}
					}});
			}
			catch(Exception e){}
		}
		else if(list.get(position).type.equals("schedule")){
			try{
				holder.tvDate4.setText(xdate);
				holder.tvTime4.setText(xtime);
				imageLoader.displayImage(profileImg[0],  holder.imgProfile4, options1, animateFirstListener);
				holder.tvTitle4.setText(list.get(position).topic_title);
				holder.tvType4.setText(context.getResources().getString(R.string.str_message_info9));
				
				Button btnMessage4=holder.btnMessage4;
				btnMessage4.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						String topic_id=list.get(position).topic_id;
    					String topic_title=list.get(position).topic_title;
    					String topic_body=list.get(position).topic_body;
		        		Intent i=new Intent(context,SActivityTopicDetails.class);
		        		i.putExtra("topic_id", topic_id);
		        		i.putExtra("topic_title", topic_title);
		        		i.putExtra("topic_body", topic_body);
		        		context.startActivity(i);
						
					}
					
				});
				
				
			}
			catch(Exception e){}
		}
		
		
		
		return row;
	}
	
	/**
	 * Background download of one file. Progress goes to a horizontal dialog, and on the UI thread
	 * the result updates the database, the record at position and the row views captured at start.
	 * Those views belong to whichever record the row shows when the task ends.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		Context context;
		String mid="";
		String file_path="";
		String ext="";
		TextView tvMessage3;
		TableRow tr31;
		Button btn31;
		ProgressBar pb3;
		int position=0;
		  /**
		   * Receives the row's views and the record's mid, absolute target path, extension and
		   * list position, so the callbacks can update them without the holder.
		   */
		  public DownloadFileFromURL(Context context,TextView tvMessage3,TableRow tr31,Button btn31,ProgressBar pb3, String mid, String file_path, String ext, int position){
	    	  this.context = context;
	    	  this.tvMessage3 = tvMessage3;
	    	  this.tr31 = tr31;
	    	  this.btn31 = btn31;
	    	  this.pb3 = pb3;
	    	  this.mid = mid;
	    	  this.file_path = file_path;
	    	  this.ext = ext;
	    	  this.position = position;
	      }
	      /**
	       * Before starting background thread
	       * Show Progress Bar Dialog
	       * */
	      @Override
	      protected void onPreExecute() {
	          // The shared error field is cleared first, so a previous failure cannot mark this
	          // download as failed.
	          super.onPreExecute();
	          error="";
	          pdd = new ProgressDialog(context);
	          pdd.setMessage(context.getResources().getString(R.string.str_file_info4));
	          pdd.setIndeterminate(false);
	          // A 0 to 100 progress bar matches the percentages computed in doInBackground. Its
	          // cancel button cancels the task held in dff.
	          pdd.setMax(100);
	          pdd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	          pdd.setCancelable(false);
	          pdd.setButton(context.getResources().getString(R.string.str_cancel), new ProgressDialog.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dff.cancel(true);					
				}});
	          pdd.show();
	      }

	      /**
	       * Downloading file in background thread
	       * */
	      @Override
	      protected String doInBackground(String... f_url) {
	          int count;
	          InputStream input = null;
	          OutputStream output = null;
	          try {
	              // A path outside the file folder is rejected by throwing, which goes to the
	              // catch below and sets error, so nothing is written.
	              if (!isInsideFolder(file_folder_path, new File(file_path))) {
	                  throw new IOException("Invalid file name");
	              }
	              URL url=new URL(f_url[0]);
	              URLConnection conection = url.openConnection();
	              // The first connection is used only for the content length. The data itself is
	              // read through a second stream opened by openStream.
	              conection.connect();
	              // this will be useful so that you can show a tipical 0-100% progress bar
	              int lenghtOfFile = conection.getContentLength();

	              // download the file
	              input = new BufferedInputStream(url.openStream(), 8192);

	              // Output stream
	              output = new FileOutputStream (file_path);

	              // Copies in 1024-byte chunks and publishes total*100/length each time. For
	              // example, 512000 of 2048000 bytes gives 25. total is a long, so total*100 does
	              // not overflow for large files.
	              byte data[] = new byte[1024];

	              long total = 0;

	              // Cancellation is checked before each chunk. Reaching end of stream returns with
	              // error still empty, which onPostExecute treats as success. Leaving the loop
	              // because of cancellation falls through to set error to "Cancelled".
	              if (!dff.isCancelled()) {
	                  do {
	                      count = input.read(data);
	                      if (count == -1) {
	                          // flushing output
	                          output.flush();

	                          // closing streams
	                          output.close();
	                          input.close();
	                          return null;
	                      }
	                      total += count;
	                      // publishing the progress....
	                      publishProgress(""+(int)((total*100)/lenghtOfFile));

	                      // writing data to file
	                      output.write(data, 0, count);
	                  } while (!dff.isCancelled());
	              }
	              error="Cancelled";

	          } catch (Exception e) {
	              Log.e("Error: ", String.valueOf(e.getMessage()));
	              error=e.toString();
	          } finally {
	              // Closes any stream still open after an exception or cancellation, ignoring
	              // close errors so they cannot replace the recorded error.
	              try { if (output != null) output.close(); } catch (IOException e) { }
	              try { if (input != null) input.close(); } catch (IOException e) { }
	          }

	          return null;
	      }

	      /**
	       * Updating progress bar
	       * */
	      @Override
	      protected void onProgressUpdate(String... progress) {
	          // setting progress percentage
	    	  pdd.setProgress(Integer.parseInt(progress[0]));
	   }

	      /**
	       * AsyncTask's default onCancelled(String) calls onCancelled(), so the cleanup below
	       * still runs.
	       */
	      @Override
	     protected void onCancelled (String result){
	          super.onCancelled(result);
	     }
	      
	      /**
	       * Runs on the UI thread in place of onPostExecute once the task is cancelled. It deletes
	       * the partial file and resets the status and percentage to 0 in the database and the
	       * record. It does not change the row views; the row's cancel button does that.
	       */
	      @Override
	      protected void onCancelled(){
	    	  super.onCancelled();
	    	  pdd.dismiss();
	    	  File f = new File(file_path);
				if(f.exists()){
					f.delete();
				}
				dba.updateLOADSTATUSBYMID4(mid, "0");
				dba.updatePERCENTAGEBYMID4(mid, "0");
				list.get(position).load_status = "0";
				list.get(position).percentage="0";
				mf.showToast(context.getResources().getString(R.string.str_file_info5));
	      }

	      /**
	       * After completing background task Dismiss the progress dialog
	       * **/
	      @Override
	      protected void onPostExecute(String file_url) {
	          // dismiss the dialog after the file was downloaded
	    	  pdd.dismiss();
	    	  // Three outcomes are handled. No error with the file present sets status 2 and
	    	  // percentage 100 and shows the label for the extension. No error without a file
	    	  // resets to 0. An error deletes the partial file and resets to 0.
	    	  File f = new File(file_path);
	    	  
	    		if(error.length()==0){
	    			if(f.exists()){
	    				dba.updatePERCENTAGEBYMID4(mid, "100");
	    				dba.updateLOADSTATUSBYMID4(mid, "2");
    					list.get(position).load_status = "2";
    					list.get(position).percentage="100";
	    				
    					pb3.setVisibility(View.GONE);
    					if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("amr") || ext.equalsIgnoreCase("aac") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("m4a")
    			        		|| ext.equalsIgnoreCase("wma") || ext.equalsIgnoreCase("3ga") || ext.equalsIgnoreCase("ogg")) {
    			        	tvMessage3.setText(context.getResources().getString(R.string.str_play));
    			        } else if(ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("avi") 
    		        		|| ext.equalsIgnoreCase("m4p") || ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("3gpp") || ext.equalsIgnoreCase("mkv")){
    			        	tvMessage3.setText(context.getResources().getString(R.string.str_watch));
    			        } else{
    			        	tvMessage3.setText(context.getResources().getString(R.string.str_view));
    			        }
    					tr31.setVisibility(View.GONE);
    					
    				}
    				else{
    					if(f.exists()){
	    					f.delete();
	    				}
    					mf.showToast(context.getResources().getString(R.string.str_file_error9));
    					dba.updateLOADSTATUSBYMID4(mid, "0");
    					dba.updatePERCENTAGEBYMID4(mid, "0");
    					list.get(position).load_status = "0";
    					list.get(position).percentage="0";
    					pb3.setVisibility(View.GONE);
    					tvMessage3.setText(context.getResources().getString(R.string.str_file_info7));
    					tr31.setVisibility(View.GONE);
    				}

	    		}
	    		else{
	    			if(f.exists()){
    					f.delete();
    				}
	    			// Real failures also show the poor network dialog. A "Cancelled" result resets
	    			// without the dialog and clears error for the next task.
	    			if(!error.equals("Cancelled")){
	    			mf.showToast(context.getResources().getString(R.string.str_file_error9));
					dba.updateLOADSTATUSBYMID4(mid, "0");
					dba.updatePERCENTAGEBYMID4(mid, "0");
					list.get(position).load_status = "0";
					list.get(position).percentage="0";
					pb3.setVisibility(View.GONE);
					tvMessage3.setText(context.getResources().getString(R.string.str_file_info7));
					tr31.setVisibility(View.GONE);
					
					mf.showDialog(context.getResources().getString(R.string.str_error_message), context.getResources().getString(R.string.str_poor_network));
	    			}
	    			else{
	    				error="";
	    				mf.showToast(context.getResources().getString(R.string.str_file_error9));
						dba.updateLOADSTATUSBYMID4(mid, "0");
						dba.updatePERCENTAGEBYMID4(mid, "0");
						list.get(position).load_status = "0";
						list.get(position).percentage="0";
						pb3.setVisibility(View.GONE);
						tvMessage3.setText(context.getResources().getString(R.string.str_file_info7));
						tr31.setVisibility(View.GONE);
	    			}
	    			
	    		}

	    		// Forces the captured row views to redraw with their new state.
	    		pb3.invalidate();
	    		tvMessage3.invalidate();
	    		btn31.invalidate();
	    		tr31.invalidate();

	      }

	  }
}
