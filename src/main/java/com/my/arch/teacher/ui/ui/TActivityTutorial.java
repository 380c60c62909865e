/*
 * Shows a title-less start page whose single button is the only way forward. The locale comes from
 * settings row 1 in the same way as on the profile screen, and the teacher database stays open for
 * the activity's lifetime.
 */
package com.my.arch.teacher.ui.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.my.arch.R;
import com.my.arch.teacher.ui.database.TDBAdapter;

import java.util.Locale;

/**
 * First run: creates teachers row 1 with tstatus "0" and goes back to TActivitySplash, which then
 * asks about notifications and goes on to login.
 */
public class TActivityTutorial extends AppCompatActivity implements View.OnClickListener
{
	TDBAdapter dba;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must run before any content is set, so it comes ahead of super.onCreate and
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		dba = new TDBAdapter(this);
		dba.open();

		// With no settings row the loop never runs and lang stays 0, which means English.
		int lang = 0;
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		while (cl.isAfterLast() == false)
		{
			lang = Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}
		Locale locale = lang == 1 ? Locale.FRENCH : Locale.ENGLISH;
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.tactivity_tutorial);
		getSupportActionBar().hide();

		findViewById(R.id.btnStart).setOnClickListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dba.close();
	}

	@Override
	public void onClick(View v)
	{
		// The argument count and order must match what insert1 expects; the last two values are
		// "0" and all the others are blank.
		dba.insert1("","","","","","","","","","","","","","","","","","","","","","","","","","",
				"","","","","","","0","0");

		startActivity(new Intent(this, TActivitySplash.class));
		// Finishing removes the tutorial from the back stack, so Back from the splash cannot
		// return here and insert again.
		finish();
	}
}
