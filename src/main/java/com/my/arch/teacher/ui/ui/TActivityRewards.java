/*
 * Shows the teacher's referral code and two counters on a rewards screen, and turns a tap on one
 * layout into a share chooser that invites others through installed text-sharing apps. onCreate
 * locks the screen to portrait, inflates the layout and calls init. init opens the database
 * adapter, applies the stored language, sets up the action bar and fills the views from the
 * profile cursor. onResume applies the stored language again each time the screen returns. It
 * reads through the dba field that init assigns, so it relies on the lifecycle running onCreate
 * first.
 */
package com.my.arch.teacher.ui.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TActivityRewards extends AppCompatActivity implements View.OnClickListener {
	TDBAdapter dba;
	MyFunctions mf;
	LinearLayout lr1;
	TextView tv1, tv2, tv3;
	/**
	 * Profile values copied in init from the last row of the profile cursor; of these, only
	 * referral_code is put on screen.
	 */
	String display_name="", profile_photo_filepath="", profile_photo_filename="", unique_id="";
	String push_id = "";
	String tid = "";
	String teacher_code = "";
	String no_of_subscribers = "";
	String no_of_feedbacks = "";
	String referral_code = "";
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Language support
		Cursor cl= dba.selectByID101(1);
		// The loop keeps the language of the last row read. An empty cursor leaves lang at 0,
		// which means English, and a non-numeric value makes parseInt throw NumberFormatException.
		cl.moveToFirst();
		int lang=0;
		while(cl.isAfterLast()==false){
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		cl.close();

		// Only 1 selects French; 0 and any other value, such as 2, fall to English.
		// updateConfiguration affects resources looked up afterwards, and views already on screen
		// keep their text.
		switch(lang){
			case 0:
				Locale.setDefault(Locale.ENGLISH);
				Configuration configs = new Configuration();
				configs.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configs,
						getBaseContext().getResources().getDisplayMetrics());
				break;
			case 1:
				Locale.setDefault(Locale.FRENCH);
				Configuration configs1 = new Configuration();
				configs1.locale = Locale.FRENCH;
				getBaseContext().getResources().updateConfiguration(configs1,
						getBaseContext().getResources().getDisplayMetrics());
				break;
			default:
				Locale.setDefault(Locale.ENGLISH);
				Configuration configsDef = new Configuration();
				configsDef.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configsDef, getBaseContext().getResources().getDisplayMetrics());
				break;
		}


	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display getOrient = getWindowManager().getDefaultDisplay();
    	// All three width/height cases request portrait, so the screen is held in portrait whether
    	// the display is square, tall or wide.
    	if(getOrient.getWidth()==getOrient.getHeight()){
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	} else{ 
    		if(getOrient.getWidth()<getOrient.getHeight()){
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		} else {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
		}
    	// The layout must be inflated before init, because init looks up its views with
    	// findViewById.
    	setContentView(R.layout.tlayout_rewards);
    	
    	init();

	}
	
	public void init() {
		mf = new MyFunctions(TActivityRewards.this);
		dba = new TDBAdapter(TActivityRewards.this);
		// The adapter must be open before the language and profile queries below run on it.
		dba.open();

		// The language is applied here before the action bar title is set, so R.string.str_rewards
		// resolves in the chosen language.
		Cursor cl= dba.selectByID101(1);
		cl.moveToFirst();
		int lang=0;
		while(cl.isAfterLast()==false){
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		cl.close();

		switch(lang){
			case 0:
				Locale.setDefault(Locale.ENGLISH);
				Configuration configs = new Configuration();
				configs.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configs,
						getBaseContext().getResources().getDisplayMetrics());
				break;
			case 1:
				Locale.setDefault(Locale.FRENCH);
				Configuration configs1 = new Configuration();
				configs1.locale = Locale.FRENCH;
				getBaseContext().getResources().updateConfiguration(configs1,
						getBaseContext().getResources().getDisplayMetrics());
				break;
			default:
				Locale.setDefault(Locale.ENGLISH);
				Configuration configsDef = new Configuration();
				configsDef.locale = Locale.ENGLISH;
				getBaseContext().getResources().updateConfiguration(configsDef, getBaseContext().getResources().getDisplayMetrics());
				break;
		}
		
		ActionBar bar = getSupportActionBar();
	    bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));
	    bar.setDisplayShowHomeEnabled(true);
	    bar.setDisplayHomeAsUpEnabled(true);
	    bar.setTitle(R.string.str_rewards);
	    // setDisplayOptions replaces every display flag with this set, so home, up, title and
	    // custom view stay enabled whatever the two setters above did.
	    bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM );
	    
	    
	    
	    tv1 = (TextView) findViewById(R.id.tv1);
	    tv2 = (TextView) findViewById(R.id.tv2);
	    tv3 = (TextView) findViewById(R.id.tv3);
	    lr1 = (LinearLayout) findViewById(R.id.lr1);
	    // A tap on lr1 reaches onClick, which opens the invite chooser.
	    lr1.setOnClickListener(this);
	    
	    
	    Cursor c= dba.selectByID1(1);
		c.moveToFirst();
		// With several rows, each field ends up holding the last row's value.
		while(c.isAfterLast()==false){
			tid=c.getString(c.getColumnIndex("tid"));
			teacher_code=c.getString(c.getColumnIndex("teacher_code"));
			display_name=c.getString(c.getColumnIndex("display_name"));
			no_of_subscribers=c.getString(c.getColumnIndex("no_of_subscribers"));
			no_of_feedbacks=c.getString(c.getColumnIndex("no_of_feedbacks"));
			referral_code=c.getString(c.getColumnIndex("referral_code"));
				
			c.moveToNext();
		}

		// If the cursor had no rows, referral_code is still "" and the view shows empty text.
		tv1.setText(referral_code);
		tv2.setText("No. of Studetns Connected: 0");
		tv3.setText("Messages Sent in last 10 Days: 0");
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			// The action bar Up arrow closes this screen and reports the item as handled; every
			// other item goes to the superclass.
			case android.R.id.home:
				finish();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		// Only lr1 is handled; clicks from any other view do nothing.
		switch(v.getId()){
			case R.id.lr1:
				inviteDialog();
				break;
		}
	}
	
	/**
	 * Builds one explicit ACTION_SEND intent for each activity that accepts plain text, with the
	 * message chosen by package name, and shows them together in one chooser. If no activity
	 * matches, it returns without showing anything.
	 */
	public void inviteDialog() {
		String tvfacebook = "www.beaconclass.example/educator.html";
		String tvtwitter = "Using @beaconclass app to connect with my class & they love it. Give it a try:\nhttp://short.example/invite";
		String general = "Hey, I have been using Beacon Class, an app dedicated to teachers, to communicate with my students & parents. Its safe, its free plus my class simply loves it. Give it a try:\nwww.beaconclass.example/educator.html";
		
		String packageName = "";
		List<Intent> targetShareIntents=new ArrayList<Intent>();
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// Each ResolveInfo is one activity that can receive a plain-text ACTION_SEND, so a single
		// app may appear more than once.
		List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
		if (!resInfos.isEmpty()){
			System.out.println("Have package");
			for (ResolveInfo resInfo : resInfos) {
				packageName = resInfo.activityInfo.packageName;
		        Log.i("Package Name", packageName);
		        // The checks run in order, so a package name containing both "twitter" and
		        // "facebook" gets the first, shorter message.
		        if(packageName.contains("twitter")){
		        	Intent intent = new Intent();
		        	// Setting the component makes each intent open that exact activity instead of
		        	// asking the user again.
		        	intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
		        	intent.setAction(Intent.ACTION_SEND);
		        	intent.setType("text/plain");
		        	intent.putExtra(Intent.EXTRA_TEXT, tvtwitter);
		        	intent.setPackage(packageName);
		        	targetShareIntents.add(intent);
		        } else if(packageName.contains("facebook")) {
		        	Intent intent = new Intent();
		        	intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
		        	intent.setAction(Intent.ACTION_SEND);
		        	intent.setType("text/plain");
		        	intent.putExtra(Intent.EXTRA_TEXT, tvfacebook);
		        	intent.setPackage(packageName);
		        	targetShareIntents.add(intent);
		        } else if(packageName.contains("android.gm")) {
		        	Intent intent = new Intent();
		        	intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
		        	intent.setAction(Intent.ACTION_SEND);
		        	intent.setType("text/plain");
		        	intent.putExtra(Intent.EXTRA_TEXT, general);
		        	intent.putExtra(Intent.EXTRA_SUBJECT, "Beacon Class - Invitation");
		        	intent.setPackage(packageName);
		        	targetShareIntents.add(intent);
		        } else {
		        	Intent intent = new Intent();
		        	intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
		        	intent.setAction(Intent.ACTION_SEND);
		        	intent.setType("text/plain");
		        	intent.putExtra(Intent.EXTRA_TEXT, general);
		        	intent.setPackage(packageName);
		        	targetShareIntents.add(intent);
		        }
		        
		    }
			if (!targetShareIntents.isEmpty()){
			  System.out.println("Have Intent");
			  // With three targets, remove(0) makes the first one the chooser's main intent and
			  // the other two are added as initial intents. Removing it first keeps it from being
			  // listed twice.
			  Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Invite via");
			  chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
			  startActivity(chooserIntent);
			}else {
				mf.showToast("No applications found to invite.");
			}
		}
	     
	}

}
