/*
 * Shows a list of class batches in which each row has edit, delete and invite buttons. Edit opens
 * a dialog for the title and reference. Edit and delete each run an AsyncHttpPost, which reads the
 * request kind and its values from adapter fields (cas, batch_code, title, reference, pos) set
 * just before execute. A blank response body counts as success: the task shows a message and sends
 * a refresh broadcast, and any other body shows an error. Invite builds one share intent per app
 * that accepts plain text and opens a chooser.
 */
package com.my.arch.teacher.ui.adapters;

import com.my.arch.other.Constants;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TTimezonesListAdapter extends BaseAdapter {

    Cursor c;
    ArrayList<TBatchesRecords> list;
    Context context;
    /**
     * Holds the most recent edit dialog so that onPostExecute can dismiss it after a successful
     * update.
     */
    Dialog dialog;
    ProgressDialog pd;
    EditText etTitle,etRefer;
    Button btnEdit, btnDelete, btnSave, btnCancel;
    TextView dtv1, dtv2;
    /**
     * The click handlers write batch_code, title and reference just before starting a request, and
     * the background task and onPostExecute read them. They hold only the values of the most
     * recently started request.
     */
    String tid = "", batch_code = "", title = "", reference = "";
    TDBAdapter dba;
    /**
     * cas picks the request kind: 1 is update and 2 is delete. pos is the list index that
     * onPostExecute reads row data from.
     */
    int cas = 0, pos = 0;
    MyFunctions mf;

    public TTimezonesListAdapter(Context c, ArrayList<TBatchesRecords> list, String tid) {
        this.list = list;
        context = c;
        this.tid = tid;
        // Runs once per adapter, so every request reuses the same progress dialog and opened
        // database adapter.
        initialization();
    }

    private void initialization() {

        // Indeterminate and not cancelable, so the user cannot dismiss it while a request runs;
        // only onPostExecute closes it.
        pd = new ProgressDialog(context);
        pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
        pd.setIndeterminate(true);
        pd.setCancelable(false);

        mf = new MyFunctions(context);
        dba = new TDBAdapter(context);
        dba.open();
    }

    /**
     * View Holder *
     */

    private static class ViewHolder {
        TextView tv1, tv2, tv3;
        Button btnEdit, btnDelete, btnInvite;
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
        // The id is simply the position, so ids shift when the list changes.
        return arg0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder;

        // A row is inflated only when no recycled view is supplied; its ViewHolder is kept in the
        // tag so later binds skip the findViewById lookups.
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.tlayout_batches_listrow, parent, false);

            holder = new ViewHolder();
            holder.tv1 = (TextView) row.findViewById(R.id.tv1);
            holder.tv2 = (TextView) row.findViewById(R.id.tv2);
            holder.tv3 = (TextView) row.findViewById(R.id.tv3);
            holder.btnEdit = (Button) row.findViewById(R.id.bedit);
            holder.btnDelete = (Button) row.findViewById(R.id.bdelete);
            holder.btnInvite = (Button) row.findViewById(R.id.binvite);

            row.setTag(holder);

        } else {

            holder = (ViewHolder) row.getTag();
        }

        // Text is rebound on every call because a recycled row still shows the previous item's
        // values.
        holder.tv1.setText(list.get(position).title);
        holder.tv2.setText("Class Code: " + list.get(position).batch_code);
        holder.tv3.setText("Reference : " + list.get(position).reference);

        final Button btnEdit = holder.btnEdit;
        final Button btnDelete = holder.btnDelete;
        final Button btnInvite = holder.btnInvite;

        // Listeners are set again on each bind, replacing those of the recycled row's earlier
        // item, so each closure uses the current position.
        btnEdit.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {

                // A new dialog is built on each click and stored in the shared field, replacing
                // any earlier reference.
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.tdialog_batch);
                dialog.setCancelable(false);

                dtv1 = (TextView) dialog.findViewById(R.id.dtv1);
                dtv2 = (TextView) dialog.findViewById(R.id.dtv2);
                dtv1.setText(list.get(position).batch_code);
                dtv2.setText("This is the unique code for this class.");

                etTitle = (EditText) dialog.findViewById(R.id.etTitle);
                etTitle.setText(list.get(position).title);
                etRefer = (EditText) dialog.findViewById(R.id.etReference);
                etRefer.setText(list.get(position).reference);

                btnSave = (Button) dialog.findViewById(R.id.btnSave);
                btnSave.setText(R.string.str_save);
                btnSave.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {

                        // The batch code comes from the list rather than from the dialog, where it
                        // is only shown in a TextView and cannot be edited.
                        batch_code = list.get(position).batch_code;
                        title = etTitle.getText().toString();
                        reference = etRefer.getText().toString();

                        // An empty reference falls back to the title: title "Math" with reference
                        // "" sends reference "Math". This runs before the title check, so if both
                        // are empty the reference stays empty and the save is refused.
                        if (reference.length() == 0) {
                            reference = title;
                        }

                        // An empty title marks the field with an error and sends nothing, so the
                        // dialog stays open for correction.
                        if (title.length() == 0) {

                            etTitle.setError(context.getResources().getString(R.string.str_invalid_field));

                        } else if (mf.isConnectingToInternet()) {

                            // Setting cas to 1 makes the switch choose the update URL, and later
                            // makes doInBackground send the update fields.
                            cas = 1;

                            String url = "";

                            switch (cas) {

                                case 1:
                                    url = Constants.TCOMMON_API + "update_batch.php";
                                    break;

                                case 2:
                                    url = Constants.TCOMMON_API + "delete_batch.php";
                                    break;
                            }

                            // Records the row so onPostExecute can read that list entry.
                            pos = position;
                            // An AsyncTask instance can execute only once, so a new one is created
                            // for each save.
                            AsyncHttpPost at = new AsyncHttpPost();
                            at.execute(url);

                        } else {

                            mf.showDialog(context.getResources().getString(R.string.str_alert_message), context.getResources().getString(
                                    R.string.str_no_network));
                        }
                    }
                });

                // Cancel only closes the dialog; nothing is sent and the row is unchanged.
                btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                btnCancel.setText(R.string.str_cancel);
                btnCancel.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        });

        btnDelete.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {

                // This local builder shadows the dialog field, so the field still points at any
                // earlier edit dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(R.string.str_confirm);
                dialog.setMessage(context.getResources().getString(R.string.str_confirm_delete) + " " + list.get(position).batch_code);
                dialog.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Copies the row into the shared fields. The delete request posts only tid
                        // and batch_code, but onPostExecute uses batch_code in its message.
                        batch_code = list.get(position).batch_code;
                        title = list.get(position).title;
                        reference = list.get(position).reference;

                        if (mf.isConnectingToInternet()) {

                            // Setting cas to 2 selects the delete URL and the two-field delete
                            // parameters in doInBackground.
                            cas = 2;

                            String url = "";

                            switch (cas) {

                                case 1:
                                    url = Constants.TCOMMON_API + "update_batch.php";
                                    break;

                                case 2:
                                    url = Constants.TCOMMON_API + "delete_batch.php";
                                    break;
                            }

                            AsyncHttpPost at = new AsyncHttpPost();
                            at.execute(url);

                        } else {

                            mf.showDialog(context.getResources().getString(R.string.str_alert_message), context.getResources().getString(
                                    R.string.str_no_network));
                        }
                    }
                });

                // The handler is empty; AlertDialog closes itself when a button is pressed.
                dialog.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert = dialog.create();
                alert.show();
            }
        });

        btnInvite.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Any exception while building or starting the share intents is shown as a toast
                // instead of propagating.
                try {
                    batch_code = list.get(position).batch_code;
                    title = list.get(position).title;
                    inviteDialog(title, batch_code);
                } catch (Exception e) {
                    mf.showToast("Error: " + e.toString());
                }

            }
        });

        return row;
    }

    /**
     * Asks the package manager for every activity that handles ACTION_SEND with text/plain. It
     * builds one explicit intent per activity, whose text depends on a substring of the package
     * name, and shows them together in a chooser. If no activity is found, it returns without any
     * message.
     */
    public void inviteDialog(String title, String batch_code) {

        String tvfacebook = "http://www.classapp.example/student.html";
        String tvtwitter = "Downlaod @classapp app & subscribe to " + batch_code + " for my " + title + " updates.\n\nhttp://t.co/XEehiVaQvi";
        String general = "Hello,\n\nI will be using ClassApp to inform you about major classroom activities, assignments and overall progress.\n\n" +
                "Download the app from the link below & subscribe to the Class Code: " + batch_code + " to connect with me.\n\n" +
                "http://goo.gl/73LyKQ   Android\nhttp://goo.gl/9pXu60    iOS\n" +
                "http://goo.gl/TNwFyP   Windows\n\n";
        List<Intent> targetShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent();
        shareIntent.setAction(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()) {
            System.out.println("Have package");
            // Each resolved activity yields exactly one intent. The branches are checked in order,
            // so the first matching substring decides which text is used and the last branch
            // catches all other packages.
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                Log.i("Package Name", packageName);
                if (packageName.contains("twitter")) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, tvtwitter);
                    intent.setPackage(packageName);
                    targetShareIntents.add(intent);
                } else if (packageName.contains("facebook")) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, tvfacebook);
                    intent.setPackage(packageName);
                    targetShareIntents.add(intent);
                } else if (packageName.contains("android.gm")) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, general);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ClassApp - Invitation");
                    intent.setPackage(packageName);
                    targetShareIntents.add(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, general);
                    intent.setPackage(packageName);
                    targetShareIntents.add(intent);
                }
            }
            if (!targetShareIntents.isEmpty()) {
                System.out.println("Have Intent");
                // The chooser is built around the first intent, and the rest are passed as
                // EXTRA_INITIAL_INTENTS so each app keeps its own text. remove(0) keeps that first
                // intent from appearing twice. With three matched apps, one is the chooser target
                // and two go in the extra.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Invite via");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);
            } else {
                mf.showToast("No applications found to invite.");
            }
        }
    }

    /**
     * Posts a form to the URL given as the first parameter. It returns the whole response body, or
     * the exception text if anything fails, and then updates the UI based on whether that result
     * is blank.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Resets the message before showing, since the same dialog is reused by every request.
            pd.setMessage(context.getResources().getString(R.string.str_wait_loading));
            pd.show();

        }

        @Override
        protected String doInBackground(String... params) {

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

                // cas set by the click handler decides the form fields: update sends five fields,
                // including a fresh timestamp, and delete sends only tid and batch_code.
                switch (cas) {

                    case 1:
                        postParameters.add(new BasicNameValuePair("tid", tid));
                        postParameters.add(new BasicNameValuePair("batch_code", batch_code));
                        postParameters.add(new BasicNameValuePair("title", title));
                        postParameters.add(new BasicNameValuePair("reference", reference));
                        postParameters.add(new BasicNameValuePair("timestamp", mf.getTimestamp()));
                        break;

                    case 2:
                        postParameters.add(new BasicNameValuePair("tid", tid));
                        postParameters.add(new BasicNameValuePair("batch_code", batch_code));
                        break;
                }

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
                httpPost.setEntity(formEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // Reads the body line by line and appends the platform line separator after each
                // line, so a body "ok" comes back as "ok" plus a newline. onPostExecute trims
                // this.
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");

                while ((line = reader.readLine()) != null) {
                    sb.append(line + NL);
                }

                reader.close();
                return sb.toString();

            } catch (Exception e) {

                return e.toString();
            }
        }

        /**
         * Runs on the UI thread after doInBackground and closes the progress dialog whatever the
         * outcome.
         */
        protected void onPostExecute(String result) {

            pd.dismiss();

            // Only a body that is blank after trimming counts as success. For example, a lone
            // newline succeeds, while "error" plus a newline shows the error dialog.
            if (result.trim().length() == 0) {

                // These locals shadow the adapter fields of the same names, so the messages below
                // reach the field explicitly through TTimezonesListAdapter.this.
                String bid = list.get(pos).bid;
                String tid = list.get(pos).tid;
                String batch_code = list.get(pos).batch_code;
                String password = list.get(pos).password;
                String title = list.get(pos).title;
                String reference = list.get(pos).reference;
                String verification = list.get(pos).verification;
                String created_at = list.get(pos).created_at;
                String changed_at = list.get(pos).changed_at;
                String no_of_subscribers = list.get(pos).no_of_subscribers;
                String status = list.get(pos).status;

                switch (cas) {

                    case 1:

                        // Only an update has an edit dialog to close; the delete confirmation has
                        // already closed itself.
                        dialog.dismiss();
                        mf.showDialog(context.getResources().getString(R.string.str_message), TTimezonesListAdapter.this.batch_code + " " + context.getResources().getString(
                                R.string.str_batch_info5));
                        break;

                    case 2:

                        mf.showDialog(context.getResources().getString(R.string.str_message), TTimezonesListAdapter.this.batch_code + " " + context.getResources().getString(
                                R.string.str_batch_info6));
                        break;
                }

                // The adapter never changes its own list; it sends this action so that receivers
                // reload the batches.
                Intent k = new Intent();
                k.setAction("com.my.archteacher.batches.refresh");
                context.sendBroadcast(k);

            } else {

                // A failed request shows a generic error dialog. For an update the edit dialog
                // stays open, so the user can retry.
                mf.showDialog(context.getResources().getString(R.string.str_error_message), context.getResources().getString(R.string.str_exception));
            }

        }

    }

}
