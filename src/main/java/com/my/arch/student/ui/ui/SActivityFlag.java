package com.my.arch.student.ui.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.my.arch.gcm.MyGcmListenerService;

/**
 * Opened by the student notification: clears its summary counters and opens the home screen, or
 * the splash screen when the extra "SPLASH" is set.
 */
public class SActivityFlag extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		new MyGcmListenerService().reset();

		if(getIntent().getStringExtra("SPLASH") != null)
			startActivity(new Intent(this, SActivitySplash.class));
		else
			startActivity(new Intent(this, SActivityHome.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}
}
