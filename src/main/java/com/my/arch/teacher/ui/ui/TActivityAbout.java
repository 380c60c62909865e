/*
 * Shows a contact screen whose call, email and create links hand off to the dialer, a mail app or
 * the batches screen. onCreate fixes the orientation and runs init, which opens the TDBAdapter,
 * applies the language stored in record 1 of selectByID101, styles the action bar and wires the
 * three text views to onClick. onResume reads and applies that language again each time the screen
 * returns to the foreground.
 */
package com.my.arch.teacher.ui.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.Locale;

public class TActivityAbout extends AppCompatActivity implements View.OnClickListener 
{
	TextView tvCreate, tvCall, tvEmail;
	/**
	 * Opened in init and used by onResume, so onResume relies on onCreate having run first, which
	 * the activity lifecycle ensures.
	 */
	TDBAdapter dba;
	
	MyFunctions mf;
	
	@Override
	public void onBackPressed() 
	{	
		super.onBackPressed();
		this.finish();
	}
	@Override
    protected void onResume() 
    {
        super.onResume();
        
    	// Starts at 0, so an empty cursor means English; with several rows the last row's value
    	// wins. The column must hold an integer string or parseInt throws.
    	int language = 0;
        Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false) 
		{
				language=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
				cl.moveToNext();
		}
		cl.close();
		
		// Only 1 selects French; 0 and any other value fall back to English, e.g. a stored 2 gives
		// "en". The chosen Locale becomes the JVM default and is pushed into the base context's
		// resources.
		switch(language)
		{
			case 0:
				Locale locale = new Locale("en");
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				break;
			case 1:
				Locale locale1 = new Locale("fr");
				Locale.setDefault(locale1);
				Configuration config1 = new Configuration();
				config1.locale = locale1;
				getBaseContext().getResources().updateConfiguration(config1, getBaseContext().getResources().getDisplayMetrics());
				break;
			default:
				Locale locale2 = new Locale("en");
				Locale.setDefault(locale2);
				Configuration config2 = new Configuration();
				config2.locale = locale2;
				getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
				break;
		}
    	
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.tlayout_about);
		
		Display getOrient = getWindowManager().getDefaultDisplay();
		
		// Every branch requests portrait, so square, tall and wide displays all end up locked to
		// portrait.
		if(getOrient.getWidth()==getOrient.getHeight())
		{
		      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 
		else 
		{ 
			if(getOrient.getWidth() < getOrient.getHeight())
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    } 
			else 
			{  
				 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		
		// Runs after setContentView because init looks up the text views in the inflated layout.
		this.init();
	}
	public void init()
	{
		mf = new MyFunctions(TActivityAbout.this);
		
		//===================DECLARE THE DATABASE FILE======================//
		dba= new TDBAdapter(TActivityAbout.this);
		dba.open();
		
		//===================RECALL LANGUAGE SETTINGS=========================//
		int language = 0;
        Cursor cl=dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false) 
		{
				language=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
				cl.moveToNext();
		}
		cl.close();
		
		// Same language rule as onResume; applied here before the action bar title is set, so the
		// title resource resolves in the stored language.
		switch(language)
		{
			case 0:
				Locale locale = new Locale("en");
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				break;
			case 1:
				Locale locale1 = new Locale("fr");
				Locale.setDefault(locale1);
				Configuration config1 = new Configuration();
				config1.locale = locale1;
				getBaseContext().getResources().updateConfiguration(config1, getBaseContext().getResources().getDisplayMetrics());
				break;
			default:
				Locale locale2 = new Locale("en");
				Locale.setDefault(locale2);
				Configuration config2 = new Configuration();
				config2.locale = locale2;
				getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
				break;
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));  
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.str_connect_students);
		// setDisplayOptions replaces the whole flag set, so home, up, title and custom view are
		// all shown regardless of the two setter calls above.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		
		tvCall = (TextView)findViewById(R.id.tvCall);	
		tvCall.setOnClickListener(this);
		
		tvCreate = (TextView)findViewById(R.id.tvCreate);	
		tvCreate.setOnClickListener(this);
		
		tvEmail = (TextView)findViewById(R.id.tvEmail);	
		tvEmail.setOnClickListener(this);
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
        boolean result = false;
        switch (item.getItemId()) 
        {
        // The up arrow closes this screen rather than starting a parent activity.
        case android.R.id.home:
            finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.tvCreate:
				// Opens the batches screen and finishes this one, so back from there does not
				// return here.
				Intent intent = new Intent(TActivityAbout.this,TActivityBatches.class);
				startActivity(intent);
				finish();
				break;
			case R.id.tvCall:
				// The displayed text is used as the number; ACTION_DIAL only fills in the dialer
				// and does not place the call.
				String number = tvCall.getText().toString();
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:"+number));
				startActivity(callIntent);
				break;
			case R.id.tvEmail:
				// ACTION_SENDTO with a mailto URI limits the choice to email apps, addressed to
				// the text shown in tvEmail.
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+tvEmail.getText().toString())));
				break;
		}
	}
}
