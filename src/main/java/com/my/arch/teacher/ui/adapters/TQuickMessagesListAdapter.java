/*
 * Supplies list rows for quick messages, with each row showing one record's message text. Tapping
 * a row broadcasts that text with action "com.my.arch.quicktext" and extra "quicktext", so
 * whichever receiver is registered for that action gets it. The constructor sets up a progress
 * dialog, a helper and an opened database adapter before any row is drawn.
 */
package com.my.arch.teacher.ui.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.ArrayList;

public class TQuickMessagesListAdapter extends BaseAdapter {

	String sid = "", message = "", batch_code = "", timestamp = "", utc = "", tid = "", error = "";
	int pos = 0;
	Context context;
	ArrayList<TQuickMessagesRecords> list;
	MyFunctions mf;
	TDBAdapter dba;
	Cursor c;
	ProgressDialog pd;

	Dialog dialog;
	ListView list1;
	Button btnInfo;
	
	/**
	 * The list is kept by reference, so later changes the caller makes to it are what the rows
	 * read.
	 */
	public TQuickMessagesListAdapter(Context c, ArrayList<TQuickMessagesRecords> list, String tid){
		
		this.list = list;
		context = c;
		this.tid = tid;
		
		initialization();
	}

	/**
	 * The database adapter is opened here, once per adapter instance.
	 */
	private void initialization() {
		
		pd = new ProgressDialog(context);
		pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		
		mf = new MyFunctions(context);
		dba = new TDBAdapter(context);
		dba.open();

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
		// The id is just the position, so an id follows the slot rather than the record when the
		// list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder holder;
		// A new row is inflated only when none is offered for reuse; its views are looked up once
		// and cached in the tag, so reused rows skip findViewById.
		if (row == null) {
			// If there is no view to reuse, "we" create a new one
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.tlayout_quickmessages_listrow,
					parent, false);
			holder = new ViewHolder();

			holder.tv1 = (TextView) row
					.findViewById(R.id.tv1);
			holder.tr1 = (TableRow) row.findViewById(R.id.tr1);
			
			row.setTag(holder);
		} else
			holder = (ViewHolder) row.getTag();

		holder.tv1.setText(list.get(position).message);
		
		// The listener is replaced on every bind so a recycled row broadcasts the message at its
		// current position, not the one it first showed.
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Broadcast the selected quick text
				Intent k = new Intent();
				k.setAction("com.my.arch.quicktext");
				k.putExtra("quicktext", list.get(position).message);					
				context.sendBroadcast(k);

			}
		});
		
		return row;
	}

	private static class ViewHolder {
		TextView  tv1;
		TableRow tr1;
	}

}
