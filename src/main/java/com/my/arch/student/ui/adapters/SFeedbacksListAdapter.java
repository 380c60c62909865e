package com.my.arch.student.ui.adapters;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;

import java.util.ArrayList;

/**
 * Read-only list of the feedbacks the student sent to a class, each with its time.
 */
public class SFeedbacksListAdapter extends BaseAdapter {

	ArrayList<SFeedbacksRecords> list;
	Context context;
	MyFunctions mf;

	public SFeedbacksListAdapter(Context c, ArrayList<SFeedbacksRecords> list, String tid, String batch_code, String sid) {
		this.list = list;
		context = c;
		mf = new MyFunctions(context);
	}

	private static class ViewHolder {
		TextView tv1,tv2;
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
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder holder;

		if (row == null) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.tlayout_feedbacks_listrow, parent, false);

			holder = new ViewHolder();
			holder.tv1 = (TextView) row.findViewById(R.id.tv1);
			holder.tv2 = (TextView) row.findViewById(R.id.tv2);

			row.setTag(holder);

		} else {

			holder = (ViewHolder) row.getTag();
		}

		// Links in the text become clickable, as in the teacher's feedback list.
		holder.tv1.setText(list.get(position).feedback);
		Linkify.addLinks(holder.tv1, Linkify.ALL);

		// A timestamp that cannot be read blanks the cell instead of keeping a recycled row's value.
		try {
			holder.tv2.setText(mf.getReadableDateTime(list.get(position).timestamp));
		} catch (Exception e) {
			holder.tv2.setText("");
		}

		return row;
	}
}
