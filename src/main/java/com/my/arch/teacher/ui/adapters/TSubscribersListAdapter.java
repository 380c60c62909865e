/*
 * Binds a list of subscriber records to rows that show a first name and a formatted subscription
 * date, and gives each row two actions. A tap opens a dialog that either starts the file-sharing
 * screen for that subscriber or posts a typed text message to the server. A long press asks for
 * confirmation and then posts a delete request. Both requests run as AsyncTasks that read the
 * chosen record through the shared pos field in onPreExecute, so a row listener must set pos
 * before execute is called.
 */
package com.my.arch.teacher.ui.adapters;

import com.my.arch.other.Constants;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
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

public class TSubscribersListAdapter extends BaseAdapter {

	/**
	 * Backing data; a row's index here is also its item id.
	 */
	ArrayList<TSubscribersRecords> list;
	Context context;
	ProgressDialog pd;
	Dialog dialog;
	AlertDialog.Builder adb;
	MyFunctions mf;
	Button btnDialog1, btnDialog2;
	EditText etDialog;
	TDBAdapter dba;
	Cursor c;
	
	/**
	 * Per-request state shared by the row listeners and both tasks: sid, batch_code and message
	 * are overwritten on each send or delete, and timestamp is set during a send so the local copy
	 * matches the request.
	 */
	String api_key = "", tid = "", username = "", password = "", sid = "", message = "";
	String batch_code = "", timestamp = "", timezone = ""; 
	/**
	 * Index of the row last tapped or long-pressed; the tasks read their record from here, not
	 * from a parameter.
	 */
	int pos = 0;
	
	public TSubscribersListAdapter(Context c, ArrayList<TSubscribersRecords> list, String api_key, String tid, String username, String password, String timezone) {
		this.list = list;
		this.context = c;
		this.api_key = api_key;
		this.tid = tid;
		this.username = username;
		this.password = password;
		this.timezone = timezone;
		// Must run after context is assigned, since the progress dialog, helpers and database
		// adapter are all built from it.
		initialization();
	}
	
	/**
	 * Builds the non-cancelable progress dialog shared by both tasks and opens the database
	 * adapter once, so later inserts can write to it.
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View row;
		final ViewHolder holder;
		
		// A row is inflated only when no recycled view is offered; its TextViews are cached in a
		// ViewHolder tag so reuse skips findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.tlayout_subscribers_listrow, parent, false);
			holder = new ViewHolder();
			holder.tv1 = (TextView)row.findViewById(R.id.tv1);
			holder.tv2 = (TextView)row.findViewById(R.id.tv2);
			row.setTag(holder);
		} else {
			row = convertView;
			holder = (ViewHolder)row.getTag();
		}
		holder.tv1.setText(list.get(position).firstname);
		String date;
		// If the date helper throws on this record's subscribed_at, the second line is blanked
		// instead of keeping a recycled row's old text.
		try {
			date = mf.getDate1(list.get(position).subscribed_at);
			holder.tv2.setText(" " + context.getResources().getString(R.string.str_subscriber_info7) + " " + date);
		} catch (Exception e) {
			holder.tv2.setText("");
		}
		// Listeners are reattached on each bind so they capture this call's position, not one from
		// the view's earlier use.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Kept in the shared field because the dialog buttons and the send task read the
				// record through pos.
				pos = position;
				adb = new AlertDialog.Builder(context);
				dialog = new Dialog(context);

				// Copies the dialog window's attributes and widens them to full width; they are
				// applied only after show().
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				
				dialog.setContentView(R.layout.tdialog_feedback_reply2);
				dialog.setTitle(context.getResources().getString(R.string.str_feedback_info4) + " " + list.get(position).firstname);
				etDialog = (EditText)dialog.findViewById(R.id.etDialog2);
				btnDialog1 = (Button)dialog.findViewById(R.id.btnDialog1);
				btnDialog1.setText(R.string.str_file);
				btnDialog1.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						// Passes the tapped subscriber's ids, feedback_reply 2 and the first name
						// to the share screen, then closes the dialog.
						batch_code = list.get(pos).batch_code;
						sid = list.get(pos).sid;
						// Redirect to share file screen
						Intent in = new Intent(context, TActivityShareFile2.class);
						in.putExtra("batch_code", batch_code);
						in.putExtra("sid", sid);
						in.putExtra("feedback_reply", "2");
						in.putExtra("sfirstname", list.get(pos).firstname);
						context.startActivity(in);
						dialog.dismiss();
					}
				});
				btnDialog2 = (Button)dialog.findViewById(R.id.btnDialog2);
				btnDialog2.setText(R.string.str_send);
				btnDialog2.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						message = etDialog.getText().toString();
						// An empty message only flags the field; nothing is sent.
						if (message.length() == 0) {
							etDialog.setError(context.getResources().getString(R.string.str_invalid_field));
						} else {
							if (mf.isConnectingToInternet()) {
								// The recipient's name is prefixed on its own line, and this full
								// text is both what the server receives and what is later saved
								// locally.
								message = "Message to " + list.get(pos).firstname + "\n" + message;
								AsyncHttpPost at = new AsyncHttpPost();
								at.execute(Constants.TCOMMON_API + "send_message_to_student");
							} else {
								mf.showDialog(context.getResources().getString(R.string.str_alert_message), context.getResources().getString(R.string.str_no_network));
							}
						}
					}
				});
				
				dialog.show();
				dialog.getWindow().setAttributes(lp);
			}
		});
		row.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {
				pos = position;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.str_confirm);
				builder.setMessage(context.getResources().getString(R.string.str_confirm_subscriber_remove) + " " + list.get(pos).firstname + "?");
				builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Connectivity is checked only after the user confirms; without it a
						// no-network dialog is shown and nothing is posted.
						if (mf.isConnectingToInternet()) {
							AsyncHttpPostDeleteSubscriber at = new AsyncHttpPostDeleteSubscriber();
							at.execute(Constants.TCOMMON_API + "delete_subscriber");
						} else {
							mf.showDialog(context.getResources().getString(R.string.str_alert_message), context.getResources().getString(R.string.str_no_network));
						}
					}
				});
				builder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		});
		return row;
	}
	
	private static class ViewHolder { 
        TextView tv1, tv2;        
    }
	
    // sends a reply message to the subscriber
    public class AsyncHttpPost extends AsyncTask<String, String, String> {
       
       /**
        * Runs on the UI thread before the request: shows the shared progress dialog and copies the
        * target record's ids from pos into the shared fields.
        */
       @Override
       protected void onPreExecute() {
          super.onPreExecute();
          pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
          pd.show();
          
          sid = list.get(pos).sid;
          batch_code = list.get(pos).batch_code;
       }
       
       @Override
       protected String doInBackground(String... params) {
    	   // Stays null if building or sending the request throws, since the exception is
    	   // swallowed; onPostExecute then fails to parse it and shows the generic error dialog.
    	   String data = null;
          try {
             RestClient client = new RestClient(params[0]);
             client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
             client.AddHeader("Authorization", api_key);
             
 			 client.AddParam("api_key", api_key);
 			 client.AddParam("tid", tid);
 			 client.AddParam("sid", sid);
 			 client.AddParam("batch_code", batch_code);
 			 client.AddParam("type", "text");
 			 // Every single quote is doubled before sending, so a message of it's goes out as
 			 // it''s.
 			 client.AddParam("body", message.replaceAll("'", "''"));
 			 client.AddParam("feedback_reply", "2");
 			 client.AddParam("filename", "");
 			 client.AddParam("filepath", "");
 			 client.AddParam("topic_id", "0");
 			 client.AddParam("topic_title", "");
 			 client.AddParam("topic_body", "");
 			 client.AddParam("schedule_data", "");
 			 // One timestamp fills created_at and scheduled_at here and both time columns of the
 			 // local insert.
 			 timestamp = mf.getTimestamp();
 			 client.AddParam("created_at", timestamp);
 			 client.AddParam("scheduled_at", timestamp);
 			 client.AddParam("timezone", timezone);
             client.Execute(RestClient.RequestMethod.POST);
             data = client.getResponse();
          } catch (Exception e) {
          }
          return data;
       }

       @Override
       protected void onPostExecute(String result) {
    	   pd.dismiss();
    	   try {
    		   // The response must be JSON with a boolean error and a string message; a missing
    		   // key or unparsable result falls through to the catch.
    		   JSONObject jObject = new JSONObject(result);
    		   boolean error = jObject.getBoolean("error");
    		   String msg = "";
    		   if (error) {
    			   msg = jObject.getString("message");
    			   mf.showToast(msg);
    		   } else {
    			   msg = jObject.getString("message");
    			   mf.showToast(msg);
    			   // Only a success closes the reply dialog, so after a server error the typed
    			   // text stays for another try.
    			   dialog.dismiss();
    			   // save message in the local database
    			   String mid = "0";
    			   String topic_id = "0";
    			   String topic_title = "";
    			   String topic_body = "";
    			   String filename = "";
    			   String filepath ="";
    			   String type = "text";
    			   String feedback_reply = "2";
    			   String schedule_data = "";
    			   String sstatus = "1";
    			   String mstatus = "1";
    			   // Stores a copy of the sent message using the values just posted, including the
    			   // shared timestamp, batch_code and prefixed message text.
    			   dba.insert12(mid, tid, batch_code, type, message, feedback_reply, filename,
        				   filepath, topic_id, topic_title, topic_body, schedule_data, timestamp,
        				   timestamp, sstatus, mstatus, "100");
    			   Intent k = new Intent();
    			   k.setAction("com.my.arch.fragment4.refresh_list");
    			   context.sendBroadcast(k);
    			   // Clears the field and shared message only after the local insert has used
    			   // them.
    			   reset();
    		   }
    	   }
    	   catch (Exception e) {
    		   mf.showDialog(context.getResources().getString(R.string.str_error_message), context.getResources().getString(R.string.str_exception));
    	   }
       }
    }
    
    /**
     * Uses the EditText from the last opened dialog, so a reply dialog must have been shown first.
     */
    public void reset() {
    	etDialog.setText("");
    	message = "";
    }
    
    // subscriber delete
    public class AsyncHttpPostDeleteSubscriber extends AsyncTask<String, String, String> {
       
       /**
        * Same UI-thread setup as the send task: progress shown, target ids copied from the record
        * at pos.
        */
       @Override
       protected void onPreExecute() {
          super.onPreExecute();
          pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
          pd.show();
          
          sid = list.get(pos).sid;
          batch_code = list.get(pos).batch_code;
       }
       
       @Override
       protected String doInBackground(String... params) {
    	   String data = null;
          try {
             RestClient client = new RestClient(params[0]);
             client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
             client.AddHeader("Authorization", api_key);
             
 			 client.AddParam("api_key", api_key);
 			 client.AddParam("tid", tid);
 			 // Unlike the send request, delete also posts the username and password given to the
 			 // constructor.
 			 client.AddParam("username", username);
 			 client.AddParam("password", password);
 			 client.AddParam("sid", sid);
 			 client.AddParam("batch_code", batch_code);
             client.Execute(RestClient.RequestMethod.POST);
             data = client.getResponse();
          } catch (Exception e) {
          }
          return data;
       }

       @Override
       protected void onPostExecute(String result) {
    	   pd.dismiss();
    	   try {
    		   JSONObject jObject = new JSONObject(result);
    		   boolean error = jObject.getBoolean("error");
    		   String msg = "";
    		   if (error) {
    			   msg = jObject.getString("message");
    			   mf.showToast(msg);
    		   } else {
    			   msg = jObject.getString("message");
    			   mf.showToast(msg);
		  			// On success only a broadcast with this action is sent; the adapter's own list
		  			// is not changed here.
		  			Intent k = new Intent();
					k.setAction("com.my.archteacher.subscribers.refresh");
					context.sendBroadcast(k);
    		   }
    	   } catch (Exception e) {
    		   mf.showDialog(context.getResources().getString(R.string.str_error_message), context.getResources().getString(R.string.str_exception));
    	   }
       }
    }
    
}
