/*
 * Collects a new teacher account's details on one form, checks them locally, then registers them
 * with the server through a chain of background tasks. A register click either takes the photo
 * path, where CopyingTask copies the picked image and AsyncHttpPost uploads the copy, or goes
 * straight to AsyncHttpPost2. A successful registration starts AsyncHttpPost3, whose login reply
 * fills the local database before the home screen opens. The tasks share state through activity
 * fields, not parameters: onActivityResult sets f, fname and ext, sendFile sets filepath and
 * filename, and the click handler sets the form values both requests send. The language number
 * stored in row 1 of the local settings table selects English or French on create and on resume.
 */
package com.my.arch.teacher.ui.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.my.arch.R;
import com.my.arch.apache.CustomMultiPartEntity;
import com.my.arch.http.RestClient;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.services.TServiceSendEmail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

// Activity Register
//
// This class is used to fetch the user's details like name, email, display name, password, contact, bio-data
// and referral code in order to create a new account.
//
// Pressing back opens TActivityLogin.
// An optional profile photo is copied and uploaded first, then the user input is sent to the server for registration.
// After a successful registration the profile details are fetched through a login request and stored in the local database.
// Finally TActivityHome will be executed.
//

public class TActivityRegister extends AppCompatActivity implements View.OnClickListener{
    /**
     * Helper used for dialogs, toasts, network checks, hashing, timestamps, path lookup and file
     * extensions; init creates it before any other method uses it.
     */
    MyFunctions mf;
    /**
     * Opened in init; onResume and the request tasks query it, which works because onCreate runs
     * init before the first onResume.
     */
    TDBAdapter dba;
    /**
     * pd is shared by CopyingTask, AsyncHttpPost2 and AsyncHttpPost3, each resetting its message
     * before showing it; upd is rebuilt for every upload as a horizontal percentage bar.
     */
    ProgressDialog pd, upd;
    LinearLayout lrProfile;
    Button btnProfile, btnRegister;
    /**
     * Form inputs, read only when the register button is pressed.
     */
    EditText etFname, etLname, etEmail, etDname, etPass1, etPass2, etAbout, etMobile, etReferredBy;
    TextView tvATC;
    AutoCompleteTextView etTimezone;
    /**
     * Tapping this row opens the list dialog that fills etTimezone.
     */
    TableRow trTimezone;
    /**
     * Must be checked before any request is sent.
     */
    CheckBox cb;

    /**
     * push_id and unique_id are reloaded from row 1 before each request; timezone mirrors the
     * timezone field's text; referred_by holds the upper-cased referral code.
     */
    String version="", unique_id="", push_id="", timezone="", referred_by="";
    /**
     * ptimezone indexes values; change is 1 only after a picture was picked and named without
     * error, and it selects the photo path on register.
     */
    int ptimezone=0, change=0;

    /**
     * Snapshot of the form taken at register time; password holds the hash of pass1, username
     * equals email, and reset_code stays empty for registration.
     */
    String fsname, lname, email, dname, password, pass1, pass2, mobile, about, username, reset_code="", photo, ts;
    /**
     * Both stay empty until sendFile accepts a copied photo, so the registration request sends an
     * empty profile_photo_filename when no photo is chosen.
     */
    String filename="", filepath="";

    /**
     * Receives only the result of a bounds-only decode, so it never carries pixel data.
     */
    Bitmap bmp = null;

    ImageView imgProfile;
    /**
     * Kept in a field so the upload dialog's cancel button can reach the task that is running.
     */
    AsyncHttpPost asyncHttpPost=null;

    /**
     * Source file of the picked picture, read by CopyingTask through sendFile.
     */
    File f=null;
    String path="", name="";
    /**
     * fname is the 14-character base name for the copy, temp is scratch space for building it, and
     * ext is the picked file's extension used for the type check and the copy's name.
     */
    String timestamp="",fname="",temp="", ext="";

    /**
     * Timezone labels from R.array.atimezones, shared by the preselection in init, the picker
     * dialog and the exact match on register.
     */
    String[] values;


    @Override
    public void onBackPressed()
    {
        // The default back handling runs first; the login screen is then started and finish()
        // called so this screen does not remain underneath it.
        super.onBackPressed();

        Intent i = new Intent(this, TActivityLogin.class);
        startActivity(i);
        finish();
    }
    //*****************************************************************************************************************
    // SET LOCALE
    //*****************************************************************************************************************
    @Override
    protected void onResume()
    {
        // Reapplies the saved language each time the screen comes back, so a language saved while
        // it was in the background takes effect for later lookups.
        super.onResume();

        int lang=0;
        // The loop leaves lang at the value of the last row returned; with no rows it stays 0,
        // which selects English.
        Cursor cl = dba.selectByID101(1);
        cl.moveToFirst();
        while (cl.isAfterLast() == false)
        {
            lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
            cl.moveToNext();
        }

        //0 is English
        //1 is French
        switch(lang)
        {
            // Only 1 selects French; 0 and any other stored number fall back to English through
            // the default branch.
            case 0:
                Locale.setDefault (Locale.ENGLISH);
                Configuration configs = new Configuration();
                configs.locale = Locale.ENGLISH;
                // Changes the base context's resources, so strings looked up after this call come
                // from the chosen language; text already on screen is not reloaded.
                getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
                break;

            case 1:
                Locale.setDefault (Locale.FRENCH);
                Configuration configf = new Configuration();
                configf.locale = Locale.FRENCH;
                getBaseContext().getResources().updateConfiguration(configf, getBaseContext().getResources().getDisplayMetrics());
                break;

            default:
                Locale.setDefault (Locale.ENGLISH);
                Configuration configd = new Configuration();
                configd.locale = Locale.ENGLISH;
                getBaseContext().getResources().updateConfiguration(configd, getBaseContext().getResources().getDisplayMetrics());
                break;
        }
    }
    //*****************************************************************************************************************
    // Assign screen layout
    //*****************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Each of the three branches requests portrait, so the screen stays in portrait whether
        // the display is square, taller than wide, or wider than tall.
        Display getOrient = getWindowManager().getDefaultDisplay();
        if(getOrient.getWidth()==getOrient.getHeight())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            if(getOrient.getWidth() < getOrient.getHeight())
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // The layout must be set before init, because init looks up every view by id.
        setContentView(R.layout.tlayout_register);

        init();
    }
    //*****************************************************************************************************************
    @Override
    public void onStart()
    {
        super.onStart();
    }
    //*****************************************************************************************************************
    @Override
    public void onStop()
    {
        super.onStop();
    }
    //*****************************************************************************************************************
    // Intitialize parameters
    //*****************************************************************************************************************
    private void init()
    {
        // Helper and database come first because the language lookup below needs the open
        // database.
        mf = new MyFunctions(this);
        dba = new TDBAdapter(this);
        dba.open();

        int lang=0;
        // Applying the language here, before the toolbar title and the progress message are
        // resolved, makes those strings use the saved language on first creation.
        Cursor cl = dba.selectByID101(1);
        cl.moveToFirst();
        while (cl.isAfterLast() == false)
        {
            lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
            cl.moveToNext();
        }

        //0 is English
        //1 is French
        switch(lang)
        {
            case 0:
                Locale.setDefault (Locale.ENGLISH);
                Configuration configs = new Configuration();
                configs.locale = Locale.ENGLISH;
                getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
                break;

            case 1:
                Locale.setDefault (Locale.FRENCH);
                Configuration configf = new Configuration();
                configf.locale = Locale.FRENCH;
                getBaseContext().getResources().updateConfiguration(configf, getBaseContext().getResources().getDisplayMetrics());
                break;

            default:
                Locale.setDefault (Locale.ENGLISH);
                Configuration configd = new Configuration();
                configd.locale = Locale.ENGLISH;
                getBaseContext().getResources().updateConfiguration(configd, getBaseContext().getResources().getDisplayMetrics());
                break;
        }

        //Toolbar
        ActionBar bar = getSupportActionBar();
        // The up arrow enabled here is handled in onOptionsItemSelected, which only finishes the
        // screen.
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.str_register);
        bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

        // Not cancelable, so the user cannot dismiss it while a copy or request is still running.
        pd=new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.str_wait_loading));
        pd.setIndeterminate(true);
        pd.setCancelable(false);

        imgProfile = (ImageView) findViewById(R.id.imgProfile);
        // The image, the profile button and the profile layout all open the same picture picker
        // with request code 0.
        imgProfile.setOnClickListener(this);

        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);

        btnProfile = (Button) findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(this);

        lrProfile = (LinearLayout) findViewById(R.id.lrProfile);
        lrProfile.setOnClickListener(this);

        etFname = (EditText)findViewById(R.id.etFname);
        etLname = (EditText)findViewById(R.id.etLname);
        etEmail = (EditText)findViewById(R.id.etEmail);
        etDname = (EditText)findViewById(R.id.etDname);
        etPass1 = (EditText)findViewById(R.id.etPass1);
        etPass2 = (EditText)findViewById(R.id.etPass2);
        etMobile = (EditText)findViewById(R.id.etMobile);
        etAbout = (EditText)findViewById(R.id.etAbout);
        etReferredBy = (EditText)findViewById(R.id.etReferredBy);
        tvATC = (TextView)findViewById(R.id.tvATC);
        etTimezone = (AutoCompleteTextView)findViewById(R.id.etTimezone);
        trTimezone = (TableRow)findViewById(R.id.trTimezone);
        // The row is clickable because the timezone is normally chosen from a dialog rather than
        // typed.
        trTimezone.setOnClickListener(this);

        cb = (CheckBox)findViewById(R.id.cbAccept);

        tvATC.setClickable(true);
        // Without LinkMovementMethod the anchor would render but a tap would not open the terms
        // page.
        tvATC.setMovementMethod(LinkMovementMethod.getInstance());
        // The link target is built from Constants.WWW plus the terms path, and the anchor text is
        // the localized terms string.
        String text = "<a href='" + Constants.WWW + "index.php/home/terms'>" + getResources().getString(R.string.str_atc) + "</a>";
        tvATC.setText(Html.fromHtml(text));

        Calendar calendar;
        // Reads the system configuration to get the user's locale for the calendar; any failure
        // falls back to the default calendar. The resulting zone is only printed to the console.
        try
        {
            Configuration userConfig = new Configuration();
            Settings.System.getConfiguration(getContentResolver(), userConfig);
            calendar = Calendar.getInstance(userConfig.locale);
        }
        catch (Exception e)
        {
            calendar = Calendar.getInstance();
        }

        TimeZone tz = calendar.getTimeZone();
        System.out.println("TimeZone   "+tz.getDisplayName(false, TimeZone.SHORT)+" Timezon id :: " +tz.getID());

        // Takes the six characters following the first "GMT" in the default time zone's string
        // form and uses them as the offset text to look for in the list entries.
        String cmlc=TimeZone.getDefault().toString();
        int sindex=cmlc.indexOf("GMT");
        String cgmt=cmlc.substring((sindex+3), (sindex+9));

        values = getResources().getStringArray(R.array.atimezones);

        // The last entry containing the device's GMT offset is preselected
        ptimezone=0;
        // The scan has no break, so the last matching entry wins; for example, if entries 3 and 7
        // both contain the offset text, ptimezone ends at 7. With no match it stays 0.
        for(int i=0; i<values.length; i++)
        {
            if(values[i].contains(cgmt))
            {
                ptimezone=i;
            }
        }

        // The adapter offers the same labels as suggestions while typing, and the preselected
        // entry is written both to the field and to timezone.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values);
        etTimezone.setAdapter(adapter1);
        etTimezone.setText(values[ptimezone]);
        timezone = values[ptimezone];
    }
    //*****************************************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this screen, while the back button also starts the login
        // screen.
        boolean onMenuItemSelected=false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                onMenuItemSelected=true;
                break;
            default:
                onMenuItemSelected =  super.onOptionsItemSelected(item);
        }

        return onMenuItemSelected;
    }
    //*****************************************************************************************************************
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.imgProfile:
                // onActivityResult does not look at the request code, so all three picker entry
                // points are handled alike.
                Intent choosePictureIntent1 = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(choosePictureIntent1, 0);
                break;

            case R.id.trTimezone:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The item index passed back by the dialog selects the entry from the same values
                // array.
                builder.setTitle("Select Timezone");
                builder.setItems(values, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only ptimezone and the field's text change here; timezone is reread from
                        // the field when register is pressed.
                        ptimezone=which;
                        etTimezone.setText(values[ptimezone]);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

            case R.id.btnRegister:
                fsname=etFname.getText().toString();
                lname=etLname.getText().toString();
                // The email is used both as the registration email and as the login username in
                // AsyncHttpPost3.
                username=email=etEmail.getText().toString();
                dname=etDname.getText().toString();
                pass1=etPass1.getText().toString();
                // The hash from mf.getMD5 is computed before validation and is what both requests
                // send; the raw pass1 is only used for the length and match checks.
                password=mf.getMD5(pass1);
                pass2=etPass2.getText().toString();
                mobile=etMobile.getText().toString();
                about=etAbout.getText().toString();
                // Upper-casing happens before the length check, so the check counts the characters
                // as entered.
                referred_by=etReferredBy.getText().toString().toUpperCase();
                // The field can be typed freely, so the text may not be one of the list entries.
                timezone=etTimezone.getText().toString();

                // Checks run in a fixed order and stop at the first failure: names, email, mobile,
                // display name, password, referral code, then the terms checkbox. Only the first
                // failing check shows its dialog.
                if(fsname.length()==0 || lname.length()==0)
                {
                    mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_register_error1));
                }
                else
                {
                    // The email only needs to be non-empty and contain an "@" and a "." anywhere;
                    // "a.b@c" passes because the dot may come before the at sign.
                    if(email.length()==0 || !email.contains("@") || !email.contains("."))
                    {
                        mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_register_error2));
                    }
                    else
                    {
                        // Only the length is checked, so any ten characters, digits or not, pass.
                        if(mobile.length()<10)
                        {
                            mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_register_error3));
                        }
                        else
                        {
                            if(dname.length()==0)
                            {
                                mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_register_error4));
                            }
                            else
                            {
                                // Requires at least six characters and an exact match with the
                                // confirmation; "abc12" fails as too short even if both fields
                                // agree.
                                if (pass1.length()<6 || !pass2.equals(pass1)) {
                                    mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_register_error5));
                                } else {
                                    // An empty code is allowed, otherwise it must be exactly five
                                    // characters; "AB12" with four characters is rejected.
                                    if (referred_by.length()!=0 && referred_by.length()!=5) {
                                        mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_register_error13));
                                    } else {

                                        // Exact comparison only; typed text not in the list leaves
                                        // ptimezone at 0 while timezone keeps the typed text and
                                        // is sent as is.
                                        ptimezone=0;
                                        for(int i=0; i<values.length; i++)
                                        {
                                            if(timezone.equals(values[i]))
                                            {
                                                ptimezone=i;
                                                etTimezone.setText(timezone);
                                                break;
                                            }
                                        }

                                        if (cb.isChecked()) {
                                            // change is 1 only after a successful pick, so the
                                            // photo has to be copied and uploaded before
                                            // registration starts.
                                            if (change == 1) {
                                                if (mf.isConnectingToInternet()) {
                                                    //File type check
                                                    if (Arrays.asList(Constants.PROFILE_PHOTO_IMAGE_TYPES).contains(ext)) {
                                                        // Arrays.asList(...).contains compares with equals,
                                                        // so ext must match an entry exactly, including
                                                        // letter case. The string passed to execute is
                                                        // ignored by the task.
                                                        CopyingTask ct;
                                                        ct = new CopyingTask();
                                                        ct.execute("");
                                                    } else {
                                                        mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_file_error3));
                                                    }
                                                } else {
                                                    mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
                                                }
                                            } else {

                                                // Without a photo, registration starts directly and
                                                // filename is still empty.
                                                if (mf.isConnectingToInternet()) {
                                                    AsyncHttpPost2 at = new AsyncHttpPost2();
                                                    at.execute(Constants.TCOMMON_API + "register");
                                                } else {
                                                    mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // The message shown is the terms string itself,
                                            // reminding the user to accept the terms.
                                            mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_atc));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                break;

            case R.id.lrProfile:
                Intent choosePictureIntent3 = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(choosePictureIntent3, 0);
                break;

            case R.id.btnProfile:
                Intent choosePictureIntent2 = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(choosePictureIntent2, 0);
                break;


        }
    }
    //*****************************************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

            // Only the result code is examined; any result other than RESULT_OK resets change and
            // shows the same file error toast.
            switch (resultCode)
            {
                case RESULT_OK:
                    try
                    {
                        // change is set first, and any exception in the steps below resets it to
                        // 0, so a half-processed pick never enables the photo path.
                        change = 1;

                        // If the picker returned no intent or no URI, the calls below throw and
                        // the catch handles it like a failed pick.
                        Uri imageFileUri = data.getData();

                        //Only the image bounds are decoded
                        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, the decode reads only the image's size into
                        // the options and returns no bitmap, so the whole image is not loaded into
                        // memory.
                        bmpFactoryOptions.inJustDecodeBounds = true;
                        bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageFileUri), null, bmpFactoryOptions);

                        // The preview is shown straight from the content URI, independent of the
                        // bounds-only decode.
                        imgProfile.setImageURI(imageFileUri);

                        // The copy step needs a filesystem File, so the content URI string is
                        // turned into a real path by the helper.
                        f=new File(mf.getRealPathFromURI(data.getDataString()));

                        path=f.getAbsolutePath();
                        name=f.getName();

                        // The copy's name is derived from the current timestamp, so photos picked
                        // at different moments get different names.
                        timestamp=mf.getTimestamp();

                        fname=timestamp.trim();

                        // The separators '.', '-', ' ' and ':' become underscores, and the loop
                        // below then drops every underscore; for example "a.b-c d:e" becomes
                        // "abcde".
                        fname=fname.replace('.', '_');
                        fname=fname.replace('-', '_');
                        fname=fname.replace(' ', '_');
                        fname=fname.replace(':', '_');

                        temp="";
                        for(int i=0; i<fname.length(); i++)
                        {
                            if(fname.charAt(i)!='_')
                            {
                                temp=temp+fname.charAt(i);
                            }
                        }

                        // Keeps the first 14 remaining characters; a shorter timestamp makes
                        // substring throw, which the catch treats as a failed pick.
                        fname=temp.substring(0, 14);

                        // The extension comes from the original file's name, not from the content
                        // type.
                        ext=mf.getFileExt(name);

                    }
                    catch (Exception e)
                    {
                        // Clearing change means a later register press takes the no-photo path.
                        change=0;
                        mf.showToast(getResources().getString(R.string.str_file_error1));
                    }
                    break;

                case RESULT_CANCELED:
                    // Result cancelled
                    change=0;
                    // A cancelled pick also clears change, so a previously picked photo is
                    // dropped.
                    mf.showToast(getResources().getString(R.string.str_file_error1));
                    break;
                default:
                    change=0;
                    mf.showToast(getResources().getString(R.string.str_file_error1));
                    break;

            }
    }
    //*****************************************************************************************************************
    // Async Task to copy the selected profile photo
    //*****************************************************************************************************************
    public class CopyingTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The shared progress dialog is relabelled for the copy step before it is shown.
            pd.setMessage(getResources().getString(R.string.str_file_optimizing));
            pd.show();

        }

        @Override
        protected String doInBackground(String... arg0)
        {
            String success;

            try
            {
                // sendFile runs on the background thread and returns an empty string on success or
                // an error message otherwise.
                success=sendFile(fname, ext, f);
            }
            catch (Exception e)
            {
                // Any exception becomes its text, which onPostExecute treats like any other
                // non-empty failure result.
                success=e.toString();
            }

            return success;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            pd.dismiss();

            // An empty result means sendFile has set filepath, so the AsyncHttpPost created here
            // captures that path when it is constructed.
            if(result.length()==0)
            {
                if (mf.isConnectingToInternet())
                {
                    // Assigned to the field before execution so the upload dialog's cancel button
                    // can cancel this instance.
                    asyncHttpPost = new AsyncHttpPost();
                    asyncHttpPost.execute(Constants.TCOMMON_API + "profile_photo_upload");
                }
                else
                {
                    mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
                }
            }
            else
            {
                // Any non-empty result shows the same poor network message; the specific text
                // returned by sendFile is not displayed.
                mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_poor_network));
            }
        }
    }
    //*****************************************************************************************************************
    // Copying file to the profile images directory on device; returns an empty string on success
    //*****************************************************************************************************************
    public String sendFile(String fname, String ext, File f)
    {
        // Stays empty only when the copy exists, is non-empty, the network is available and the
        // size is within the limit.
        String ret="";
        try
        {
            File dir = new File(Constants.PROFILE_IMAGES_PATH);
            if(!dir.exists())
            {
                // Creates the directory and any missing parents on first use.
                dir.mkdirs();
            }

            // The copy is named fname plus "." plus ext; a file already there under that name is
            // overwritten by the stream below.
            File nfile = new File(dir, fname+"."+ext);
            if(!nfile.exists())
            {
                nfile.createNewFile();
            }

            //Copying file
            if(f.exists())
            {
                // Copies in 10,240-byte chunks until read returns -1 at end of stream.
                InputStream in = new FileInputStream(f);
                OutputStream out = new FileOutputStream(nfile);

                byte[] buf = new byte[10240];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                // A copy of zero length is reported as a failure, even though the source existed.
                if(nfile.exists() && nfile.length()>0)
                {
                    // The network is checked again here because the upload follows immediately on
                    // success.
                    if(mf.isConnectingToInternet() && nfile.exists())
                    {
                        //Check Filesize
                        long length = nfile.length();

                        // Bytes are divided by 1024 twice to get megabytes; 6,291,456 bytes gives
                        // 6.0 and is rejected, while 5,242,880 bytes gives exactly 5.0 and is
                        // accepted, since only values above 5 fail.
                        double doubleValue = (double) length / 1024.0;
                        doubleValue = doubleValue / 1024.0; //size in MB

                        if(doubleValue>5)
                        {
                            ret=getResources().getString(R.string.str_file_error4);
                        }
                        else
                        {
                            // filepath and filename are set only when every check passes;
                            // AsyncHttpPost uploads filepath and registration sends filename.
                            filepath=nfile.getAbsolutePath();
                            filename=nfile.getName();
                        }
                    }
                    else
                    {
                        ret=getResources().getString(R.string.str_file_error5);
                    }
                }
                else
                {
                    ret=getResources().getString(R.string.str_file_error6);
                }
            }
            else
            {
                // A missing source file produces the same message as a missing network connection.
                ret=getResources().getString(R.string.str_file_error5);
            }
        }
        catch(Exception ex)
        {
            // Exceptions from directory creation, file creation or copying become the returned
            // message.
            ret=ex.toString();
        }
        return ret;
    }
    //*****************************************************************************************************************
    // Async Task to execute the uploading of profile photo
    //*****************************************************************************************************************
    public class AsyncHttpPost extends AsyncTask<String, String, String>
    {
        /**
         * Initialized when the task object is constructed, so it must be created after sendFile
         * has set filepath; an empty path would fail the isFile check.
         */
        File sourceFile=new File(filepath);
        /**
         * Starts at 0 and is replaced by the entity's real length before the request is sent.
         */
        long totalSize = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A new dialog is built for every upload because it carries its own progress state and
            // cancel button.
            upd = new ProgressDialog(TActivityRegister.this);
            upd.setMessage(getResources().getString(R.string.str_file_info1));
            upd.setIndeterminate(false);
            upd.setMax(100);
            upd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            upd.setCancelable(false);
            // cancel(true) interrupts the background work; AsyncTask then calls onCancelled
            // instead of onPostExecute, so registration does not start after a cancel.
            upd.setButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    asyncHttpPost.cancel(true);
                    upd.dismiss();
                    mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_file_info2));
                }
            });
            upd.show();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            // Progress arrives as decimal text from publishProgress and is parsed back into the
            // bar's 0 to 100 range.
            upd.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // This returned text is not JSON, so onPostExecute fails to parse it and shows the
                // generic exception dialog.
                if (!sourceFile.isFile())
                {
                    return "Error: Invalid file!";
                }
                else
                {
                    String result = null;
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpContext httpContext = new BasicHttpContext();
                    HttpPost httpPost = new HttpPost(params[0]);

                    try
                    {
                        // Percentage is bytes sent over the total size; for example, 512,000 of
                        // 2,048,000 bytes gives 25.
                        CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener()
                        {
                            @Override
                            public void transferred(long num)
                            {
                                publishProgress("" + (int) ((num / (float) totalSize) * 100));
                            }
                        });

                        // We use FileBody to transfer an image
                        multipartContent.addPart("uploaded_file", new FileBody(new File(sourceFile.getAbsolutePath())));

                        // totalSize has to be known before execute, because the listener divides
                        // by it while the body is written.
                        totalSize = multipartContent.getContentLength();

                        httpPost.setEntity(multipartContent);
                        // The multipart body is posted with the file under the part name
                        // "uploaded_file".
                        HttpResponse response = httpClient.execute(httpPost, httpContext);
                        result = EntityUtils.toString(response.getEntity());
                    }
                    catch (Exception e)
                    {
                        // On failure the exception is only printed and result stays null, which
                        // onPostExecute cannot parse, so the generic exception dialog appears.
                        System.out.println(e);
                    }

                    return result;
                }
            }
            catch (Exception e)
            {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            upd.dismiss();
            try
            {
                // The server replies with a JSON object holding an error flag and a message; only
                // error false continues to registration.
                JSONObject jObject = new JSONObject(result);
                boolean error = jObject.getBoolean("error");

                if (error == true)
                {
                    String msg = jObject.getString("message");
                    mf.showToast(msg);
                }
                else
                {
                    String success_msg = jObject.getString("message");
                    mf.showToast(success_msg);

                    // Registration follows the upload so the request can send the filename of the
                    // file just uploaded.
                    AsyncHttpPost2 at = new AsyncHttpPost2();
                    at.execute(Constants.TCOMMON_API + "register");
                }
            }
            catch (Exception e)
            {
                mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
            }
        }
    }
    //*****************************************************************************************************************
    // Async Task to execute the registration of account
    //*****************************************************************************************************************
    public class AsyncHttpPost2 extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The shared dialog's message is reset because the copy step may have changed it.
            pd.setMessage(getResources().getString(R.string.str_wait_loading));
            pd.show();

            // Reloads push_id and unique_id from row 1; with several rows the last one wins, and
            // with none the previous values stay.
            Cursor c = dba.selectByID1(1);
            c.moveToFirst();
            while (c.isAfterLast() == false)
            {
                push_id=c.getString(c.getColumnIndex("push_id"));
                unique_id=c.getString(c.getColumnIndex("unique_id"));
                c.moveToNext();
            }

            // The timestamp sent with the request comes from the helper for the named zone id, not
            // from the device's zone.
            timestamp=mf.getTimestamp("Asia/Calcutta");
            version=""+Build.VERSION.SDK_INT;

        }

        @Override
        protected String doInBackground(String... params)
        {
            String response = null;
            try
            {
                // Every value is sent as a form field in one POST; the values come from the fields
                // set when register was pressed.
                RestClient client = new RestClient(params[0]);
                client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
                client.AddParam("email_id", email);
                client.AddParam("password", password);
                client.AddParam("reset_code", reset_code);
                client.AddParam("timezone", timezone);
                client.AddParam("firstname", fsname);
                client.AddParam("lastname", lname);
                client.AddParam("display_name", dname);
                client.AddParam("about_me", about);
                client.AddParam("phone_number", mobile);
                // Empty when no photo was chosen, otherwise the name of the uploaded copy.
                client.AddParam("profile_photo_filename", filename);
                client.AddParam("unique_id", unique_id);
                client.AddParam("push_id", push_id);
                client.AddParam("platform", "android");
                client.AddParam("version", Constants.VERSION);
                client.AddParam("referred_by", referred_by);
                client.AddParam("timestamp", timestamp);
                client.Execute(RestClient.RequestMethod.POST);
                response = client.getResponse();

            }
            catch (Exception e)
            {
            }
            // Any exception leaves response null, which fails JSON parsing in onPostExecute.
            return response;
        }

        @Override
        protected void onPostExecute(String result)
        {
            pd.dismiss();
            try
            {
                // A reply with error true shows the server's message and stops; error false
                // continues to login.
                JSONObject jObject = new JSONObject(result);
                boolean error = jObject.getBoolean("error");
                if (error == true)
                {
                    String msg = jObject.getString("message");
                    mf.showToast(msg);
                }
                else
                {
                    String msg = jObject.getString("message");
                    mf.showToast(msg);

                    // Login is sent next to fetch the new account's profile and API key, which the
                    // registration reply does not supply.
                    if (mf.isConnectingToInternet())
                    {
                        AsyncHttpPost3 at = new AsyncHttpPost3();
                        at.execute(Constants.TCOMMON_API + "login");
                    }
                    else
                    {
                        mf.showDialog(getResources().getString(R.string.str_alert_message), getResources().getString(R.string.str_no_network));
                    }
                }
            }
            catch (Exception e)
            {
                // The raw reply text is shown as the message, so a non-JSON server response is
                // displayed as received.
                mf.showDialog(getResources().getString(R.string.str_error_message), result);
            }
        }
    }
    //*****************************************************************************************************************
    // Async Task to execute the login to latest profile and get basic details
    //*****************************************************************************************************************
    public class AsyncHttpPost3 extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd.setMessage(getResources().getString(R.string.str_wait_loading));
            pd.show();

            // Reloads the same device identifiers as registration, so login reports the same
            // device.
            Cursor c = dba.selectByID1(1);
            c.moveToFirst();
            while (c.isAfterLast() == false)
            {
                push_id=c.getString(c.getColumnIndex("push_id"));
                unique_id=c.getString(c.getColumnIndex("unique_id"));
                c.moveToNext();
            }

            timestamp=mf.getTimestamp("Asia/Calcutta");
        }

        @Override
        protected String doInBackground(String... params)
        {
            String response = null;
            try
            {
                // Logs in with the email as username and the same hashed password that was just
                // registered.
                RestClient client = new RestClient(params[0]);
                client.AddHeader("Content-Type", "application/x-www-form-urlencoded");
                client.AddParam("username", username);
                client.AddParam("password", password);
                client.AddParam("push_id", push_id);
                client.AddParam("unique_id", unique_id);
                client.AddParam("platform", "android");
                client.AddParam("version", Constants.VERSION);
                client.AddParam("timestamp", timestamp);
                client.Execute(RestClient.RequestMethod.POST);
                response = client.getResponse();

            }
            catch (Exception e)
            {
            }
            return response;
        }
        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();

            try {
                // Every field below is read with getString or getJSONArray, which throw when a key
                // is missing, sending control to the catch with the generic exception dialog.
                JSONObject jObject = new JSONObject(result);
                boolean error = jObject.getBoolean("error");

                //When error is true
                if (error == true)
                {
                    // The server's message is shown with an "Error: " prefix, and the screen stays
                    // on the form.
                    String msg = jObject.getString("message");
                    Toast.makeText(getApplicationContext(), "Error: " + msg, Toast.LENGTH_LONG).show();
                }
                else
                {
                    //Master details
                    String tid = jObject.getString("tid");
                    // These locals, including reset_code and timezone, shadow the activity fields
                    // of the same name, so the database row receives the server's values for them.
                    String api_key = jObject.getString("api_key");
                    String reset_code = jObject.getString("reset_code");
                    String referral_code = jObject.getString("referral_code");
                    String timezone = jObject.getString("timezone");
                    String firstname = jObject.getString("firstname");
                    String middlename = jObject.getString("middlename");
                    String lastname = jObject.getString("lastname");
                    String display_name = jObject.getString("display_name");
                    String gender = jObject.getString("gender");
                    String date_of_birth = jObject.getString("date_of_birth");
                    String age = jObject.getString("age");
                    String qualification = jObject.getString("qualification");
                    String about_me = jObject.getString("about_me");
                    String teacher_code = jObject.getString("teacher_code");
                    String phone_number = jObject.getString("phone_number");
                    String email_id = jObject.getString("email_id");
                    String address = jObject.getString("address");
                    String city = jObject.getString("city");
                    String country = jObject.getString("country");
                    String profile_photo_filename = jObject.getString("profile_photo_filename");
                    String profile_photo_filepath = jObject.getString("profile_photo_filepath");
                    String created_at = jObject.getString("created_at");
                    String changed_at = jObject.getString("changed_at");
                    String register_from = jObject.getString("register_from");
                    jObject.getString("status");
                    String no_of_subscribers = jObject.getString("no_of_subscribers");
                    String no_of_feedbacks = jObject.getString("no_of_feedbacks");

                    //Service - Email - Teacher's Register
                    Intent m = new Intent(TActivityRegister.this, TServiceSendEmail.class);

                    // The registration email service starts before the database update, so it runs
                    // even if the update below fails.
                    m.putExtra("api_key", api_key);
                    m.putExtra("tid", tid);
                    m.putExtra("template", "teacherregister");
                    m.putExtra("to", username);
                    m.putExtra("name", dname);
                    m.putExtra("classcode", "");
                    m.putExtra("classname", "");
                    startService(m);

                    // The API key is also kept in default shared preferences under "api_key",
                    // separately from the database row.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TActivityRegister.this);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("api_key", api_key);
                    edit.apply();

                    //Master table updated
                    boolean updated = dba.updateByID11(1, tid, username, password, reset_code, referral_code, timezone, firstname, middlename, lastname, display_name, gender, date_of_birth, age, qualification, about_me, teacher_code, phone_number, email_id, address, city, country, profile_photo_filename, profile_photo_filepath, created_at, changed_at, register_from, unique_id, push_id, "android", Constants.VERSION, no_of_subscribers, no_of_feedbacks, "1", "1");

                    // Only after row 1 is updated are the old batch rows deleted and the reply's
                    // batches inserted, each tagged with this account's tid; an empty array leaves
                    // the batch table empty.
                    if (updated == true) {
                        //Deleting old values
                        dba.deleteAll3();

                        //Batches
                        JSONArray batches_array = jObject.getJSONArray("batches");

                        // Inside the loop a local password holds each batch's password; it does
                        // not affect the account password already written to row 1.
                        for (int k = 0; k < batches_array.length(); k++) {
                            JSONObject j4 = batches_array.getJSONObject(k);

                            //Batches details
                            String bid = j4.getString("bid");
                            // Batch timestamps and counts are prefixed with b to keep them apart
                            // from the account-level values of the same names.
                            String batch_code = j4.getString("batch_code");
                            String password = j4.getString("password");
                            String title = j4.getString("title");
                            String reference = j4.getString("reference");
                            String verification = j4.getString("verification");
                            String bcreated_at = j4.getString("created_at");
                            String bchanged_at = j4.getString("changed_at");
                            String bno_of_subscribers = j4.getString("no_of_subscribers");
                            String bstatus = j4.getString("status");

                            //Batches table populated
                            dba.insert3(bid, tid, batch_code, password, title, reference, verification, bcreated_at, bchanged_at, bno_of_subscribers, bstatus);
                        }


                        // The home screen opens only after the row update succeeds and every batch
                        // is stored; finish() removes this form from the back stack.
                        Intent in = new Intent(TActivityRegister.this, TActivityHome.class);
                        startActivity(in);
                        finish();
                    }
                    else
                    {
                        //Failed
                        mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
                    }
                }
            }
            catch (Exception e)
            {
                // Any parsing or database exception ends here, and nothing after the failing step
                // runs.
                mf.showDialog(getResources().getString(R.string.str_error_message), getResources().getString(R.string.str_exception));
            }
        }
    }
    //*****************************************************************************************************************
    // Opens TActivityVerification with the sending email indicator set to 1
    //*****************************************************************************************************************
    public void sendVerification()
    {
        // The "SEND" extra set to "1" tells the verification screen to send the email, and
        // finish() keeps this form off the back stack.
        Intent intent = new Intent(this, TActivityVerification.class);
        intent.putExtra("SEND", "1");
        startActivity(intent);
        finish();
    }
}
