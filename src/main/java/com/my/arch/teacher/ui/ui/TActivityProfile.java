/*
 * Builds the teacher profile screen as three swipeable pages, TFrag1, TFrag2 and TFrag3, in one
 * ViewPager. The teacher database is opened first so language() can read settings row 1 and switch
 * the app locale before the layout is inflated. The same locale step runs again on every resume.
 * The database adapter lives from onCreate to onDestroy and is shared with nothing else in this
 * class.
 */
package com.my.arch.teacher.ui.ui;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.my.arch.R;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.fragments.TFrag1;
import com.my.arch.teacher.ui.fragments.TFrag2;
import com.my.arch.teacher.ui.fragments.TFrag3;

import java.util.Locale;

/**
 * "My Profile": tabs for the details, the password and the photo.
 */
public class TActivityProfile extends AppCompatActivity
{
	/**
	 * Opened in onCreate and closed in onDestroy; language() reads through it, so it must be open
	 * before language() runs.
	 */
	TDBAdapter dba;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		dba = new TDBAdapter(this);
		dba.open();
		// The locale is set before setContentView so the layout, the action bar title and the tab
		// titles all resolve their strings in the chosen language.
		language();

		setContentView(R.layout.tactivity_profile);

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(R.string.str_profile);

		// All three tabs stay attached: they look up their views through this activity.
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// A limit of 2 keeps both other pages alive from any position: from page 0, pages 1 and 2
		// are within reach, and from page 2, pages 0 and 1 are.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public int getCount()
			{
				// Must match the three cases in getItem and the three-entry title array; a larger
				// count would index past that array in getPageTitle.
				return 3;
			}

			@Override
			public Fragment getItem(int position)
			{
				// Any position other than 0 or 1 falls through to TFrag3, which sits under the
				// third title.
				if(position == 0)
					return new TFrag1();
				else if(position == 1)
					return new TFrag2();
				return new TFrag3();
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				// Indexed by position: 0 is details, 1 is password, 2 is photo; position must stay
				// below 3.
				return getString(new int[]{R.string.str_profile_details, R.string.str_profile_password, R.string.str_profile_photo}[position]);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reads settings row 1 again each time the screen returns; views already inflated keep the
		// text they had.
		language();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dba.close();
	}

	/**
	 * Applies settings row 1: "1" is French, anything else English.
	 */
	private void language()
	{
		// Stays 0, meaning English, when row 1 is missing, because the loop body never runs.
		int lang = 0;
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false)
		{
			// A non-numeric language value makes parseInt throw here and stops the activity.
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		// For example, "1" gives French, while "0" or "2" both give English.
		Locale locale = lang == 1 ? Locale.FRENCH : Locale.ENGLISH;
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The Up arrow enabled in onCreate just finishes, returning to whatever activity lies
		// beneath rather than starting a parent.
		if(item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
