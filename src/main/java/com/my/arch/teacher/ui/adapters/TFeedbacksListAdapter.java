/*
 * Shows a list of student feedback items and lets the teacher answer one by long-pressing its row.
 * The long-press opens a dialog that either passes the student to a file-sharing screen or posts a
 * text reply. The reply flow runs through adapter fields rather than parameters. The long-press
 * stores the row index in pos, the send button fills message, and AsyncHttpPost reads both
 * together with the credentials. On success it stores the message locally, broadcasts a list
 * refresh and clears the input.
 */
package com.my.arch.teacher.ui.adapters;

import com.my.arch.other.Constants;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.ui.TActivityShareFile2;

import java.util.ArrayList;

import org.json.JSONObject;

public class TFeedbacksListAdapter extends BaseAdapter {
	/**
	 * One progress dialog is built in initialization and reused by every request; it can't be
	 * cancelled, so it stays up until onPostExecute dismisses it.
	 */
	ProgressDialog pd;
	Cursor c;
	TDBAdapter dba;
	Button btnDialog1,btnDialog2;
	EditText etDialog;
	MyFunctions mf;
	Dialog dialog;
	AlertDialog.Builder adb;
	
	ArrayList<TFeedbacksRecords> list;
	Context context;
	
	String api_key="",tid="",username="",password="",sid="",message="",batch_code="",timestamp="",timezone="";
	/**
	 * Index of the row last long-pressed; the dialog buttons and onPreExecute look the record up
	 * through this field, not through a position captured in getView.
	 */
	int pos=0;
	
	public TFeedbacksListAdapter(Context c,ArrayList<TFeedbacksRecords> list,String api_key,String tid,String username,String password,String timezone) {
		this.list = list;
		
		this.context = c;
		
		this.api_key=api_key;
		this.tid=tid;
		this.username=username;
		this.password=password;
		this.timezone=timezone;
		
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
		TextView tv1,tv2,tv3;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ViewHolder holder;
		
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.tlayout_feedbacks_listrow, parent, false);
			holder = new ViewHolder();
			
			holder.tv1 = (TextView) row.findViewById(R.id.tv1);
			holder.tv2 = (TextView) row.findViewById(R.id.tv2);
			holder.tv3 = (TextView) row.findViewById(R.id.tv3);
			
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) row.getTag();
		}
		
		holder.tv1.setText(list.get(position).firstname);

		SpannableString s = new SpannableString(list.get(position).body);
		holder.tv2.setText(s);
		Linkify.addLinks(holder.tv2, Linkify.ALL);
		
		
		// Shows created_at as "time, date"; if either helper throws, the field is blanked so a
		// recycled row keeps no old text.
		try{
			String date=mf.getDate1(list.get(position).created_at);
			String time=mf.getTime(list.get(position).created_at);
			holder.tv3.setText(time+", "+date);
		}catch(Exception e){holder.tv3.setText("");}
		
		row.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// Stored before the dialog is built so both button handlers act on this row.
				pos=position;
				adb = new AlertDialog.Builder(context);
		        dialog = new Dialog(context);
		        WindowManager.LayoutParams lp =new WindowManager.LayoutParams();
		        lp.copyFrom(dialog.getWindow().getAttributes());
		        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		        
				dialog.setContentView(R.layout.tdialog_feedback_reply2);
				dialog.setTitle(R.string.str_feedback_info2);
				
				etDialog = (EditText)dialog.findViewById(R.id.etDialog2);
				
				btnDialog1 = (Button)dialog.findViewById(R.id.btnDialog1);
				btnDialog1.setText(R.string.str_file);
				btnDialog1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Copies the row's ids into the shared fields and passes them to the
						// file-sharing screen with feedback_reply "1", then closes the dialog;
						// nothing is posted from here.
						batch_code=list.get(pos).batch_code;
			        	sid=list.get(pos).sid;
			        	
			        	Intent in = new Intent(context, TActivityShareFile2.class);
						in.putExtra("batch_code", batch_code);
						in.putExtra("sid", sid);
						in.putExtra("feedback_reply", "1");
						in.putExtra("sfirstname", list.get(pos).firstname);
						context.startActivity(in);
						
						dialog.dismiss();
					}
				});
				
				btnDialog2 = (Button)dialog.findViewById(R.id.btnDialog2);
				btnDialog2.setText(R.string.str_send);
				btnDialog2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						message=etDialog.getText().toString();
	            		
	            		// Empty input only flags the field. Otherwise a fixed header line is
	            		// prepended, so input "ok" becomes "Reply to Feedback:\nok". Without a
	            		// connection no task starts and the dialog stays open.
	            		if(message.length()==0)
	            		{
	            			etDialog.setError(context.getResources().getString(R.string.str_invalid_field));
	            		}
	            		else
	            		{
	            			message="Reply to Feedback:\n"+message;
	            			
	            			if (mf.isConnectingToInternet()) {
	            				AsyncHttpPost at=new AsyncHttpPost();
	        					at.execute(Constants.TCOMMON_API + "send_message_to_student");
	        				}
	        				else
	        		        {
	        					mf.showDialog(context.getResources().getString(R.string.str_alert_message), context.getResources().getString(R.string.str_no_network));
	        		        }
	            		}
					}
				});
		        
		        dialog.show();
		        dialog.getWindow().setAttributes(lp);
		        
		        
				return true;
			}
		});
		
		return row;
	}
	
	public class AsyncHttpPost extends AsyncTask<String, String, String> { 

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
			pd.show();
			// Reads the target row again from pos on the UI thread before the background step, so
			// the request uses the last long-pressed row's ids.
			sid=list.get(pos).sid;
			batch_code=list.get(pos).batch_code;
	    }

	    @Override 
	    protected String doInBackground(String... params) {
	        String response=null;
	        
	        try{
	        	RestClient client = new RestClient(params[0]);
	        	client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
	        	client.AddHeader("Authorization",api_key);
				client.AddParam("api_key",api_key);
	        	client.AddParam("tid",tid);
	        	client.AddParam("sid",sid);
	        	client.AddParam("batch_code",batch_code);
	        	client.AddParam("type","text");
	        	
	        	// Single quotes are doubled only in the posted body, so "it's" goes out as
	        	// "it''s"; the local insert uses the unescaped field.
	        	client.AddParam("body",message.replaceAll("'", "''"));
	        	
	        	client.AddParam("feedback_reply","1");
	        	client.AddParam("filename","");
	        	client.AddParam("filepath","");
	        	client.AddParam("topic_id","0");
	        	client.AddParam("topic_title","");
	        	client.AddParam("topic_body","");
	        	client.AddParam("schedule_data","");
	        	// One timestamp serves as both created_at and scheduled_at and is kept for the
	        	// local insert. Any failure leaves response null, which fails parsing in
	        	// onPostExecute and shows the generic error dialog.
	        	timestamp=mf.getTimestamp();
	        	client.AddParam("created_at",timestamp);
	        	client.AddParam("scheduled_at",timestamp);
	        	client.AddParam("timezone",timezone);
	        	client.Execute(RestClient.RequestMethod.POST);
	    		response=client.getResponse();
	        }catch(Exception e){}
	        return response;
	    }

	    @Override
	    protected void onPostExecute(String result)
	    {
	        pd.dismiss();
	        try{
				// Expects a JSON object with a boolean "error" and a "message". On error, the
				// message is toasted and the dialog stays open for another try.
				JSONObject jObject  = new JSONObject(result); 
				boolean error = jObject.getBoolean("error");
				if(error)
				{
					String message = jObject.getString("message");
					mf.showToast(message);
				}
				else
				{
					String msg = jObject.getString("message");
					mf.showToast(msg);
					
					dialog.dismiss();
					
					// Here message is the field again, so insert12 stores the prefixed, unescaped
					// reply with tid, batch_code and the request timestamp before the refresh
					// broadcast.
					dba.insert12("0", tid, batch_code, "text", message, "1", "", "", "0", "", "", "", timestamp, timestamp,"1", "1", "100");
					
					//send broadcast to refresh list
					Intent k = new Intent();
					k.setAction("com.my.arch.fragment4.refresh_list");
					context.sendBroadcast(k);
					
					reset();
				}
	        }catch(Exception e)
	        {
	        	mf.showDialog(context.getResources().getString(R.string.str_error_message), context.getResources().getString(R.string.str_exception));
	        }
	    }
	}
	
	/**
	 * Empties the current dialog's input and the shared message; it relies on etDialog having been
	 * set by a long-press.
	 */
	public void reset()
	{
		etDialog.setText("");
		message="";
	}
}
