/*
 * Receives a file shared from another app and hosts a fragment for sending it, after checking the
 * stored account state. onCreate inflates the layout and calls init, which opens the database
 * adapter, applies the stored language, sets up the action bar and calls getData. getData sends
 * the user to the splash screen unless exactly one row comes back, and to login unless that row's
 * status is "1". Otherwise attachFile builds the fragment from the incoming stream Uri, and
 * getData adds it only on a fresh start. isInsideAppData decides whether the resolved path is
 * handed to the fragment.
 */
package com.my.arch.teacher.ui.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.my.arch.R;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.fragments.TFragmentShareFile;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class TActivityShareFile extends AppCompatActivity {
	TDBAdapter dba;
	MyFunctions mf;
	String status = "";

	/**
	 * Set by attachFile and added to the container by getData, so attachFile must run first.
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
		mf = new MyFunctions(TActivityShareFile.this);
		dba = new TDBAdapter(TActivityShareFile.this);
		dba.open();

		// Language support
		Cursor cl= dba.selectByID101(1);
		cl.moveToFirst();
		int lang=0;
		while(cl.isAfterLast()==false){
			// The last row's value wins; an empty cursor leaves 0, which means English.
			lang=Integer.parseInt(cl.getString(cl.getColumnIndex("language")));
			cl.moveToNext();
		}

		// Only 1 selects French; every other value uses English.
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
	    bar.setTitle("Send File");
	    // This replaces all display flags, so only the title and custom view stay enabled and the
	    // home and up flags set just above are cleared.
	    bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM );

	    
	    getData(savedInstanceState);
	}
	
	private void getData(Bundle savedInstanceState) {
		Cursor c= dba.selectByID1(1);
		// Anything other than exactly one row sends the user to the splash screen and closes this
		// one.
		if(c.getCount()==1) {
			c.moveToFirst();
			while(c.isAfterLast()==false){
				status = c.getString(c.getColumnIndex("status"));
				c.moveToNext();
			}
			
			if(status.equals("1")) {
				attachFile();
							
		    	// After recreation the FragmentManager restores the fragment itself, so adding it
		    	// again would put a second copy in the container.
		    	if(savedInstanceState==null) {
					fm = getSupportFragmentManager();
					fragmentTransaction = fm.beginTransaction();
					fragmentTransaction.add(R.id.fragment_places, fr);
					fragmentTransaction.commit();
		    	}
		    
			} else {
				Intent i = new Intent(TActivityShareFile.this, TActivityLogin.class);
				startActivity(i);
				finish();
			}
		} else {
			Intent i = new Intent(TActivityShareFile.this, TActivitySplash.class);
			startActivity(i);
			finish();
		}
	}
	
	private void attachFile() {
		try {
			Intent i = getIntent();
			if(i != null) {
				// This key is the value of Intent.EXTRA_STREAM, the Uri a sharing app attaches.
				Uri uri = i.getParcelableExtra("android.intent.extra.STREAM");
				if(uri != null) {
					String path = "";
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					// A null cursor means the resolver could not query the Uri, so the Uri's own
					// path is used, as with a file Uri.
					if(cursor == null) {
						path = uri.getPath();
				    } else {
				        // On an empty cursor or a missing DATA column, getString throws; the catch
				        // below then builds the fragment without a path.
				        cursor.moveToFirst();
				        int idx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				        path = cursor.getString(idx);
				        cursor.close();
				    }
					
					File f = new File(path);
					Log.v("TEST", "ACTIVITY:"+f.getAbsolutePath()+" ");
					
					// A file under the app's own data directory is not passed on, so the fragment
					// starts with no preselected file.
					if(isInsideAppData(f)) {
						fr = new TFragmentShareFile();
					} else {
						fr = new TFragmentShareFile(path);
					}
				} else {
					fr = new TFragmentShareFile();
				}
			} else {
				fr = new TFragmentShareFile();
			}
		} catch(Exception ex) {
			fr = new TFragmentShareFile();
		}
	}

	private boolean isInsideAppData(File f) throws IOException {
		// Canonical paths resolve ".." and links before comparing. With base "/d/app",
		// "/d/app/files/a" is inside, while "/d/app2/a" is not: it fails the equality test and
		// does not start with "/d/app/", which is why the separator is appended.
		String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
		String p = f.getCanonicalPath();
		return p.equals(base) || p.startsWith(base + File.separator);
	}

}
