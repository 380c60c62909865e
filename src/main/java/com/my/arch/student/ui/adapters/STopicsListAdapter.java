/*
 * Binds a list of topic records to rows showing title, body and a readable timestamp, and opens
 * the topic details screen when a row is tapped. The constructor keeps the caller's list
 * reference, sets up the process-wide image loader and opens the student database through
 * SDBAdapter, which close() releases. getView reuses row views through ViewHolder and rebinds the
 * text and the click handler on every call. Each tap forwards the tapped topic's fields together
 * with the photo filename, subtitle and display name given to the constructor.
 */
package com.my.arch.student.ui.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.ui.SActivityTopicDetails;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class STopicsListAdapter extends BaseAdapter {

	MyFunctions mf;
	SDBAdapter dba;
	ImageLoaderConfiguration config;
	ImageLoader imageLoader;
	ImageLoadingListener animateFirstListener;
	DisplayImageOptions options;
	/**
	 * profile_photo_filename, display_name and sub_title are not shown in the rows; they are
	 * passed unchanged to the details screen on each tap.
	 */
	String error= "", tid= "", batch_code= "", sid= "", profile_photo_filename= "", display_name= "", sub_title= "";
	Context context;
	Cursor c;
	String[] imageUrls;
	ArrayList<STopicsRecords> list;
	ProgressDialog pd, upd;

	public STopicsListAdapter(Context c, ArrayList<STopicsRecords> list, String tid, String batch_code, String sid, String profile_photo_filename, String display_name, String sub_title) {
		this.list= list;
		this.context= c;
		this.tid= tid;
		this.batch_code= batch_code;
		this.sid= sid;
		this.profile_photo_filename= profile_photo_filename;
		this.display_name= display_name;
		this.sub_title= sub_title;
		// Configures the shared loader: lowered thread priority, one cached size per image in
		// memory, MD5-named disk files, and last-in-first-out task order so the newest request
		// loads first.
		config= new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();
		imageLoader= ImageLoader.getInstance();
		imageLoader.init(config);
		// Both caches are wiped each time an adapter is built, so images are fetched again
		// afterwards.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		animateFirstListener= new MyFunctions.AnimateFirstDisplayListener();
		// The profile icon stands in while loading, for an empty URI and on failure; images are
		// scaled exactly, decoded as RGB_565 and drawn with corners rounded by 10.
		options= new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.sicon_profile).showImageForEmptyUri(R.drawable.sicon_profile).showImageOnFail(R.drawable.sicon_profile).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(10)).build();
		pd= new ProgressDialog(context);
		pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		mf= new MyFunctions(context);
		dba= new SDBAdapter(context);
		dba.open();
	}

	/**
	 * Empties the same list object the caller passed in; no change notification is sent here, so
	 * the caller has to refresh the list view itself.
	 */
	public void clear() {
		list.clear();
	}

	/** Closes the database that the constructor opens; the screen calls it when it drops this adapter. */
	public void close() {
		dba.close();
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
		// The id is the row's position, so it changes when items are added or removed before it.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row= convertView;
		ViewHolder holder= null;
		if (row == null) {
			LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row= inflater.inflate(R.layout.slayout_topics_listrow, parent, false);
			holder= new ViewHolder();
			holder.tv1= (TextView) row.findViewById(R.id.tv1);
			holder.tv2= (TextView) row.findViewById(R.id.tv2);
			holder.tv3= (TextView) row.findViewById(R.id.tv3);
			row.setTag(holder);
		}
		else {
			holder= (ViewHolder) row.getTag();
		}
		holder.tv1.setText(list.get(position).topic_title);
		holder.tv2.setText(list.get(position).topic_body);
		// An empty timestamp leaves the date cell blank instead of formatting it; the timestamp
		// itself must not be null.
		if (list.get(position).timestamp.equals("")) {
			holder.tv3.setText("");
		}
		else {
			String result= mf.getReadableDateTime(list.get(position).timestamp);
			holder.tv3.setText(result);
		}
		// Set on every bind because a reused row would otherwise keep the listener for the
		// position it showed before.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String topic_id= list.get(position).topic_id;
				String topic_title= list.get(position).topic_title;
				String topic_body= list.get(position).topic_body;
				Intent i= new Intent(context, SActivityTopicDetails.class);
				i.putExtra("topic_id", topic_id);
				i.putExtra("topic_title", topic_title);
				i.putExtra("topic_body", topic_body);
				i.putExtra("profile_photo_filename", profile_photo_filename);
				i.putExtra("sub_title", sub_title);
				i.putExtra("display_name", display_name);
				context.startActivity(i);
			}
		});
		return row;
	}

	private static class ViewHolder {
		TextView tv1, tv2, tv3;
	}
}
