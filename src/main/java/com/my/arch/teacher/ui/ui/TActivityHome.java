/*
 * The teacher dashboard. It opens TDBAdapter in onCreate and closes it in onDestroy, and applies
 * the stored language before inflating the layout. It then builds a three-tab pager and a drawer.
 * showNumbers fills the drawer's subscriber and feedback lines from teachers row 1 and counters
 * row 1, on each resume and whenever the refresh_numbers broadcast writes new totals. Drawer taps
 * start other screens, switch the language and recreate, or log out by blanking the stored login
 * and opening the login screen.
 */
package com.my.arch.teacher.ui.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.arch.R;
import com.my.arch.other.Constants;
import com.my.arch.teacher.ui.adapters.TMenuListAdapter;
import com.my.arch.teacher.ui.adapters.TMenuListRecords;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.fragments.TFragment2;
import com.my.arch.teacher.ui.fragments.TFragment3;
import com.my.arch.teacher.ui.fragments.TFragment4;
import com.my.arch.ui.ActivityBlog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The teacher's main screen: tabs for a text message, a file and a schedule, and a drawer with the
 * subscriber and feedback counts, Rewards and the Constants.ACTION_MENU entries.
 */
public class TActivityHome extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * The receiver, language, showNumbers, the language dialog and logout all use this adapter. It
	 * is usable only between onCreate and onDestroy.
	 */
	TDBAdapter dba;
	DrawerLayout drawer;
	TextView tvSubscribers, tvFeedbacks;

	// Totals sent by the subscribers, feedbacks and share screens; kept in teachers row 1.
	private BroadcastReceiver refreshNumbers = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The totals are written first and then read back by showNumbers, so the drawer always
			// shows what is stored.
			dba.updateByID18(1, intent.getStringExtra("no_of_subscribers"), intent.getStringExtra("no_of_feedbacks"));
			showNumbers();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		dba = new TDBAdapter(this);
		dba.open();
		// Runs before setContentView so the layout's strings are inflated in the chosen locale.
		language();

		setContentView(R.layout.tactivity_home);

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ticon_title_bar_bg));
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(R.string.str_dashboard);

		// All three tabs stay attached: they look up their views through this activity.
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// With three tabs, a limit of 2 keeps tabs 1 and 2 alive even while tab 0 is shown.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public int getCount()
			{
				return 3;
			}

			@Override
			public Fragment getItem(int position)
			{
				// Tab 0 is TFragment4 under str_message, tab 1 TFragment2 under str_file, and tab
				// 2 TFragment3 under str_schedule, matching the title array below.
				if(position == 0)
					return new TFragment4();
				else if(position == 1)
					return new TFragment2();
				return new TFragment3();
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				// The array has three entries, and getCount keeps positions within 0-2.
				return getString(new int[]{R.string.str_message, R.string.str_file, R.string.str_schedule}[position]);
			}
		});

		drawer = (DrawerLayout) findViewById(R.id.drawer);
		tvSubscribers = (TextView) findViewById(R.id.tvSubscribers);
		tvSubscribers.setOnClickListener(this);
		tvFeedbacks = (TextView) findViewById(R.id.tvFeedbacks);
		tvFeedbacks.setOnClickListener(this);
		findViewById(R.id.tvRewards).setOnClickListener(this);

		ArrayList<TMenuListRecords> menu = new ArrayList<TMenuListRecords>();
		// One row per ACTION_MENU title, in order. onItemClick's case numbers rely on that order.
		for(String title : Constants.ACTION_MENU)
			menu.add(new TMenuListRecords(title));
		ListView list = (ListView) findViewById(R.id.listMenu);
		list.setAdapter(new TMenuListAdapter(this, this, menu));
		list.setOnItemClickListener(this);

		// Registered here and removed in onDestroy, so totals still arrive while the screen is in
		// the background.
		registerReceiver(refreshNumbers, new IntentFilter("com.my.archteacher.refresh_numbers"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		language();
		showNumbers();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The receiver is removed before the adapter closes, so it cannot reach a closed database.
		unregisterReceiver(refreshNumbers);
		dba.close();
	}

	/**
	 * Applies settings row 1: "1" is French, anything else English.
	 */
	private void language()
	{
		int lang = 0;
		Cursor cl = dba.selectByID101(1);
		// The same rule as elsewhere: the last row's code wins, and with no row English is used.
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
	}

	/**
	 * The totals from teachers row 1, with the unseen ones that pushes count in counters row 1.
	 */
	private void showNumbers()
	{
		// With no counters row the unseen counts stay "0", so no "+n" suffix is shown.
		String subscribers = "", feedbacks = "", new_subscribers = "0", new_feedbacks = "0";
		Cursor c = dba.selectByID1(1);
		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
		{
			subscribers = c.getString(c.getColumnIndex("no_of_subscribers"));
			feedbacks = c.getString(c.getColumnIndex("no_of_feedbacks"));
		}
		Cursor c9 = dba.selectByID9(1);
		for(c9.moveToFirst(); !c9.isAfterLast(); c9.moveToNext())
		{
			new_subscribers = c9.getString(c9.getColumnIndex("subscribers"));
			new_feedbacks = c9.getString(c9.getColumnIndex("feedbacks"));
		}
		// For example, a total of "12" with new "3" shows the label, then " (12) +3". With new "0"
		// it shows only " (12)".
		tvSubscribers.setText(getString(R.string.str_subscribers) + " (" + subscribers + ")" + (new_subscribers.equals("0") ? "" : " +" + new_subscribers));
		tvFeedbacks.setText(getString(R.string.str_feedbacks) + " (" + feedbacks + ")" + (new_feedbacks.equals("0") ? "" : " +" + new_feedbacks));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			// The home button toggles the drawer instead of going up.
			if(drawer.isDrawerOpen(GravityCompat.START))
				drawer.closeDrawer(GravityCompat.START);
			else
				drawer.openDrawer(GravityCompat.START);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		// The drawer is closed first, so it is shut when the user comes back.
		drawer.closeDrawer(GravityCompat.START);
		switch(v.getId())
		{
			case R.id.tvSubscribers:
				startActivity(new Intent(this, TActivitySubscribers.class));
				break;
			case R.id.tvFeedbacks:
				startActivity(new Intent(this, TActivityFeedbacks.class));
				break;
			case R.id.tvRewards:
				startActivity(new Intent(this, TActivityRewards.class));
				break;
		}
	}

	/**
	 * Positions follow Constants.ACTION_MENU.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		drawer.closeDrawer(GravityCompat.START);
		// Positions past 6 match no case and do nothing.
		switch(position)
		{
			case 0:
				startActivity(new Intent(this, TActivitySentMessages.class));
				break;
			case 1:
				startActivity(new Intent(this, TActivityBatches.class));
				break;
			case 2:
				startActivity(new Intent(this, TActivityProfile.class));
				break;
			case 3:
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				// ActivityBlog gets its title and url through these prefs. apply updates the
				// in-memory values at once, so the started screen sees them.
				sp.edit().putString("blog_title", "Tips for Teachers").putString("blog_url", Constants.TEACHERS_BLOG).apply();
				startActivity(new Intent(this, ActivityBlog.class));
				break;
			case 4:
				showLanguages();
				break;
			case 5:
				startActivity(new Intent(this, TActivityAbout.class));
				break;
			case 6:
				logout();
				break;
		}
	}

	/**
	 * Stores the chosen language as TActivitySplash.move_ahead does: pref "list" and settings row 1.
	 */
	private void showLanguages()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.languages, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only the entry whose text is "French" selects French. Any other entry selects
				// English.
				boolean french = getResources().getStringArray(R.array.languages)[which].equals("French");
				PreferenceManager.getDefaultSharedPreferences(TActivityHome.this).edit().putString("list", french ? "French" : "English(Default)").apply();
				dba.updateByID101(1, french ? "1" : "0");
				// recreate runs onCreate again, where language() applies the new code before the
				// layout is inflated.
				recreate();
			}
		});
		builder.show();
	}

	/**
	 * Writes teachers row 1 back as TActivitySplash.startLogin leaves it: only unique_id and push_id
	 * kept, tstatus "1", status "0".
	 */
	private void logout()
	{
		String unique_id = "", push_id = "";
		Cursor c = dba.selectByID1(1);
		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
		{
			unique_id = c.getString(c.getColumnIndex("unique_id"));
			push_id = c.getString(c.getColumnIndex("push_id"));
		}
		// The arguments follow updateByID11's column order. The empty strings blank every other
		// column.
		dba.updateByID11(1,"","","","","","","","","","","","","","","","","","","","","","","","","","",
				unique_id,push_id,"","","","","1","0");

		// The login screen is started before this activity finishes, so the task is not left
		// empty.
		startActivity(new Intent(this, TActivityLogin.class));
		finish();
	}
}
