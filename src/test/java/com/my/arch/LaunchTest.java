/*
 * Each test builds an activity with Robolectric, lets show() run pending main-thread work, and
 * then chains to the next screen by building it from the intent the previous one started. show()
 * prints the visible texts of the screen and of any open dialog, and hands back the next started
 * activity. runRegistration finds the queued RegistrationIntentService start, runs it, and idles
 * every looper so its broadcast arrives. The third test seeds the teacher database before
 * launching the home screen, then checks its tabs, the count labels, a refresh broadcast and
 * logout.
 */
package com.my.arch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.my.arch.gcm.RegistrationIntentService;
import com.my.arch.student.ui.ui.SActivityRegister;
import com.my.arch.student.ui.ui.SActivitySplash;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.fragments.TFragment2;
import com.my.arch.teacher.ui.fragments.TFragment3;
import com.my.arch.teacher.ui.fragments.TFragment4;
import com.my.arch.teacher.ui.ui.TActivityHome;
import com.my.arch.teacher.ui.ui.TActivityLogin;
import com.my.arch.teacher.ui.ui.TActivitySplash;
import com.my.arch.teacher.ui.ui.TActivityTutorial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: `mvn -B test -Dtest=LaunchTest` launches both launcher activities as the host would
 * and prints what each first screen shows, then follows each new install to its next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** The first commit leaves its cursors open; no stack trace for each. */
	@Before
	public void quietCursors() {
		// The switch is global, so it also covers every adapter and cursor that the activities
		// open later in the test.
		dalvik.system.CloseGuard.setEnabled(false);
	}

	/** The visible texts of a view tree. */
	private static String texts(View v) {
		// Views that are INVISIBLE or GONE add nothing, and neither do any of their children.
		if (v.getVisibility() != View.VISIBLE) return "";
		// A TextView, which includes buttons and edit fields, returns only its own text without
		// recursing; a view showing X contributes " [X]".
		if (v instanceof TextView) return ((TextView) v).getText().length() == 0 ? "" : " [" + ((TextView) v).getText() + "]";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** Prints the screen and a dialog over it, and returns the activity it opens next, if any. */
	private static Intent show(String role, Activity a) {
		// Posted main-thread work runs first, so the printed screen and dialog reflect it.
		shadowOf(Looper.getMainLooper()).idle();
		String s = role + ": " + a.getClass().getSimpleName() + texts(a.getWindow().getDecorView());
		Dialog d = ShadowDialog.getLatestDialog();
		// Robolectric remembers the latest dialog from any activity, so a dialog is printed only
		// while it is still showing.
		if (d != null && d.isShowing()) s += "  dialog:" + texts(d.getWindow().getDecorView());
		Intent next = shadowOf(a).getNextStartedActivity();
		// Prints the role, the activity's simple name and the bracketed texts, then "dialog:" and
		// its texts, then "->" with the short class name of the next activity.
		System.out.println(s + (next == null ? "" : "  -> " + next.getComponent().getShortClassName()));
		return next;
	}

	/** Runs the started RegistrationIntentService as the host would, and delivers its broadcast. */
	private static void runRegistration(Activity a) {
		Intent service = shadowOf(a).getNextStartedService();
		// Discards any other started services until the registration one turns up or the queue is
		// empty.
		while (service != null && !service.getComponent().getClassName().equals(RegistrationIntentService.class.getName()))
			service = shadowOf(a).getNextStartedService();
		assertTrue("RegistrationIntentService started", service != null);
		// Flags 0 and start id 1 deliver a single start command carrying the captured intent.
		Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
		// Background loopers are idled first, then the main one, so a broadcast posted from a
		// worker thread still reaches receivers on the main thread.
		for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void teacherNewInstallGoesThroughTutorialAndNotificationsToLogin() {
		TActivitySplash splash = Robolectric.buildActivity(TActivitySplash.class).setup().get();
		Intent next = show("Arch Teacher", splash);
		// On an empty database the first splash is expected to start the tutorial.
		assertEquals(TActivityTutorial.class.getName(), next.getComponent().getClassName());

		TActivityTutorial tutorial = Robolectric.buildActivity(TActivityTutorial.class, next).setup().get();
		show("Arch Teacher", tutorial);
		// The click inserts teacher row 1 and starts the splash, which the next line reads from
		// the queue.
		tutorial.findViewById(R.id.btnStart).performClick();
		next = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(TActivitySplash.class.getName(), next.getComponent().getClassName());

		splash = Robolectric.buildActivity(TActivitySplash.class, next).setup().get();
		show("Arch Teacher", splash);
		// The second splash is expected to show a dialog; its positive button accepts
		// notifications.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runRegistration(splash);

		next = show("Arch Teacher", splash);
		assertEquals(TActivityLogin.class.getName(), next.getComponent().getClassName());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("sentTokenToServer", false));
		Cursor c = new TDBAdapter(splash).open().selectByID1(1);
		assertTrue(c.moveToFirst());
		// The tutorial wrote tstatus "0", so "1" here shows that registration updated the same
		// row.
		assertEquals("1", c.getString(c.getColumnIndex("tstatus")));
		assertTrue(c.getString(c.getColumnIndex("push_id")).length() > 0);
	}

	@Test
	public void studentNewInstallRegistersForPushAndOpensRegister() {
		SActivitySplash splash = Robolectric.buildActivity(SActivitySplash.class).setup().get();
		show("Arch", splash);
		// Unlike the teacher splash, no dialog is clicked before registration runs.
		runRegistration(splash);

		Intent next = show("Arch", splash);
		assertEquals(SActivityRegister.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void teacherHomeHoldsTheTabsKeepsTheCountsAndLogsOut() {
		TDBAdapter dba = new TDBAdapter(RuntimeEnvironment.getApplication()).open();
		// Language "0" keeps the labels in English. The "12" in row 1 and the "2" given to insert9
		// together produce the "Subscribers (12) +2" label checked below.
		dba.insert101("0");
		dba.insert1("7","a@b.co","","","","","Ann","","Lee","Ms Lee","","","","","","","","a@b.co","","","","","","","","",
				"imei","token","","","12","3","1","1");
		dba.insert9("2","0");
		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		show("Arch Teacher", home);
		assertEquals(3, home.getSupportFragmentManager().getFragments().size());
		assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof TFragment4);
		assertTrue(home.getSupportFragmentManager().getFragments().get(1) instanceof TFragment2);
		assertTrue(home.getSupportFragmentManager().getFragments().get(2) instanceof TFragment3);
		assertEquals("Subscribers (12) +2", ((TextView) home.findViewById(R.id.tvSubscribers)).getText().toString());

		// Count extras travel as strings. The handler updates both the labels and row 1, which the
		// following lines check.
		home.sendBroadcast(new Intent("com.my.archteacher.refresh_numbers").putExtra("no_of_subscribers", "13").putExtra("no_of_feedbacks", "4"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Feedbacks (4)", ((TextView) home.findViewById(R.id.tvFeedbacks)).getText().toString());
		Cursor c = dba.selectByID1(1);
		assertTrue(c.moveToFirst());
		assertEquals("13", c.getString(c.getColumnIndex("no_of_subscribers")));

		ListView menu = home.findViewById(R.id.listMenu);
		// Position 6 of the menu list is the entry that logs out, which sets status to "0" but
		// keeps push_id.
		menu.performItemClick(null, 6, 6);
		assertEquals(TActivityLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		c = dba.selectByID1(1);
		assertTrue(c.moveToFirst());
		assertEquals("0", c.getString(c.getColumnIndex("status")));
		assertEquals("token", c.getString(c.getColumnIndex("push_id")));
	}
}
