/*
 * Adapter that shows topic detail records from a caller-supplied list as rows of date, details and
 * time, reusing recycled rows through a view holder. clear() empties the same list the caller
 * passed in.
 */
package com.my.arch.teacher.ui.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.ArrayList;

public class TopicDetailsListAdapter extends BaseAdapter {
	
	Cursor c;	
	ArrayList<TopicDetailsRecords> list;
	Context context;
	ProgressDialog pd,upd;
	MyFunctions mf;
	TDBAdapter dba;
	String error = "", tid = "";
    	
	/**
	 * Keeps a reference to the caller's list rather than a copy, so changes made to that list by
	 * either side are shared.
	 */
	public TopicDetailsListAdapter(Context c, ArrayList<TopicDetailsRecords> list, String tid) {
		this.list = list;
	    context = c;
	    this.tid = tid;
	    
	    pd = new ProgressDialog(context);
	    pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
	    pd.setIndeterminate(true);
	    pd.setCancelable(false);
        
        mf = new MyFunctions(context);		
        dba = new TDBAdapter(context);
		dba.open();
	}
		
	/**
	 * Empties the shared list itself, so the caller's list is emptied too. The ListView shows the
	 * change only after notifyDataSetChanged is called.
	 */
	public void clear() {
		list.clear();
	}
	
	private static class ViewHolder {		
		TextView tv1,tv2,tv3;		
	}
	
	@Override
	public int getCount() {		
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {		
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {		
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ViewHolder holder;

		// Inflates a row only when none is recycled, caching its three TextViews in the tag.
		if (row == null) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.tlayout_topic_details_listrow, parent, false);

			holder = new ViewHolder();
			holder.tv1 = (TextView) row.findViewById(R.id.tv1);
			holder.tv2 = (TextView) row.findViewById(R.id.tv2);
			holder.tv3 = (TextView) row.findViewById(R.id.tv3);	
			
			row.setTag(holder);

		} else {

			holder = (ViewHolder) row.getTag();
		}

		// Text is rebound on every call because a recycled row keeps the previous item's values:
		// tv1 gets the date, tv2 the details and tv3 the time.
		holder.tv1.setText(list.get(position).date);
		holder.tv2.setText(list.get(position).details);		
		holder.tv3.setText(list.get(position).time);
		
		row.setOnClickListener(new OnClickListener() {
		    public void onClick(View arg0) {
				
			}
		});
		
		return row;
	}
}
