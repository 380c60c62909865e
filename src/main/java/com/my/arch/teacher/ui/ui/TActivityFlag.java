package com.my.arch.teacher.ui.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.my.arch.gcm.MyGcmListenerService;

/**
 * Opened by the teacher notification: clears its summary counters and opens the home screen.
 */
public class TActivityFlag extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		new MyGcmListenerService().reset2();

		startActivity(new Intent(this, TActivityHome.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}
}
