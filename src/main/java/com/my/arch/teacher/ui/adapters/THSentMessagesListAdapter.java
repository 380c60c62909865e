/*
 * Lists the teacher's sent messages, with a label and body chosen by message type and a line
 * saying when each was or will be sent. Tapping a schedule row opens a dialog that loads that
 * topic's date, time and detail rows from the local database. It builds TopicDetailsRecords from
 * those rows and shows them through TopicDetailsListAdapter. The lists are adapter fields that are
 * cleared before each load, so they only hold the most recently opened topic.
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

public class THSentMessagesListAdapter extends BaseAdapter {
	ProgressDialog pd;
	Cursor c;
	TDBAdapter dba;
	Button btnInfo;
	MyFunctions mf;
	Dialog dialog;
	ListView list1;
	
	ArrayList<THSentMessagesRecords> list;
	
	/**
	 * Backing list for the topic detail dialog, rebuilt by clearAll and the cursor loop on each
	 * schedule tap.
	 */
	ArrayList<TopicDetailsRecords> a_list_topic_details;
	/**
	 * Parallel lists filled from one cursor, where index i of each belongs to the same row. They
	 * are zipped into a_list_topic_details.
	 */
	ArrayList<String> a_date=new ArrayList<String>();
	ArrayList<String> a_time=new ArrayList<String>();
	ArrayList<String> a_details=new ArrayList<String>();
	
	Context context;
	
	String sid="",message="",batch_code="",timestamp="",utc="",tid="",error="";
	
	int pos=0;

	public THSentMessagesListAdapter(Context c,ArrayList<THSentMessagesRecords> list, String tid) {
		this.list = list;
		this.context = c;
		
		this.tid=tid;
		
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
	
	private static class ViewHolder
	{
		TextView tv1,tv2,tv3,tv4;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ViewHolder holder;
		
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.tlayout_sentmessages_listrow, parent, false);
			holder = new ViewHolder();
			
			holder.tv1 = (TextView) row.findViewById(R.id.tv1);
			holder.tv2 = (TextView) row.findViewById(R.id.tv2);
			holder.tv3 = (TextView) row.findViewById(R.id.tv3);
			holder.tv4 = (TextView) row.findViewById(R.id.tv4);
			
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) row.getTag();
		}
		
		String type=list.get(position).type;
		
		String title="";
		
		// Each known type sets the header title and decides whether tv4 shows a file name. Text
		// bodies are linkified, and schedules show the topic title instead of the body. A type
		// outside these four leaves the title empty.
		if(type.equals("text"))
		{
			title=context.getResources().getString(R.string.str_message);
			holder.tv4.setVisibility(View.GONE);
			
			SpannableString s = new SpannableString(list.get(position).body);
			holder.tv2.setText(s);
			Linkify.addLinks(holder.tv2, Linkify.ALL);
		}
		else if(type.equals("image"))
		{	
			title=context.getResources().getString(R.string.str_image);
			
			holder.tv2.setText(list.get(position).body);
			
			holder.tv4.setVisibility(View.VISIBLE);
			holder.tv4.setText(list.get(position).filename);
		}
		else if(type.equals("file"))
		{	
			title=context.getResources().getString(R.string.str_file);
			
			holder.tv2.setText(list.get(position).body);
			
			holder.tv4.setVisibility(View.VISIBLE);
			holder.tv4.setText(list.get(position).filename);
		}
		else if(type.equals("schedule"))
		{	
			title=context.getResources().getString(R.string.str_schedule);
			
			holder.tv2.setText(list.get(position).topic_title);
			
			holder.tv4.setVisibility(View.GONE);
		}
		
		holder.tv1.setText(title);
		
		try{
			String date=mf.getDate1(list.get(position).scheduled_at);
			String time=mf.getTime(list.get(position).scheduled_at);
			
			// Compares scheduled_at with the current timestamp. A findDifference result of -1
			// selects the str_message_info8 label, and any other result shows "will be sent on"
			// with the same date and time.
			if(mf.findDifference(mf.getTimestamp(),list.get(position).scheduled_at)==-1)
			{
				holder.tv3.setText(context.getResources().getString(R.string.str_message_info8)+" "+date+" "+context.getResources().getString(R.string.str_at)+" "+time);
			}
			else
			{
				holder.tv3.setText("will be sent on "+date+" "+context.getResources().getString(R.string.str_at)+" "+time);	
			}
		}catch(Exception e){holder.tv3.setText("");}
		
		row.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String type=list.get(position).type;
				if(type.equals("text"))
				{
					
				}
				else if(type.equals("image"))	
				{
					
				}
				else if(type.equals("file"))	
				{
					
				}
				else if(type.equals("schedule"))	
				{
					if(list.get(position).type.equals("schedule"))
					{
						dialog = new Dialog(context);
						dialog.setContentView(R.layout.tlayout_topic_details);
						dialog.setTitle(list.get(position).topic_title);
						
						list1 = (ListView)dialog.findViewById(R.id.list1);
						
						btnInfo = (Button)dialog.findViewById(R.id.btn_adinfo);
						// Shows this row's topic body in a separate dialog.
						btnInfo.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								mf.showDialog(context.getResources().getString(R.string.str_schedule_additional_information), list.get(position).topic_body);
							}
						});
						
						// Clearing first keeps rows from a previously opened topic from piling up
						// in the shared lists.
						clearAll();
						try{
							 Cursor cs = dba.selectByTOPICID7(list.get(position).topic_id);
							 // On an empty cursor moveToFirst fails and isAfterLast is already
							 // true, so the loop is skipped and the dialog opens with an empty
							 // list.
							 cs.moveToFirst();
					         while (cs.isAfterLast() == false) 
					         {
					        	 String s5=cs.getString(cs.getColumnIndex("date")),s6=cs.getString(cs.getColumnIndex("time")),s7=cs.getString(cs.getColumnIndex("details"));
					        	
					        	 a_date.add(s5);
					        	 a_time.add(s6);
					        	 a_details.add(s7);
					    	    
					    	    cs.moveToNext();
					         }
					         
				        	// The three lists have equal sizes because each cursor row adds to all
				        	// of them, so one index covers all three.
				        	for(int i=0;i<a_date.size();i++)
				        	{
				        		a_list_topic_details.add(new TopicDetailsRecords(a_date.get(i),a_time.get(i),a_details.get(i)));
				        	}
				        	
				        	list1.setAdapter(new TopicDetailsListAdapter(context, a_list_topic_details,tid));
				        	
					        // An exception while querying or reading columns skips this call, so
					        // the dialog is not shown.
					        dialog.show();
						}catch(Exception e){}
					}
				}
			}
		});
		
		
		return row;
	}
	
	/**
	 * Empties the detail list and the three source lists together so their indexes stay aligned.
	 */
	protected void clearAll() {
		a_list_topic_details.clear();
		a_date.clear();
		a_time.clear();
		a_details.clear();
	}
}
