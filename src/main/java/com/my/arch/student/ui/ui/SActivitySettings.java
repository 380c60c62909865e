/*
 * A settings screen that hosts a PreferenceFragment built from spreferences and keeps the app
 * locale in step with the language code in settings row 1. The database adapter opens in onCreate
 * before the first language() call and closes in onDestroy. When "list" changes, the fragment
 * reaches the adapter through its activity, writes the new code and applies the locale again.
 */
package com.my.arch.student.ui.ui;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.my.arch.R;
import com.my.arch.student.ui.database.SDBAdapter;

import java.util.Locale;

/**
 * The language (pref "list" and settings row 1, as SActivitySplash writes them) and the
 * "auto_download" pref that MyGcmListenerService reads.
 */
public class SActivitySettings extends AppCompatActivity
{
	SDBAdapter dba;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The adapter must be open before language(), which queries it.
		dba = new SDBAdapter(this);
		dba.open();
		language();

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sicon_title_bar_bg));
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(R.string.str_settings);

		// After recreation the fragment manager restores the fragment, so one is added only on a
		// fresh start.
		if(savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applied again on resume, so a language changed on another screen takes effect when the
		// user returns here.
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
		int lang = 0;
		// Each row overwrites lang, so the last row wins. With no row, lang stays 0 and English is
		// used. A stored "1" gives Locale.FRENCH.
		Cursor cl = dba.selectByID101(1);
		for(cl.moveToFirst(); !cl.isAfterLast(); cl.moveToNext())
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
		Locale locale = lang == 1 ? Locale.FRENCH : Locale.ENGLISH;
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.spreferences);
			findPreference("list").setOnPreferenceChangeListener(this);
		}

		/**
		 * The list stores the chosen name itself; the row gets its code, read by every screen.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			SActivitySettings activity = (SActivitySettings) getActivity();
			// For example, "French" stores "1", and any other name stores "0".
			activity.dba.updateByID101(1, "French".equals(newValue) ? "1" : "0");
			activity.language();
			// Returning true lets the preference save the new value.
			return true;
		}
	}
}
