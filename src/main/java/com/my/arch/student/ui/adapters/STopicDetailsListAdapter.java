/*
 * Binds each STopicDetailsRecords to a row. getView inflates tlayout_topic_details_listrow only
 * when no row is offered for reuse, caches the three text views in a ViewHolder kept as the row's
 * tag, and fills them from the record at that position.
 */
package com.my.arch.student.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.arch.R;

import java.util.ArrayList;

/**
 * Read-only list adapter for the items of a schedule, showing date, details and time in each row.
 */
public class STopicDetailsListAdapter extends BaseAdapter {

	/**
	 * The list is kept by reference, so later changes show only after notifyDataSetChanged.
	 */
	ArrayList<STopicDetailsRecords> list;
	Context context;

	public STopicDetailsListAdapter(Context c, ArrayList<STopicDetailsRecords> list, String tid, String batch_code, String sid) {
		this.list = list;
		context = c;
	}

	private static class ViewHolder {
		TextView tv1,tv2,tv3;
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
		// The position is used as the id, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder holder;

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

		// All three fields are set on every call, so a reused row keeps nothing from the record it
		// showed before.
		holder.tv1.setText(list.get(position).date);
		holder.tv2.setText(list.get(position).details);
		holder.tv3.setText(list.get(position).time);

		return row;
	}
}
