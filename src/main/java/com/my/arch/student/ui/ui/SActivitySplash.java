/*
 * Startup screen that picks the interface language, then either sends a registered user on after a
 * short pause or starts push registration for a new one. The code runs in order: onCreate starts
 * the message service and calls init; init opens the database, applies the stored language and
 * calls check. If check finds row 1 it reads its status; otherwise move_ahead and register ask for
 * a push token. The broadcast receiver, registered only between onResume and onPause, saves the
 * device id and token to row 1 and opens the register screen. The adapter dba and the progress
 * dialog pd are shared state that init must set before the receiver or register can use them.
 */
package com.my.arch.student.ui.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Window;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.my.arch.R;
import com.my.arch.gcm.RegistrationIntentService;
import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.services.SMessageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * Launcher screen whose fields hold the database handle, the progress dialog and the ids used
 * during push registration.
 */
public class SActivitySplash extends AppCompatActivity {

	MyFunctions mf;
	SDBAdapter dba;
	/**
	 * Copied from the "status" column of row 1 by check; startNextActivity opens the home screen
	 * only when it equals "1".
	 */
	String status = "0";
	ProgressDialog pd;
	/**
	 * These three are static, so their values outlive the activity; init and onResume declare a
	 * local int named lang that hides the static String field.
	 */
	static String unique_id = "";
	static String push_id = "";
	static String lang = "";
	/**
	 * Runs when a "registrationComplete" local broadcast arrives, which requires register to have
	 * started RegistrationIntentService and pd to be showing.
	 */
	private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			push_id = intent.getStringExtra("push_id");

			SharedPreferences sharedPreferences =
					PreferenceManager.getDefaultSharedPreferences(context);
			boolean sentToken = sharedPreferences
					.getBoolean("sentTokenToServer", false);
			// The row is written only when the token was marked as sent and is non-empty; any
			// other case dismisses the progress dialog and shows the error dialog, whose Retry
			// calls register again.
			if (sentToken && push_id.length() != 0) {
				Cursor c = dba.selectByID1(1);
				boolean updated = false;
				long rowId = 0l;

				// Row 1 is updated when it exists and inserted otherwise, each time with status
				// "0", so the user still counts as unregistered.
				if (c.getCount() == 1) {
					updated = dba.updateByID1(1,"","","","",
							"","","","","","","","","","",
							"","","","","","", unique_id,push_id,"","","0");
				} else {

					rowId = dba.insert1("", "", "", "", "", "",
							"", "", "", "", "", "", "", "", "", "", "", "", "",
							"", unique_id,push_id,"","","0");
				}

				// The insert counts as a success only when it returns row id 1, the row that check
				// and selectByID1 later read.
				if (rowId == 1 || updated) {

					pd.dismiss();
					Intent i = new Intent(SActivitySplash.this, SActivityRegister.class);
					startActivity(i);
					finish();
				} else {
					pd.dismiss();
					showDialog1(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_exception));
				}
			}
			else
			{
				pd.dismiss();
				showDialog1(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_exception));
			}
		}
	};
	private static final String TAG = "TActivitySplash";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Kills the whole process after the default back handling, so the service started in onCreate
	 * stops along with the activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Process.killProcess(Process.myPid());
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the second adapter that init opened; the first one was already closed inside
		// init.
		dba.close();
	}

	@Override
	protected void onPause() {
		// Unregistering here means a registration broadcast sent while the screen is paused is not
		// delivered to this receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();
	}

    @Override
    protected void onResume() {
        super.onResume();
		// Reads the language code of row 1 again, because another screen may have changed it while
		// this one was in the background; a missing row leaves the code at 0 (English).
		int lang=0;
		Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();
		while (!cl.isAfterLast())
		{
			// The loop keeps the last row's value; parseInt throws if the column holds something
			// other than a number.
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		// stored language code: 0 = English, 1 = French
		switch (lang)
		{
			case 0:
				Locale l1 = Locale.ENGLISH;
				Locale.setDefault(l1);
				Configuration configs = new Configuration();
				configs.locale = l1;
				getBaseContext().getResources().updateConfiguration(configs,
						getBaseContext().getResources().getDisplayMetrics());
				break;
			case 1:
				Locale l = Locale.FRENCH;
				Locale.setDefault(l);
				Configuration configs1 = new Configuration();
				configs1.locale = l;
				getBaseContext().getResources().updateConfiguration(configs1,
						getBaseContext().getResources().getDisplayMetrics());
				break;
			default:
				Locale l2 = Locale.ENGLISH;
				Locale.setDefault(l2);
				Configuration configs2 = new Configuration();
				configs2.locale = l2;
				getBaseContext().getResources().updateConfiguration(configs2,
						getBaseContext().getResources().getDisplayMetrics());
				break;
		}
        // Registering BroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Display getOrient = getWindowManager().getDefaultDisplay();
		// Every branch asks for portrait, so the screen is locked to portrait whatever the
		// display's shape.
		if(getOrient.getWidth()==getOrient.getHeight()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else{
			if(getOrient.getWidth() < getOrient.getHeight()){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		setContentView(R.layout.slayout_splash);
		ActionBar bar = getSupportActionBar();
		bar.hide();
        final Boolean isSDPresent = Environment.getExternalStorageState().equals(

                Environment.MEDIA_MOUNTED);
		Intent is=new Intent(this, SMessageService.class);
		startService(is);
		init();

	}
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void onStop(){
		super.onStop();
	}

    /**
     * Must run before onResume, which calls dba without opening it.
     */
    private void init() {
		mf=new MyFunctions(this);
		dba=new SDBAdapter(this);
		dba.open();
		// Writes "1" to row 1 of that table, inserting the row when the update reports that
		// nothing changed.
		if(!dba.updateByID111(1,"1")) dba.insert111(1,"1");
		int lang=0;
		Cursor cl=dba.selectByID101(1);
		// On first launch there is no language row yet, so "0" is stored and lang stays 0, which
		// makes the switch below choose English.
		if(cl.getCount()==0)
		{
			dba.insert101("0");
		}else
		{
			cl.moveToFirst();
			while (!cl.isAfterLast())
			{
				lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
				cl.moveToNext();
			}
		}
		switch (lang)
		{
			case 0:
				Locale l1 = Locale.ENGLISH;
				Locale.setDefault(l1);
				Configuration configs = new Configuration();
				configs.locale = l1;
				getBaseContext().getResources().updateConfiguration(configs,
						getBaseContext().getResources().getDisplayMetrics());
				break;
			case 1:
				Locale l = Locale.FRENCH;
				Locale.setDefault(l);
				Configuration configs1 = new Configuration();
				configs1.locale = l;
				getBaseContext().getResources().updateConfiguration(configs1,
						getBaseContext().getResources().getDisplayMetrics());
				break;
			default:
				Locale l2 = Locale.ENGLISH;
				Locale.setDefault(l2);
				Configuration configs2 = new Configuration();
				configs2.locale = l2;
				getBaseContext().getResources().updateConfiguration(configs2,
						getBaseContext().getResources().getDisplayMetrics());
				break;
		}
    	// The dialog is built here but shown only by register, and it cannot be cancelled, so only
    	// the receiver or the error paths close it.
    	pd=new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		mf=new MyFunctions(this);
		dba.close();
		dba=new SDBAdapter(this);
		dba.open();
		// Creates the profile image directory and any missing parent directories before the next
		// screen may store images there.
		File f=new File(Constants.PROFILE_IMAGES_PATH);
		f.mkdirs();
		check();
    }

    private void check() {
		Cursor c=dba.selectByID1(1);
		// Exactly one row 1 means the device was set up before; zero rows or more than one both
		// lead to fresh registration.
		if(c.getCount()==1) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				status = c.getString(c.getColumnIndex("status"));

				c.moveToNext();
			}
			startNextActivity();
		}else
		{
			// Takes the first entry of the languages array, so the move_ahead branch chosen
			// depends on that resource string matching one of its literals.
			lang=getResources().getStringArray(R.array.languages)[0];
			move_ahead();

		}
    }

	/**
	 * Matches the language name to a locale, saves it in the "list" preference and as code 0 or 1
	 * in row 1, and then starts registration; a name that matches neither literal falls back to
	 * English.
	 */
	protected void move_ahead() {

		String values=lang;
		SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		SharedPreferences.Editor editor=sp.edit();
		if(values.equals("English(Default)"))
		{
			Locale l1 = Locale.ENGLISH;
			Locale.setDefault(l1);
			Configuration configs = new Configuration();
			configs.locale = l1;
			getBaseContext().getResources().updateConfiguration(configs,
					getBaseContext().getResources().getDisplayMetrics());

			editor.putString("list", "English(Default)");
			editor.apply();
			dba.updateByID101(1, "0");
		}
		else if(values.equals("French"))
		{
			Locale l =Locale.FRENCH;
			Locale.setDefault(l);
			Configuration configs1 = new Configuration();
			configs1.locale = l;
			getBaseContext().getResources().updateConfiguration(configs1,
					getBaseContext().getResources().getDisplayMetrics());
			editor.putString("list", "French");
			editor.apply();
			dba.updateByID101(1, "1");
		}
		else {
			Locale l2 = Locale.ENGLISH;
			Locale.setDefault(l2);
			Configuration configs2 = new Configuration();
			configs2.locale = l2;
			getBaseContext().getResources().updateConfiguration(configs2,
					getBaseContext().getResources().getDisplayMetrics());
			editor.putString("list", "English(Default)");
			editor.apply();
			dba.updateByID101(1, "0");
		}
		register();
	}

    protected void register() {
		// push_id is cleared so that only a token from the coming broadcast can be saved.
		unique_id=mf.getImei();
		push_id="";
		if(mf.isConnectingToInternet())
		{
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();
			// When Play Services are missing but the problem can be fixed, checkPlayServices shows
			// Google's fix dialog; when it cannot be fixed it finishes the activity; in both cases
			// this branch's alert appears.
			if (checkPlayServices()) {
				// Start IntentService to register this application with GCM.
				Intent intent = new Intent(this, RegistrationIntentService.class);
				startService(intent);
			}
			else
			{
				pd.dismiss();
				showDialog1(getResources().getString(R.string.str_alert_message), "Please Install Google Play Services to continue.");

			}

    	}else
    	{
    		showDialog1(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_no_network));
    	}
    }


	/**
	 * Waits 2000 ms on a new thread so the splash layout stays visible, then opens the next
	 * screen.
	 */
	private void startNextActivity()
	{
		Thread timer=new Thread()
		{
			@Override
    		public void run()
    		{
    			try
				{	sleep(2000);
				}catch(InterruptedException e)
				{
					mf.showToast(getResources().getString(R.string.str_exception));
				}finally
				{
					// The finally block makes the navigation happen even when the sleep is
					// interrupted.
					if(status.equals("1"))
					{
						Intent in = new Intent(SActivitySplash.this, SActivityHome.class);
						startActivity(in);
						finish();
					}
					else
					{
						Intent i = new Intent(SActivitySplash.this, SActivityRegister.class);
						startActivity(i);
						finish();
					}
				}
    		}
    	};
    	timer.start();
	}

    /**
     * Cancel only closes the alert; Retry runs the whole register sequence again, including the
     * network check.
     */
    private void showDialog1(String title,String message)
    {
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setTitle(title);
    	builder.setMessage(message);

    	builder.setNegativeButton(R.string.str_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			 	 dialog.dismiss();
	          }
    	});

    	builder.setPositiveButton(R.string.str_retry, new OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int id) {
		 	 dialog.dismiss();
			 register();
          }
    	});


    	AlertDialog dialog=builder.create();
    	dialog.show();
    }


    /**
     * params[0] picks the action: "backupDatabase" copies ArchDatabase.db into APP_DIR/Database/,
     * and "restoreDatabase" copies that file back over the database; any other command does
     * nothing.
     */
    protected void doInBackground(String... params) {

		File dbFile = getDatabasePath("ArchDatabase.db");
	    
	    File exportDir = new File(Constants.APP_DIR+"Database/");
	    if (!exportDir.exists())
	    {
	        exportDir.mkdirs();
	    }
	    // The backup keeps the database's own file name, so backup and restore use the same path.
	    File backup = new File(exportDir, dbFile.getName());
	    String command=params[0];
	    
	    if(command.equals("backupDatabase"))
	    {
	    	try 
		    {
			    backup.createNewFile();
			    fileCopy(dbFile, backup);
		    }
		    catch (IOException e)
		    {
		    	
		    	showDialog1(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_exception));
		    }
	    }
	    else if(command.equals("restoreDatabase"))
	    {
	    	try
		    {
	    		if(!backup.exists())
		    	{
		    		
		    	}
		    	dbFile.createNewFile();
			    fileCopy(backup, dbFile);
		    }
		    catch (IOException e)
		    {
		    	
		    	showDialog1(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_exception));
		    }
	    }
	}

	/**
	 * Copies the whole file, from byte 0 to the source's size, in a single channel transfer, and
	 * the finally block closes both channels even when the copy fails.
	 */
	private void fileCopy(File source, File dest) throws IOException {
	    FileChannel inChannel = new FileInputStream(source).getChannel();
	    FileChannel outChannel = new FileOutputStream(dest).getChannel();
	    try
	    {
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    } 
	    finally
	    {
	        
	    		if (inChannel != null)
	    		{
	    			inChannel.close();
	    		}
	        if (outChannel != null)
	        {
	            outChannel.close();
	        }
	       
	    }
	 }
}
