/*
 * Hosts a fragment for sending a file to one student, built from string extras passed in by the
 * caller, after checking the stored account state. onCreate inflates the layout and calls init,
 * which opens the database adapter, applies the stored language, sets up the action bar with an Up
 * arrow and calls getData. getData sends the user to the splash screen unless exactly one row
 * comes back, and to login unless that row's status is "1". Otherwise attachFile builds the
 * fragment, and getData adds it only on a fresh start.
 */
package com.my.arch.teacher.ui.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.fragments.TFragmentShareFile2;

import java.util.Locale;

public class TActivityShareFile2 extends AppCompatActivity {
	TDBAdapter dba;
	MyFunctions mf;
	String status = "";

	/**
	 * Created by attachFile and added by getData, so attachFile must run before the transaction.
	 */
	Fragment fr = null;
	FragmentManager fm = null;
	FragmentTransaction fragmentTransaction = null;

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tlayout_files_activity);
		init(savedInstanceState);
	}


	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}
	
	public void init(Bundle savedInstanceState) {
		mf = new MyFunctions(TActivityShareFile2.this);
		dba = new TDBAdapter(TActivityShareFile2.this);
		dba.open();

		// Language support
		Cursor cl= dba.selectByID101(1);
		cl.moveToFirst();
		int lang=0;
		while(cl.isAfterLast()==false){
			// The last row's value wins; an empty cursor leaves 0, and a non-numeric value makes
			// parseInt throw.
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		cl.close();

		// Only 1 selects French; 0 and every other value use English.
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
	    bar.setTitle("Send File To Student");
	    // setDisplayOptions replaces all flags; home and up are included here so the Up arrow
	    // handled in onOptionsItemSelected stays visible.
	    bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM );

	    getData(savedInstanceState);
	}
	
	private void getData(Bundle savedInstanceState) {
		Cursor c= dba.selectByID1(1);
		// Anything other than exactly one row sends the user to the splash screen and closes this
		// screen.
		if(c.getCount()==1) {
			c.moveToFirst();
			while(c.isAfterLast()==false){
				status = c.getString(c.getColumnIndex("status"));
				c.moveToNext();
			}
			
			if(status.equals("1")) {
				attachFile();
							
		    	// On recreation the restored fragment is already attached, so it is added only
		    	// when there is no saved state.
		    	if(savedInstanceState==null) {
					fm = getSupportFragmentManager();
					fragmentTransaction = fm.beginTransaction();
					fragmentTransaction.add(R.id.fragment_places, fr);
					fragmentTransaction.commit();
		    	}
		    
			} else {
				Intent i = new Intent(TActivityShareFile2.this, TActivityLogin.class);
				startActivity(i);
				finish();
			}
		} else {
			Intent i = new Intent(TActivityShareFile2.this, TActivitySplash.class);
			startActivity(i);
			finish();
		}
	}
	
	private void attachFile() {
        // Each extra is null if the caller did not supply it, and the nulls are passed to the
        // fragment as they are.
        String batch_code = getIntent().getStringExtra("batch_code");
        String sid = getIntent().getStringExtra("sid");
        String feedback_reply = getIntent().getStringExtra("feedback_reply");
        String sfirstname = getIntent().getStringExtra("sfirstname");

        fr = new TFragmentShareFile2(batch_code, sid, feedback_reply, sfirstname);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			// The Up arrow closes this screen and reports the item as handled; every other item
			// goes to the superclass.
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

}
