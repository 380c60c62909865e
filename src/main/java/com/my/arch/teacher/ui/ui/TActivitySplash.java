/*
 * Splash screen for the teacher side that opens the local database, applies the saved English or
 * French locale, then decides where to go from row 1 of table 1. When its tstatus is "1", a
 * background thread waits two seconds and opens the home or login screen according to status.
 * Otherwise the language is reset and the user is asked about notifications. Yes starts a
 * registration service whose "registrationComplete" local broadcast leads to startLogin, and No
 * calls startLogin directly with an empty push id. dba is opened in init before any other method
 * reads it and is closed in onDestroy.
 */
package com.my.arch.teacher.ui.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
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
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class TActivitySplash extends AppCompatActivity 
{
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "TActivitySplash";

	/**
	 * Static, so these ids outlive this activity instance; register and the No button reset them
	 * before each attempt.
	 */
	static String unique_id="";
	static String push_id="";
	
	/**
	 * Both start as "0", so they stay at "0" when check finds no row to read them from.
	 */
	String tstatus="0";
	String status="0";
	String reset_code="";
	String lang="";

	TDBAdapter dba;
	MyFunctions mf;
	ProgressDialog pd;

	/**
	 * Registered in onResume and unregistered in onPause, so a broadcast sent while the activity
	 * is paused is not received.
	 */
	private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			push_id=intent.getStringExtra("push_id");

			SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
			boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
			// Login proceeds only when the sentTokenToServer preference is true and a non-empty
			// push id arrived. Otherwise the alert's Retry button runs register again.
			if(sentToken && push_id.length()!=0)
				startLogin();
			else
				showDialog1(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_exception));
		}
	};

	/**
	 * Returns true only on ConnectionResult.SUCCESS. A user-resolvable error shows the platform
	 * dialog under request code 9000, and any other error closes the activity. Both of those
	 * return false.
	 */
	private boolean checkPlayServices() 
	{
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		boolean flag=true;

		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if(apiAvailability.isUserResolvableError(resultCode))
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			else
			{
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			flag=false;
		}
		
		return flag;
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// Ends the whole process after the normal back handling, rather than only leaving this
		// screen.
		android.os.Process.killProcess(android.os.Process.myPid());
		finish();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		dba.close();
	}

	@Override
	protected void onPause() 
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		int lang=0;
		// Re-reads the language row on every resume, so a value changed elsewhere is applied on
		// return. When several rows come back, the last one wins.
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false)
		{
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		
		Configuration configs;
		// 0 selects English, 1 selects French and any other number falls back to English.
		switch(lang)
		{
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			configs = new Configuration();
			configs.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;

		case 1:
			Locale.setDefault(Locale.FRENCH);
			configs = new Configuration();
			configs.locale = Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;

		default:
			Locale.setDefault(Locale.ENGLISH);
			configs = new Configuration();
			configs.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Display getOrient = getWindowManager().getDefaultDisplay();
		// Every branch requests portrait, so the screen is locked to portrait whatever the
		// display's width and height.
		if(getOrient.getWidth()==getOrient.getHeight())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
		{
			if(getOrient.getWidth()<getOrient.getHeight())
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.tactivity_splash);

		ActionBar bar = getSupportActionBar();
		bar.hide();

		Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (isSDPresent)
		{
		}

		init();
	}

	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}

	private void init()
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) getSystemService(ns);
		// Clears the notification posted with id 0, if one is showing.
		nMgr.cancel(0);

		mf=new MyFunctions(this);

		dba=new TDBAdapter(this);
		dba.open();
		SDBAdapter sdba=new SDBAdapter(this).open();
		// Tries an update of row 1 in the student table first and inserts it only when the update
		// returns false, so the row is written once and never duplicated.
		if(!sdba.updateByID111(1,"2")) sdba.insert111(1,"2");
		sdba.close();

		int lang=0;
		Cursor cl = dba.selectByID101(1);
		// On first run no language row exists, so "0" is stored and lang stays 0, which gives
		// English below.
		if(cl.getCount()==0)
			dba.insert101("0");
		else
		{
			cl.moveToFirst();
			while (cl.isAfterLast() == false)
			{
				lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
				cl.moveToNext();
			}
		}

		Configuration configs;
		switch(lang)
		{
		case 0:
			Locale.setDefault(Locale.ENGLISH);
			configs = new Configuration();
			configs.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;

		case 1:
			Locale.setDefault(Locale.FRENCH);
			configs = new Configuration();
			configs.locale = Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;

		default:
			Locale.setDefault(Locale.ENGLISH);
			configs = new Configuration();
			configs.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(configs, getBaseContext().getResources().getDisplayMetrics());
			break;
		}

		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.str_wait_loading));
		pd.setIndeterminate(true);
		// Set up here but shown only by register, so it stays hidden unless the user enables
		// notifications.
		pd.setCancelable(false);
		
		check();
	}
	
	private void check()
	{
		Cursor c = dba.selectByID1(1);
		// Exactly one row with id 1 means a setup has happened. Zero rows, or any other count,
		// sends the user to the tutorial instead.
		if(c.getCount()==1)
		{
			c.moveToFirst();
			while (c.isAfterLast() == false)
			{
				status=c.getString(c.getColumnIndex("status"));
				tstatus=c.getString(c.getColumnIndex("tstatus"));
				reset_code=c.getString(c.getColumnIndex("reset_code"));
				c.moveToNext();
			}

			if(tstatus.equals("1"))
				startNextActivity();
			else
			{
				// Takes the first entry of the languages array, so move_ahead maps it to English
				// or French by its exact text.
				lang=getResources().getStringArray(R.array.languages)[0];
				move_ahead();
			}
		} 
		else
		{
			Intent i = new Intent(TActivitySplash.this, TActivityTutorial.class);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Turns the language string into a locale, then stores it both in the "list" preference and in
	 * the language row as "0" or "1" so that onResume can restore it. Any unmatched text is
	 * treated as English.
	 */
	protected void move_ahead()
	{
		String values=lang;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();

		if (values.equals("English(Default)"))
		{
			Locale.setDefault(Locale.ENGLISH);
			Configuration config = new Configuration();
			config.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

			editor.putString("list", "English(Default)");
			editor.apply();

			dba.updateByID101(1, "0");
		}
		else if (values.equals("French"))
		{
			Locale.setDefault(Locale.FRENCH);
			Configuration config = new Configuration();
			config.locale = Locale.FRENCH;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

			editor.putString("list", "French");
			editor.apply();

			dba.updateByID101(1, "1");
		} 
		else
		{
			Locale.setDefault(Locale.ENGLISH);
			Configuration config = new Configuration();
			config.locale = Locale.ENGLISH;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

			editor.putString("list", "English(Default)");
			editor.apply();

			dba.updateByID101(1, "0");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(TActivitySplash.this);
		builder.setTitle(R.string.str_confirm);
		builder.setMessage(R.string.str_confirm_notifications);
		// No skips push registration: startLogin is called with the device id and an empty push
		// id.
		builder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				unique_id=mf.getImei();
				push_id="";
				startLogin();
			}
		});
		builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				register();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The progress dialog is shown before the Play Services check, so each failure dialog's Cancel
	 * button must dismiss it, which showDialog1 does.
	 */
	protected void register()
	{
		unique_id=mf.getImei();
		push_id="";

		if(mf.isConnectingToInternet())
		{
			pd.setMessage(getResources().getString(R.string.str_wait_loading));
			pd.show();

			if (checkPlayServices())
			{
				Intent intent = new Intent(TActivitySplash.this,RegistrationIntentService.class);
				// The result comes back asynchronously through mRegistrationBroadcastReceiver, not
				// through this call.
				startService(intent);
			}
			else
				showDialog1(getResources().getString(R.string.str_alert_message),"Please Install Google Play Services to continue.");
		}
		else
			showDialog1(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_no_network));
	}

	private void startNextActivity()
	{
		// The two-second wait runs off the main thread. Navigation sits in finally, so it still
		// happens if the sleep is interrupted.
		Thread timer = new Thread()
		{
			public void run () {
				try
				{
					sleep(2000);
				} 
				catch (InterruptedException e)
				{
					mf.showToast(getResources().getString(R.string.str_exception));
				} 
				finally
				{
					// Status "1" opens the home screen, and any other value opens login.
					if(status.equals("1"))
					{
						Intent i = new Intent(TActivitySplash.this, TActivityHome.class);
						startActivity(i);
						finish();
					}
					else
					{
						Intent i = new Intent(TActivitySplash.this, TActivityLogin.class);
						startActivity(i);
						finish();
					}
				}
			}
		};
		timer.start();
	}

	/**
	 * Retry always calls register, even when the failure came from startLogin or the broadcast
	 * receiver.
	 */
	private void showDialog1(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(TActivitySplash.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();	
				pd.dismiss();
			}
		});
		builder.setPositiveButton(R.string.str_retry, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();

				register();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Writes unique_id and push_id into row 1 of table 1, updating it when it exists and inserting
	 * it otherwise. Row 1 of table 9 is set to "0","0" the same way.
	 */
	public void startLogin()
	{
		Cursor c = dba.selectByID1(1);
		boolean b=false;
		long l=0;
		if(c.getCount()==1)
			b=dba.updateByID11(1,"","","","","","","","","","","","","","","","","","","","","","","","","","",
					unique_id,push_id,"","","","","1","0");
		else
			l=dba.insert1("","","","","","","","","","","","","","","","","","","","","","","","","","",
					unique_id,push_id,"","","","","1","0");

		Cursor c1 = dba.selectByID9(1);
		if(c1.getCount()==1)
			b=dba.updateByID9(1, "0","0");
		else
			l=dba.insert9("0","0");

		// Succeeds when any update returned true, or when the last insert returned exactly 1. On a
		// first run, insert1 and insert9 both run, and only insert9's result remains in l.
		if(l==1 || b)
		{
			pd.dismiss();

			Intent i = new Intent(TActivitySplash.this, TActivityLogin.class);
			startActivity(i);
			finish();
		}
		else
		{
			pd.dismiss();

			showDialog1(getResources().getString(R.string.str_alert_message),getResources().getString(R.string.str_exception));
		}
	}

	/**
	 * params[0] chooses the direction. "backupDatabase" copies the app database into APP_DIR +
	 * "Database/" under the same file name, and "restoreDatabase" copies that file back. An
	 * IOException shows a toast instead of failing.
	 */
	protected void doInBackground(String... params)
	{
		File dbFile = getDatabasePath("ArchTeacherDatabase.db"); // database name
		File exportDir = new File(Constants.APP_DIR + "Database/");
		// Creates the export directory tree first, so the backup file can be created inside it.
		if (!exportDir.exists())
			exportDir.mkdirs();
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
				mf.showToast(getResources().getString(R.string.str_exception));
			}
		}
		else if(command.equals("restoreDatabase"))
		{
			try
			{
				if(!backup.exists())
					;

				dbFile.createNewFile();
				fileCopy(backup, dbFile);
			} 
			catch (IOException e)
			{
				mf.showToast(getResources().getString(R.string.str_exception));
			}
		}
	}

	/**
	 * Copies the whole source from position 0 in one transferTo call. The FileOutputStream
	 * truncates any existing destination first, and both channels are closed in finally even if
	 * the transfer throws.
	 */
	private void fileCopy(File source, File dest) throws IOException
	{
		FileChannel inChannel = new FileInputStream(source).getChannel();
		FileChannel outChannel = new FileOutputStream(dest).getChannel();
		try 
		{
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} 
		finally 
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
}
