/*
 * Shows a menu list whose rows display only the title of each TMenuListRecords entry. Recycled row
 * views are reused through a ViewHolder kept in the row tag.
 */
package com.my.arch.teacher.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.ArrayList;

public class TMenuListAdapter extends BaseAdapter {
	TDBAdapter dba;
	MyFunctions mf;
	
	ArrayList<TMenuListRecords> list;
	
	Activity a;
	Context c;
	
	int pos=0;
	
	/**
	 * Keeps both the activity and a context. The context is used for inflation, the helper and the
	 * database, which is opened here.
	 */
	public TMenuListAdapter(Activity a,Context cc,ArrayList<TMenuListRecords> l) {
		this.a=a;
		this.c=cc;
		this.list=l;
		
		mf=new MyFunctions(c);
		dba = new TDBAdapter(c);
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
		return position;
	}
	
	private static class ViewHolder
	{
		TextView tv1;
		TableRow tr1;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A recycled row already carries its ViewHolder, so only a new row is inflated and has its
		// views looked up.
		View row = convertView;
		ViewHolder holder;
		
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.tlistrow_menu, parent, false);
			holder = new ViewHolder();
			
			holder.tv1 = (TextView) row.findViewById(R.id.tv1);
			
			holder.tr1= (TableRow) row.findViewById(R.id.tr1);
			
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) row.getTag();
		}
		
		holder.tv1.setText(list.get(position).title);
		
		return row;
	}
}
