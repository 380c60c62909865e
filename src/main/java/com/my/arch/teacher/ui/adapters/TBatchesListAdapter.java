/*
 * Binds each class record to a list row showing its title, code and reference, with buttons to
 * edit, delete or send an invite for it. Edit and delete copy the chosen record's values into
 * shared adapter fields, set cas to 1 or 2, then start AsyncHttpPost, which reads those same
 * fields to build a POST to the update or delete endpoint. The reply is parsed as JSON with error
 * and message keys. On success a refresh broadcast is sent, since the adapter never changes its
 * own list.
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
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class TBatchesListAdapter extends BaseAdapter{
	
	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	private static class ViewHolder 
	{
        TextView tv1, tv2, tv3;
        Button btnEdit, btnDelete, btnInvite;
    }
	
	//Defining variables
	Context context;
    ArrayList<TBatchesRecords> list;
    TDBAdapter dba; Cursor c; MyFunctions mf;
    Dialog dialog;
    TextView dtv1, dtv2; EditText etTitle, etRefer; Button btnSave, btnCancel;
    /**
     * Hold the credentials passed in and the values of the record being edited or deleted. Click
     * handlers write the record values just before starting AsyncHttpPost, which reads them on its
     * background thread.
     */
    String api_key="", tid="", username="", password="", batch_code="", title="", reference="", timezone="";
    ProgressDialog pd;
    /**
     * cas picks the request kind: 1 updates a record and 2 deletes one.
     */
    int cas=0, pos=0;
    
	public TBatchesListAdapter(Context c, ArrayList<TBatchesRecords> l, 
			String k, String id, String u, String p, String tz) 
	{
		// The list is kept by reference, so getCount and getView reflect whatever the caller's
		// list currently holds.
		list=l; context=c; api_key=k; tid=id; username=u; password=p; timezone=tz;
		initialization();
	}
	
	//Initializing view components, functions, etc.
	private void initialization()
	{
		// One non-cancelable progress dialog is shared by every request this adapter starts. It is
		// shown in onPreExecute and dismissed in onPostExecute.
		pd = new ProgressDialog(context);
		pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		mf = new MyFunctions(context);
		dba = new TDBAdapter(context);
	    dba.open();
	}
	
	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the id, so ids change if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
        View row = convertView;
        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // views are cached. Otherwise the cached holder is reused.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.tlayout_batches_listrow, parent, false);
            holder = new ViewHolder();
            
            holder.tv1 = (TextView)row.findViewById(R.id.tv1);
            holder.tv2 = (TextView)row.findViewById(R.id.tv2);
            holder.tv3 = (TextView)row.findViewById(R.id.tv3);
            holder.btnEdit = (Button)row.findViewById(R.id.bedit);
            holder.btnDelete = (Button)row.findViewById(R.id.bdelete);
            holder.btnInvite = (Button)row.findViewById(R.id.binvite);
            
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }
        
        holder.tv1.setText(list.get(position).title);
        holder.tv2.setText("Class Code: "+list.get(position).batch_code);
        holder.tv3.setText("Reference : "+list.get(position).reference);
        
        Button btnEdit = holder.btnEdit;
        Button btnDelete = holder.btnDelete;
        Button btnInvite = holder.btnInvite;
        
        // Listeners are reattached on every bind so that a recycled row acts on the position it
        // now shows, not the one it was first built for.
        btnEdit.setOnClickListener(new View.OnClickListener() 
        {
			@Override
            public void onClick(View arg0) 
			{
				// Each edit tap builds a new dialog into the shared dialog field, prefilled with
				// the record's code, title and reference. onPostExecute dismisses this field after
				// a successful update.
				dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.tdialog_batch);
				dialog.setCancelable(false);
				
				dtv1=(TextView)dialog.findViewById(R.id.dtv1);
				dtv2=(TextView)dialog.findViewById(R.id.dtv2);
				dtv1.setText(list.get(position).batch_code);
				dtv2.setText("This is the unique code for this class.");

				etTitle=(EditText)dialog.findViewById(R.id.etTitle);
				etTitle.setText(list.get(position).title);

				etRefer=(EditText)dialog.findViewById(R.id.etReference);
				etRefer.setText(list.get(position).reference);

				btnSave=(Button)dialog.findViewById(R.id.btnSave);
				btnSave.setText(R.string.str_save);
				btnSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						batch_code=list.get(position).batch_code;
						title=etTitle.getText().toString();
						reference=etRefer.getText().toString();
						
						// An empty reference falls back to the title. For example, title "Algebra"
						// with reference "" sends reference "Algebra".
						if(reference.length()==0) reference=title;

						// An empty title only flags the field; no request is sent and the dialog
						// stays open.
						if(title.length()==0) 
							etTitle.setError(context.getResources().getString(R.string.str_invalid_field));
						else{
							if(mf.isConnectingToInternet()){
								cas=1;
								String url="";
								// With cas just set to 1, this always resolves to the update_batch
								// endpoint.
								switch(cas){
									case 1: url=Constants.TCOMMON_API + "update_batch"; break;
									case 2: url=Constants.TCOMMON_API + "delete_batch"; break;
								}

								pos=position;
								AsyncHttpPost at=new AsyncHttpPost();
								at.execute(url);
							} else 
								mf.showDialog(context.getResources().getString(R.string.str_alert_message), context.getResources().getString(R.string.str_no_network));
						}
					}
				});
				
				btnCancel=(Button)dialog.findViewById(R.id.btnCancel);
				btnCancel.setText(R.string.str_cancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.show();
            }
        });
        
        btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.str_confirm);
				builder.setMessage(context.getResources().getString(R.string.str_confirm_delete)+" "+list.get(position).batch_code);
				builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Title and reference are copied too, though the delete request sends only
						// batch_code.
						batch_code=list.get(position).batch_code;
						title=list.get(position).title;
						reference=list.get(position).reference;

						// Delete sets cas to 2 before execute, so doInBackground adds only the
						// batch code. The confirmation dialog has already closed, so nothing is
						// dismissed afterward.
						if(mf.isConnectingToInternet()){
							cas=2;
							String url="";
							switch(cas){
								case 1: url=Constants.TCOMMON_API + "update_batch"; break;
								case 2: url=Constants.TCOMMON_API + "delete_batch"; break;
							}

							AsyncHttpPost at=new AsyncHttpPost();
							at.execute(url);
						} else 
							mf.showDialog(context.getResources().getString(R.string.str_alert_message), context.getResources().getString(R.string.str_no_network));
					}
				});
				builder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
            }
        });

		btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					batch_code=list.get(position).batch_code;
					title=list.get(position).title;
					// Any failure while building the invite is shown as a toast rather than
					// thrown.
					mf.inviteDialog(title, batch_code);
				} catch (Exception e){
					mf.showToast("Error: "+e.toString());
				}
			}
		});
        
        return row;
	}
	
	//Update or delete records online
	public class AsyncHttpPost extends AsyncTask<String, String, String> 
	{
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
	    	pd.show();
	    }
	    
	    @Override
	    protected String doInBackground(String... params) 
	    {
	    	String msg=null;
	    	try{
		        // Every request carries the credentials, timestamp and timezone. The api key goes
		        // both as the Authorization header and as a form parameter.
		        RestClient client = new RestClient(params[0]);  
				client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
				client.AddHeader("Authorization", api_key);
				client.AddParam("api_key", api_key);
				client.AddParam("tid", tid);
		        client.AddParam("username", username);
		        client.AddParam("password", password);
				client.AddParam("timestamp", mf.getTimestamp());
				client.AddParam("timezone", timezone);

		        // cas is read here, on the background thread, so it must not change between
		        // execute and this point.
		        switch(cas){
					case 1: 
						client.AddParam("batch_code", batch_code);
						client.AddParam("title", title);
						client.AddParam("reference", reference);
					break;

					case 2: 
						client.AddParam("batch_code", batch_code);
					break;
				}
		         
		        client.Execute(RestClient.RequestMethod.POST);
		        
		        msg = client.getResponse();
	    	} 
	    	catch(Exception e){	}
	    	
	        // Any network or client failure is swallowed, so msg stays null.
	        return msg;
	    }
	     
	    @Override
	    protected void onPostExecute(String result) 
	    {
	        pd.dismiss();
	        try{
	        	// A null or non-JSON result throws here and lands in the catch, which shows the
	        	// generic error dialog. A missing error or message key does the same.
	        	JSONObject jObject=new JSONObject(result);
	        	boolean error=jObject.getBoolean("error");
	        	// Both branches toast the server's message; only the success branch goes on to
	        	// close the dialog and refresh.
	        	if(error){
					String message = jObject.getString("message");
					mf.showToast(message);
	        	} else {
					String message = jObject.getString("message");
					mf.showToast(message);
					// Only the edit path has an open dialog of its own to close.
					if(cas==1) dialog.dismiss();

        			// This broadcast asks any receiver registered for the refresh action to reload
        			// the batches.
        			Intent k=new Intent();
    				k.setAction("com.my.archteacher.batches.refresh");
    				context.sendBroadcast(k);
	        	}
	        } catch(Exception e) {
	   			mf.showDialog(context.getResources().getString(R.string.str_error_message),context.getResources().getString(R.string.str_exception));
	        } 
	    }
	}
}
