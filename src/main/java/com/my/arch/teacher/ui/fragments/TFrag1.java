/*
 * A profile screen that shows the teacher's stored name, email, phone, about text and timezone,
 * and lets the user edit the last three. After the activity is created, init opens the local
 * database, applies the stored language, fills the views and prepares the timezone list; onResume
 * reapplies the language and registers a receiver that rereads the stored profile row. Pressing
 * the register button copies the edited values into fields, then an AsyncTask posts them to the
 * server and, only on a non-error reply, writes them to local row 1. The fields mobile, about and
 * timezone are shared between onClick, the task and the receiver, so onClick must fill them before
 * the task starts.
 */
package com.my.arch.teacher.ui.fragments;

import com.my.arch.other.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.http.RestClient;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.Locale;

import org.json.JSONObject;

public class TFrag1 extends Fragment implements OnClickListener {

ProgressDialog pd;
TDBAdapter dba;
MyFunctions mf;
TextView tvDname, tvName, tvEmail;
AutoCompleteTextView etTimezone;
/**
 * Loaded from default shared preferences in init and empty if never saved; sent both as a header
 * and as a form field.
 */
String api_key = "";
String tid = "";
/**
 * Cached copies of the stored profile; onClick overwrites mobile, about and timezone with the
 * edited text just before the upload reads them.
 */
String dname = "", timezone = "", fname = "", lname = "", mobile = "", about = "", email = "";
EditText etMobile, etAbout;
Button btnChange;
TableRow trTimezone;
/**
 * Timezone names from resources; backs both the autocomplete adapter and the picker dialog, and
 * ptimezone indexes into it.
 */
String[] values;
Activity activity;

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The child views are found through the activity in init rather than through rootView, which
    // works only once this view is attached, after onActivityCreated.
    View rootView = inflater.inflate(R.layout.tlayout_frag1, container, false);

    return rootView;
}

@Override
public void onPause() {
    super.onPause();
    // Must stay paired with the registration in onResume; unregistering a receiver that is not
    // registered throws IllegalArgumentException.
    activity.unregisterReceiver(refreshReceiver);
}

@Override
public void onResume() {
    super.onResume();
    // The action string has to match whatever sender broadcasts the refresh; the receiver is live
    // only between onResume and onPause.
    activity.registerReceiver(refreshReceiver, new IntentFilter("com.my.archteacher.refreshprofile"));
    // The loop keeps the language of the last row returned; with no rows lang stays 0 and English
    // is applied.
    Cursor cl = dba.selectByID101(1);
    cl.moveToFirst();
    int lang = 0;
    while (cl.isAfterLast() == false) {
        lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
        cl.moveToNext();
    }
    cl.close();
    // 0 selects English, 1 French and any other value English; updateConfiguration affects
    // resources loaded afterwards, not text already set on views.
    switch (lang) {
        case 0:
            Locale.setDefault(Locale.ENGLISH);
            android.content.res.Configuration configs = new android.content.res.Configuration();
            configs.locale = Locale.ENGLISH;
            activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources()
                    .getDisplayMetrics());
            break;
        case 1:
            Locale.setDefault(Locale.FRENCH);
            android.content.res.Configuration configs1 = new android.content.res.Configuration();
            configs1.locale = Locale.FRENCH;
            activity.getBaseContext().getResources().updateConfiguration(configs1, activity.getBaseContext().getResources()
                    .getDisplayMetrics());
            break;
        default:
            Locale.setDefault(Locale.ENGLISH);
            android.content.res.Configuration configs3 = new android.content.res.Configuration();
            configs3.locale = Locale.ENGLISH;
            activity.getBaseContext().getResources().updateConfiguration(configs3, activity.getBaseContext().getResources()
                    .getDisplayMetrics());
            break;
    }
}

/**
 * Rereads the stored profile and refreshes five views; timezone is not reread, so the timezone
 * field keeps whatever it currently shows.
 */
public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the cursor returns several rows the last one's values win; if it returns none, the
        // previous field values are shown again.
        Cursor c = dba.selectByID1(1);
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            dname = c.getString(c.getColumnIndex("display_name"));
            fname = c.getString(c.getColumnIndex("firstname"));
            lname = c.getString(c.getColumnIndex("lastname"));
            about = c.getString(c.getColumnIndex("about_me"));
            mobile = c.getString(c.getColumnIndex("phone_number"));
            email = c.getString(c.getColumnIndex("email_id"));
            tid = c.getString(c.getColumnIndex("tid"));
            c.moveToNext();
        }

        tvDname.setText(dname);
        tvName.setText(fname + " " + lname);
        tvEmail.setText(email);
        etMobile.setText(mobile);
        etAbout.setText(about);

    }
};

/**
 * Runs after onCreateView, so the inflated layout can be found through the activity; it also
 * creates dba before onResume first uses it.
 */
public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    activity = getActivity();
    init();

}

private void init() {

    mf = new MyFunctions(activity);
    dba = new TDBAdapter(activity);
    // The adapter has to be opened before any of the select or update calls made below and in
    // later callbacks.
    dba.open();

    Cursor cl = dba.selectByID101(1);
    cl.moveToFirst();
    int lang = 0;
    while (cl.isAfterLast() == false) {
        lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
        cl.moveToNext();
    }
    switch (lang) {
        case 0:
            Locale.setDefault(Locale.ENGLISH);
            android.content.res.Configuration configs = new android.content.res.Configuration();
            configs.locale = Locale.ENGLISH;
            activity.getBaseContext().getResources().updateConfiguration(configs, activity.getBaseContext().getResources()
                    .getDisplayMetrics());
            break;
        case 1:
            Locale.setDefault(Locale.FRENCH);
            android.content.res.Configuration configs1 = new android.content.res.Configuration();
            configs1.locale = Locale.FRENCH;
            activity.getBaseContext().getResources().updateConfiguration(configs1, activity.getBaseContext().getResources()
                    .getDisplayMetrics());
            break;
        default:
            Locale.setDefault(Locale.ENGLISH);
            android.content.res.Configuration configs3 = new android.content.res.Configuration();
            configs3.locale = Locale.ENGLISH;
            activity.getBaseContext().getResources().updateConfiguration(configs3, activity.getBaseContext().getResources()
                    .getDisplayMetrics());
            break;
    }

    // Built once here as indeterminate and not cancelable by the user; the upload task shows and
    // dismisses it.
    pd = new ProgressDialog(activity);
    pd.setMessage(getResources().getString(R.string.str_wait_loading));
    pd.setIndeterminate(true);
    pd.setCancelable(false);

    tvDname = (TextView) activity.findViewById(R.id.tvDname);
    tvName = (TextView) activity.findViewById(R.id.tvName);
    tvEmail = (TextView) activity.findViewById(R.id.tvEmail);
    etMobile = (EditText) activity.findViewById(R.id.etMobile);
    etAbout = (EditText) activity.findViewById(R.id.etAbout);
    etAbout.setHint(R.string.str_register_info10);
    btnChange = (Button) activity.findViewById(R.id.btnRegister);
    btnChange.setOnClickListener(this);

    etTimezone = (AutoCompleteTextView) activity.findViewById(R.id.etTimezone);
    trTimezone = (TableRow) activity.findViewById(R.id.trTimezone);
    trTimezone.setOnClickListener(this);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // get saved value of API KEY
    api_key = prefs.getString("api_key", "");
    // Same read as the refresh receiver, plus the timezone column, which only this initial load
    // takes.
    Cursor c = dba.selectByID1(1);
    c.moveToFirst();
    while (c.isAfterLast() == false) {
        dname = c.getString(c.getColumnIndex("display_name"));
        fname = c.getString(c.getColumnIndex("firstname"));
        lname = c.getString(c.getColumnIndex("lastname"));
        about = c.getString(c.getColumnIndex("about_me"));
        mobile = c.getString(c.getColumnIndex("phone_number"));
        email = c.getString(c.getColumnIndex("email_id"));
        tid = c.getString(c.getColumnIndex("tid"));
        timezone = c.getString(c.getColumnIndex("timezone"));
        c.moveToNext();
    }

    tvDname.setText(dname);
    tvName.setText(fname + " " + lname);
    tvEmail.setText(email);
    etMobile.setText(mobile);
    etAbout.setText(about);

    values = getResources().getStringArray(R.array.atimezones);

    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(activity,
            android.R.layout.simple_list_item_1, values);
    etTimezone.setAdapter(adapter1);
    // Linear search for the stored timezone; if it is null or not in the list, ptimezone stays 0,
    // so values[0] is displayed and also becomes the timezone that would be uploaded.
    for (int i = 0; i < values.length; i++) {
        if (values[i].equals(timezone)) {
            ptimezone = i;
            break;
        }
    }
    etTimezone.setText(values[ptimezone]);
    timezone = values[ptimezone];

}

/**
 * Index into values shared by init, the picker dialog and the register branch.
 */
int ptimezone = 0;

@Override
public void onClick(View v) {
    switch (v.getId()) {
        case R.id.trTimezone:
            // The title is a fixed English string while the items come from resources; picking an
            // item only changes the displayed text, and the timezone field is updated from it when
            // Register is pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Select Timezone");
            builder.setItems(values, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    ptimezone = which;
                    etTimezone.setText(values[ptimezone]);

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            break;
        case R.id.btnRegister:

            // These fields must be set before the task starts, because doInBackground reads them
            // rather than the views.
            mobile = etMobile.getText().toString();
            about = etAbout.getText().toString();
            timezone = etTimezone.getText().toString();

            // Reset before matching; text typed freely that is not in values leaves ptimezone at
            // 0, but timezone still holds the typed text and is sent exactly as typed.
            ptimezone = 0;
            for (int i = 0; i < values.length; i++) {
                if (timezone.equals(values[i])) {
                    ptimezone = i;
                    etTimezone.setText(timezone);
                    break;
                }
            }
            // Without a connection only the dialog is shown; no request is made and nothing is
            // stored locally.
            if (mf.isConnectingToInternet()) {
                AsyncHttpPost at = new AsyncHttpPost();
                at.execute(Constants.TCOMMON_API + "update_profile_details");
            } else {
                mf.showDialog(getResources().getString(R.string.str_alert_message),
                        getResources().getString(R.string.str_no_network));
            }
            break;
    }
}

/**
 * Inner task that runs the profile update off the UI thread and reports the outcome on it.
 */
public class AsyncHttpPost extends AsyncTask<String, String, String> {
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd.setMessage(getResources().getString(R.string.str_wait_loading));
        pd.show();

    }

    @Override
    protected String doInBackground(String... params) {

        // Any exception during the request is caught silently, so result stays null and the
        // failure surfaces only when onPostExecute tries to parse it.
        String result = null;
        try {
            RestClient client = new RestClient(params[0]);

            // The API key is sent twice, as the Authorization header and as the api_key form
            // field.
            client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
            client.AddHeader("Authorization", api_key);
            client.AddParam("api_key", api_key);
            client.AddParam("tid", tid);
            client.AddParam("phone_number", mobile);
            // Doubles every apostrophe in the uploaded copy only, for example "it's" becomes
            // "it''s"; the local write after a successful reply uses the unmodified text.
            client.AddParam("about_me", about.replaceAll("'", "''"));
            client.AddParam("timezone", timezone);
            client.AddParam("timestamp", mf.getTimestamp());
            client.Execute(RestClient.RequestMethod.POST);
            result = client.getResponse();

        } catch (Exception e) {

        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismissed before parsing so the dialog closes on every path, including the exception
        // branch.
        pd.dismiss();
        try {

            // Expects a JSON object with a boolean "error" and a string "message"; a null or
            // malformed response, or a missing key, falls into the catch and shows the generic
            // exception dialog.
            JSONObject jObject = new JSONObject(result);
            boolean error = jObject.getBoolean("error");
            if (error) {
                String errmsg = jObject.getString("message");
                mf.showToast(errmsg);

            } else {
                String message = jObject.getString("message");
                mf.showToast(message);

                // The local row is updated only after the server reports no error, so a rejected
                // or failed upload leaves the stored profile unchanged.
                dba.updateByID12(1, mobile, about, timezone);

            }

        } catch (Exception e) {
            mf.showDialog(getResources().getString(R.string.str_error_message),
                    getResources().getString(R.string.str_exception));
        }

    }

}

}
