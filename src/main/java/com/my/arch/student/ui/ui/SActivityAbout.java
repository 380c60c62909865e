/*
 * Shows the About screen. It requests portrait orientation, inflates its layout, applies the
 * stored language and sets up an action bar whose up button closes the screen. The language comes
 * from the row returned by selectByID101(1): value 1 selects French and any other value selects
 * English. onResume repeats the locale step, so coming back to this screen applies the current
 * stored language again.
 */
package com.my.arch.student.ui.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.student.ui.database.SDBAdapter;

import java.util.Locale;

public class SActivityAbout extends AppCompatActivity
{
	MyFunctions mf;
	SDBAdapter dba;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Display getOrient = getWindowManager().getDefaultDisplay();
		// All three branches request portrait, so the width and height comparison does not change
		// the result.
		if(getOrient.getWidth()==getOrient.getHeight())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(getOrient.getWidth()<getOrient.getHeight())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.slayout_about);
		// init opens dba, which onResume uses. Android calls onCreate before onResume, so the
		// adapter is ready by then.
		init();
	}

	public void init()
	{
		mf=new MyFunctions(SActivityAbout.this);
		dba=new SDBAdapter(SActivityAbout.this);
		dba.open();
		
		int lan=0;
		// The loop keeps the value from the last row. With no rows, lan stays 0 and English is
		// used. A non-numeric value makes parseInt throw, and nothing here catches it.
		Cursor cl=dba.selectByID101(1);
		for (cl.moveToFirst(); !cl.isAfterLast();cl.moveToNext())
		{
			lan=Integer.parseInt(cl.getString(cl.getColumnIndex(dba.KEY_LANGUAGE)));
		}
		// Case 0 and default are identical, so only 1 differs from English.
		switch (lan) {
		case 0:
			Locale locen = Locale.ENGLISH;
			Locale.setDefault(locen);
			Configuration configen = new Configuration();
			configen.locale = locen;
			// The layout was already inflated before this change, but strings resolved afterwards,
			// such as the action bar title, use the new locale.
			getBaseContext().getResources().updateConfiguration(configen,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale localeabc = Locale.FRENCH;
			Locale.setDefault(localeabc);
			Configuration configabc = new Configuration();
			configabc.locale = localeabc;
			getBaseContext().getResources().updateConfiguration(configabc,
					getBaseContext().getResources().getDisplayMetrics());
			
			break;
		
		default:
			Locale localedef = Locale.ENGLISH;
			Locale.setDefault(localedef);
			Configuration configdef = new Configuration();
			configdef.locale = localedef;
			getBaseContext().getResources().updateConfiguration(configdef,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		}
		
		ActionBar bar=getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(R.string.str_about_us);
		// This call replaces the flags set by the two calls above with this full set, which also
		// allows a custom view.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// This repeats the language read from init, so a language changed elsewhere while this
		// screen was hidden takes effect on return.
		int lan=0;
		Cursor cl=dba.selectByID101(1);
		for (cl.moveToFirst(); !cl.isAfterLast();cl.moveToNext())
		{
			lan=Integer.parseInt(cl.getString(cl.getColumnIndex(dba.KEY_LANGUAGE)));
		}
		switch (lan) {
		case 0:
			Locale locen = Locale.ENGLISH;
			Locale.setDefault(locen);
			Configuration configen = new Configuration();
			configen.locale = locen;
			getBaseContext().getResources().updateConfiguration(configen,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		case 1:
			Locale localeabc = Locale.FRENCH;
			Locale.setDefault(localeabc);
			Configuration configabc = new Configuration();
			configabc.locale = localeabc;
			getBaseContext().getResources().updateConfiguration(configabc,
					getBaseContext().getResources().getDisplayMetrics());
			
			break;
		
		default:
			Locale localedef = Locale.ENGLISH;
			Locale.setDefault(localedef);
			Configuration configdef = new Configuration();
			configdef.locale = localedef;
			getBaseContext().getResources().updateConfiguration(configdef,
					getBaseContext().getResources().getDisplayMetrics());
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// finish is called after the default back handling.
		finish();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
	        // The up arrow finishes this activity and returns to whatever screen launched it.
	        case android.R.id.home:
	            finish();
	            return true;
            default:
            	return super.onOptionsItemSelected(item);
        }
    }
}
