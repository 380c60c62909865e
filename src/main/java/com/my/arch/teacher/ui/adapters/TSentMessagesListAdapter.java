/*
 * Supplies list rows for sent messages, each showing a title for its type, its body or topic
 * title, an optional file name and a line built from its scheduled time. Tapping a "schedule" row
 * loads that topic's dates, times and details from the database into shared lists and shows them
 * in a dialog with a button for extra information. The shared lists are emptied before each load.
 */
package com.my.arch.teacher.ui.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.ArrayList;

public class TSentMessagesListAdapter extends BaseAdapter {

	String sid = "", message = "", batch_code = "", timestamp = "", utc = "", tid = "", error = "";
	ArrayList<TSentMessagesRecords> list;
	Context context;
	int pos = 0;
	MyFunctions mf;
	ProgressDialog pd;
	TDBAdapter dba;
	Cursor c;

	Dialog dialog;
	ListView list1;
	Button btnInfo;
	/**
	 * These four lists are reused across taps; the three string lists are parallel, so index i in
	 * each comes from the same cursor row.
	 */
	ArrayList<TopicDetailsRecords> a_list_topic_details;
	ArrayList<String> a_date = new ArrayList<String>();
	ArrayList<String> a_time = new ArrayList<String>();
	ArrayList<String> a_details = new ArrayList<String>();
	
	public TSentMessagesListAdapter(Context c, ArrayList<TSentMessagesRecords> list, String tid){
		
		this.list = list;
		context = c;
		this.tid = tid;
		initialization();
	}

	private void initialization() {
		
		pd = new ProgressDialog(context);
		pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		
		mf = new MyFunctions(context);
		dba = new TDBAdapter(context);
		dba.open();
		a_list_topic_details = new ArrayList<TopicDetailsRecords>();
		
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			// If there is no view to reuse, "we" create a new one
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.tlayout_sentmessages_listrow,
					parent, false);
			holder = new ViewHolder();

			holder.tv1 = (TextView) row.findViewById(R.id.tv1);
			holder.tv2 = (TextView) row.findViewById(R.id.tv2);
			holder.tv3 = (TextView) row.findViewById(R.id.tv3);
			holder.tv4 = (TextView) row.findViewById(R.id.tv4);
			row.setTag(holder);
		} else
			holder = (ViewHolder) row.getTag();

		// The type picks the layout: "text" shows a linkified body and hides tv4, "image" and
		// "file" show the body plus the file name in tv4, and "schedule" shows the topic title and
		// hides tv4. Any other type leaves the title empty and tv2 and tv4 as the recycled row
		// last had them.
		String type = list.get(position).type;
		String title = "";
		
		if(type.equals("text")){
			
			title = context.getResources().getString(R.string.str_message);
			
			// Each known branch sets tv4's visibility explicitly, because a reused row may still
			// have it in the state left by a different type.
			holder.tv4.setVisibility(View.GONE);
			
			SpannableString s1 = new SpannableString(list.get(position).body);
			holder.tv2.setText(s1);
			// Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in
			// the body tappable.
			Linkify.addLinks(holder.tv2, Linkify.ALL);
			
		}else if(type.equals("image")){
			
			title = context.getResources().getString(R.string.str_image);
			
			holder.tv2.setText(list.get(position).body);
			
			holder.tv4.setVisibility(View.VISIBLE);
			holder.tv4.setText(list.get(position).filename);
			
		}else if(type.equals("file")){
		
			title = context.getResources().getString(R.string.str_file);
		
			holder.tv2.setText(list.get(position).body);
			
			holder.tv4.setVisibility(View.VISIBLE);
			holder.tv4.setText(list.get(position).filename);
			
		}else if(type.equals("schedule")){
			
			title = context.getResources().getString(R.string.str_schedule);
			
			holder.tv2.setText(list.get(position).topic_title);
			
			holder.tv4.setVisibility(View.GONE);
			
		}
		holder.tv1.setText(title);
		
		
		// Date and time are both formatted from scheduled_at and compared with the current
		// timestamp. A result of -1 from findDifference selects the str_message_info8 wording, and
		// any other result selects "will be sent on". If any step throws, tv3 is blanked rather
		// than letting the row fail.
		try {
			
			//change the date, time format
			String date = mf.getDate1(list.get(position).scheduled_at);
			String time = mf.getTime(list.get(position).scheduled_at);
			
			int compare = mf.findDifference(mf.getTimestamp(), list.get(position).scheduled_at);
			
			if(compare == -1){
				
				holder.tv3.setText(context.getResources().getString(R.string.str_message_info8) + " " + date + " " + context.getResources().getString(R.string.str_at) + " " + time);
				
			}else{
			
				holder.tv3.setText("will be sent on " + date + " " + context.getResources().getString(R.string.str_at) + " " + time);
				
			}
			
			
		} catch (Exception e) {
			holder.tv3.setText("");
		}

		
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String type = list.get(position).type;
				if (type.equals("text")) {
					
					
					
				}else if(type.equals("image")){
					
					
					
				}else if(type.equals("file")){
				
				
					
				}else if(type.equals("schedule")){
						
					
				// Only schedule rows do anything on tap: they build a new dialog titled with the
				// topic title.
				if(list.get(position).type.equals("schedule")){

				//show popup
				dialog = new Dialog(context);
				dialog.setContentView(R.layout.tlayout_topic_details);
				dialog.setTitle(list.get(position).topic_title);
				
				list1 = (ListView) dialog.findViewById(R.id.list1);
				btnInfo = (Button) dialog.findViewById(R.id.btn_adinfo);
				
				// The button shows the record's topic_body in a separate dialog through the
				// helper.
				btnInfo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						mf.showDialog(
								context.getResources().getString(
										R.string.str_schedule_additional_information),
								list.get(position).topic_body);
						
					}
				});
				
				// Clearing first stops details from a previously tapped row from piling up in the
				// shared lists.
				clearAll();
				
				try {
				
				//Multiple dates
				//date,time,details
				Cursor c = dba.selectByTOPICID7(list.get(position).topic_id);
				c.moveToFirst();
				while (c.isAfterLast() == false) {
	
					String s_date = c.getString(c
							.getColumnIndex(dba.KEY_DATE));
					String s_time = c.getString(c
							.getColumnIndex(dba.KEY_TIME));
					String s_details = c.getString(c
							.getColumnIndex(dba.KEY_DETAILS));
	
					a_date.add(s_date);
					a_time.add(s_time);
					a_details.add(s_details);
	
					c.moveToNext();
				}
				c.close();
				
				// The parallel lists are zipped into records, so entry i pairs a_date[i],
				// a_time[i] and a_details[i].
				for(int i=0; i< a_date.size(); i++){	
				
					a_list_topic_details.add(new TopicDetailsRecords(a_date.get(i),  a_time.get(i) , a_details.get(i)));
					
				}
				
				// A fresh adapter wraps the shared record list on every tap, and the dialog is
				// shown only after it is filled.
				list1.setAdapter(new TopicDetailsListAdapter(context, a_list_topic_details, tid));
				dialog.show();
				
				} catch (Exception e) {
				}
				
				}
				}

			}
		});
		
		return row;
	}
	
	/**
	 * Empties the record list and all three parallel lists together so their sizes stay equal.
	 */
	protected void clearAll() {
		
		a_list_topic_details.clear();
		a_date.clear();
		a_time.clear();
		a_details.clear();
		
	}

	private static class ViewHolder {
		TextView  tv1, tv2, tv3, tv4;
	}

}
