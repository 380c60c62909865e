/*
 * Tests a student's first run under Robolectric against the test server: the splash screen,
 * registration, the first subscription screen, the home list, subscribing by code and
 * unsubscribing. teacherClass creates a server class through the teacher API. student registers a
 * student on the server and writes the device-side rows and api_key that registration would leave,
 * and localClass writes a subscribed class's teacher and batch rows. Tests seed what they need
 * from these helpers, build the screen, act on it, and check server results, local tables or the
 * next started activity. Background work is awaited with TestServer.waitFor.
 */
package com.my.arch;

import static com.my.arch.TestServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.arch.other.Constants;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.ui.SActivityHome;
import com.my.arch.student.ui.ui.SActivityRegister;
import com.my.arch.student.ui.ui.SActivitySplash;
import com.my.arch.student.ui.ui.SActivitySubscription;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: a student's first run, register, subscriptions, home, subscribe and unsubscribe, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StudentStartTest {

	/**
	 * The application context and local database handle, opened fresh for each test.
	 */
	private Context app;
	private SDBAdapter dba;

	@Before
	public void setUp() throws Exception {
		dalvik.system.CloseGuard.setEnabled(false);
		TestServer.get();
		app = RuntimeEnvironment.getApplication();
		dba = new SDBAdapter(app).open();
	}

	/** A teacher's new class on the server, through the teacher API; its code. */
	private static String teacherClass(String teacher) throws Exception {
		// nanoTime keeps both the email and the class code unique across runs; the code is a "k"
		// followed by base 36 digits.
		String email = "s" + System.nanoTime() + "@start.test", code = "k" + Long.toString(System.nanoTime(), 36);
		post(Constants.TCOMMON_API + "register", "email_id", email, "password", "pw", "firstname", teacher, "display_name", teacher);
		JSONObject t = post(Constants.TCOMMON_API + "login", "username", email, "password", "pw", "platform", "android");
		post(Constants.TCOMMON_API + "create_new_batch", "api_key", t.getString("api_key"), "tid", t.getString("tid"), "username", email,
				"password", "pw", "title", "Maths", "reference", "Maths", "batch_code", code, "timestamp", "2024-01-01 08:00:00");
		return code;
	}

	/** A student registered on the server and on this device, as SActivityRegister leaves it; the server's reply. */
	private JSONObject student() throws Exception {
		// Registration goes through the student API, and the returned sid and api_key seed the
		// local row and the preferences.
		JSONObject s = post(Constants.SCOMMON_API + "register", "firstname", "Ann", "age", "12", "gender", "female", "platform", "android");
		// Seeds the language row with "0".
		dba.insert101("0");
		dba.insert1(s.getString("sid"), "", "", "Ann", "", "", "female", "", "12", "", "", "", "", "", "", "", "", "", "", "android",
				"imei", "token", "android", "35", "1");
		// commit writes the api_key synchronously, before any activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_key", s.getString("api_key")).commit();
		return s;
	}

	/** A subscribed class as the app stores it: its teacher row and its batch row. */
	private void localClass(String code, String teacher, String last_ts, String counter) {
		// The teacher id is "t" followed by the class code, so "old1" gets "told1" and each local
		// class has its own teacher row.
		dba.insert2("t" + code, "", "", "", "", teacher, "", "", teacher, "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "1");
		// The batch row's title is "Class " plus the code; last_ts fills both timestamp columns
		// that home sorts and displays, and counter is the unread count.
		dba.insert3(code, "t" + code, "Class " + code, "", "", "", last_ts, last_ts, counter);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void firstRunSetsTheLanguageAndARegisteredStudentGoesHome() throws Exception {
		// With no student row, the splash stores the default language in both the preference and
		// the database.
		Robolectric.buildActivity(SActivitySplash.class).setup();
		assertEquals("English(Default)", PreferenceManager.getDefaultSharedPreferences(app).getString("list", ""));
		Cursor c = dba.selectByID101(1);
		assertTrue(c.moveToFirst());
		assertEquals("0", c.getString(c.getColumnIndex("language")));

		// Once a student row with status "1" exists, a second splash goes to home; the start is
		// waited for because it happens after background work.
		dba.insert1("7", "", "", "Ann", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "imei", "token", "", "", "1");
		SActivitySplash splash = Robolectric.buildActivity(SActivitySplash.class).setup().get();
		TestServer.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(SActivityHome.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstRunMakesThePhotoFolderAndCancellingAFailedPushRegistrationTakesTheSpinnerOff() {
		File photos = new File(Constants.PROFILE_IMAGES_PATH);
		// The photo folder is removed first, so the isDirectory check proves the splash creates
		// it.
		for (File f : photos.listFiles() == null ? new File[0] : photos.listFiles()) f.delete();
		photos.delete();
		SActivitySplash splash = Robolectric.buildActivity(SActivitySplash.class).setup().get();
		assertTrue(photos.isDirectory());
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// The push-registration broadcast arrives with a push_id; after the resulting alert is
		// cancelled and the looper idled, the splash spinner must be gone.
		LocalBroadcastManager.getInstance(splash).sendBroadcast(new Intent("registrationComplete").putExtra("push_id", "token"));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(spinner.isShowing());
	}

	@Test
	public void registerStoresTheProfileSubscribesTheHouseClassAndOpensSubscriptions() throws Exception {
		// The house-class photo is deleted so the final waitFor shows registration downloads it
		// again.
		File photo = new File(Constants.PROFILE_IMAGES_PATH, "arch.png");
		photo.delete();
		dba.insert101("0");
		// A blank student row with status "0" stands for a device that has not registered yet.
		dba.insert1("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "imei", "token", "", "", "0");
		SActivityRegister register = Robolectric.buildActivity(SActivityRegister.class).setup().get();
		EditText name = register.findViewById(R.id.etName);
		register.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.str_invalid_field), name.getError().toString());

		name.setText("Ann");
		((EditText) register.findViewById(R.id.etAge)).setText("12");
		// rb2 selects the female option, as the stored gender check confirms.
		register.findViewById(R.id.rb2).performClick();
		register.findViewById(R.id.btnSubmit).performClick();
		TestServer.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
		assertEquals(SActivitySubscription.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("api_key", "").isEmpty());
		Cursor s = dba.selectByID1(1);
		assertTrue(s.moveToFirst());
		// The registered row must hold the name, gender and age entered, the push_id from the
		// seeded row, and status "1".
		assertEquals("Ann female 12 token 1", s.getString(s.getColumnIndex("firstname")) + " " + s.getString(s.getColumnIndex("gender")) + " "
				+ s.getString(s.getColumnIndex("age")) + " " + s.getString(s.getColumnIndex("push_id")) + " " + s.getString(s.getColumnIndex("status")));
		// Registration also subscribes the house class arch1 and stores its teacher, displayed as
		// Arch.
		Cursor b = dba.selectByBATCHCODE3("arch1");
		assertTrue(b.moveToFirst());
		Cursor t = dba.selectByTID2(b.getString(b.getColumnIndex("tid")));
		assertTrue(t.moveToFirst());
		assertEquals("Arch", t.getString(t.getColumnIndex("display_name")));
		TestServer.waitFor(photo::exists);
	}

	@Test
	public void firstRunSubscriptionMarksEachCodeAndStoresTheGoodOnes() throws Exception {
		student();
		String code = teacherClass("Mr Kay"), unknown = "no" + System.nanoTime();
		SActivitySubscription sub = Robolectric.buildActivity(SActivitySubscription.class).setup().get();
		EditText et1 = sub.findViewById(R.id.et1);
		Button ok = sub.findViewById(R.id.btn2), failed = sub.findViewById(R.id.btn3);
		// Submitting with an empty first field sets str_invalid_field on it.
		shadowOf(sub).clickMenuItem(R.id.submit);
		assertEquals(app.getString(R.string.str_invalid_field), et1.getError().toString());

		// btn8 reveals a second code row.
		sub.findViewById(R.id.btn8).performClick();
		assertEquals(View.VISIBLE, sub.findViewById(R.id.tr2).getVisibility());
		// The real code is typed in upper case; the green result shows it still matches.
		et1.setText(code.toUpperCase());
		((EditText) sub.findViewById(R.id.et2)).setText(unknown);
		shadowOf(sub).clickMenuItem(R.id.submit);
		// Per-code result buttons appear after the server replies: green "S" for the good code and
		// red "F" for the unknown one.
		TestServer.waitFor(() -> ok.getVisibility() == View.VISIBLE);
		assertEquals("S F", ok.getText() + " " + failed.getText());
		assertEquals(R.drawable.sbutton_green, shadowOf(ok.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.sbutton_red, shadowOf(failed.getBackground()).getCreatedFromResId());
		// Tapping the red button explains the failure, naming the rejected code.
		failed.performClick();
		assertEquals("Invalid class code " + unknown, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Cursor b = dba.selectByBATCHCODE3(code);
		assertTrue(b.moveToFirst());
		Cursor t = dba.selectByTID2(b.getString(b.getColumnIndex("tid")));
		assertTrue(t.moveToFirst());
		assertEquals("Mr Kay", t.getString(t.getColumnIndex("display_name")));

		// A second submit goes home instead of subscribing again.
		shadowOf(sub).clickMenuItem(R.id.submit);
		assertEquals(SActivityHome.class.getName(), shadowOf(sub).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeListsClassesNewestFirstWithTeacherTimeAndUnreadCount() {
		dba.insert101("0");
		// Three classes with different last times; the one with empty time and counter checks the
		// hidden fields.
		localClass("old1", "Mr Old", "2024-01-02 10:00:00", "3");
		localClass("new1", "Ms New", "2024-03-04 21:30:00", "0");
		localClass("none1", "Mx None", "", "");
		SActivityHome home = Robolectric.buildActivity(SActivityHome.class).setup().get();
		ListView list = home.findViewById(R.id.list1);
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		View row = adapter.getView(0, null, list);
		// The newest class comes first, with its time formatted as day, month, year and 12-hour
		// clock, so 21:30 shows as 09:30 PM; its counter "0" hides the unread badge.
		assertEquals("Class new1 Ms New 04 Mar 2024, 09:30 PM", text(row, R.id.tv1) + " " + text(row, R.id.tv2) + " " + text(row, R.id.tv3));
		assertEquals(View.GONE, row.findViewById(R.id.btn_tv4).getVisibility());
		// The first row's view is passed back as the recycled view for the class that has no time.
		row = adapter.getView(2, row, list);
		assertEquals("Class none1 Mx None", text(row, R.id.tv1) + " " + text(row, R.id.tv2));
		assertEquals(View.GONE, row.findViewById(R.id.tv3).getVisibility());

		// the same row recycled for a class with a time and unread messages shows them again
		row = adapter.getView(1, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv3).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_tv4).getVisibility());
		assertEquals("Mr Old 02 Jan 2024, 10:00 AM 3", text(row, R.id.tv2) + " " + text(row, R.id.tv3) + " " + text(row, R.id.btn_tv4));
	}

	@Test
	public void homeHoldsOneSetOfReceiversWhileResumedAndNoneWhilePaused() {
		dba.insert101("0");
		localClass("arch1", "Arch", "2024-01-01 00:00:00", "0");
		ActivityController<SActivityHome> home = Robolectric.buildActivity(SActivityHome.class).setup();
		// Two pause and resume cycles still leave exactly one receiver, so each pause unregisters
		// what the previous resume registered.
		home.pause().resume().pause().resume();
		Intent refresh = new Intent("com.my.arch.home.refresh");
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).size());
		home.pause();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).size());
	}

	@Test
	public void homeSubscribesToAClassByCode() throws Exception {
		student();
		localClass("arch1", "Arch", "2024-01-01 00:00:00", "0");
		String code = teacherClass("Ms Dee"), unknown = "no" + System.nanoTime();
		SActivityHome home = Robolectric.buildActivity(SActivityHome.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.madd);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText et = dialog.findViewById(R.id.etCode);
		// Each bad input is paired with the string resource it must show: an empty code, a code
		// with a space, and ARCH1, which matches the already subscribed arch1 despite its case.
		String[][] bad = {{"", "str_invalid_field"}, {"a b", "str_invalid_field"}, {"ARCH1", "str_subscriber_error1"}};
		for (String[] b : bad) {
			// The error is cleared before each try, so a stale error from an earlier input cannot
			// satisfy the assertion.
			et.setError(null);
			et.setText(b[0]);
			dialog.findViewById(R.id.btn8).performClick();
			assertEquals(b[0], app.getString(app.getResources().getIdentifier(b[1], "string", app.getPackageName())), et.getError().toString());
		}

		// An unknown code keeps the dialog open and reports the server's rejection in a toast.
		et.setText(unknown);
		dialog.findViewById(R.id.btn8).performClick();
		TestServer.waitFor(() -> ("Invalid class code " + unknown).equals(ShadowToast.getTextOfLatestToast()));
		// A valid code closes the dialog, stores the batch row and adds a second class to the home
		// list.
		et.setText(code);
		dialog.findViewById(R.id.btn8).performClick();
		TestServer.waitFor(() -> !dialog.isShowing());
		assertEquals(1, dba.selectByBATCHCODE3(code).getCount());
		assertEquals(2, ((ListView) home.findViewById(R.id.list1)).getAdapter().getCount());
	}

	@Test
	public void longPressUnsubscribesAClassWithItsMessagesButNotTheHouseClass() throws Exception {
		JSONObject s = student();
		String code = teacherClass("Mr Eff");
		// The server-side subscription exists, so the unsubscribe call has something to remove.
		post(Constants.SCOMMON_API + "single_subscribe", "api_key", s.getString("api_key"), "sid", s.getString("sid"), "batch_code", code);
		localClass("arch1", "Arch", "2024-01-01 00:00:00", "0");
		localClass(code, "Mr Eff", "2024-02-01 00:00:00", "0");
		// One row in each of the message, topic, topic item and feedback tables for this class,
		// all of which must be deleted along with it.
		dba.insert4("m1", "t", code, "", "text", "Hi", "", "", "", "1", "", "", "", "", "1", "2", "100");
		dba.insert5("1", "t", code, "Topic", "Body");
		dba.insert6("1", "t", code, "2024-02-02", "10:00", "Read");
		dba.insert7("", "t", code, "text", "Thanks", "", "", "", "1");
		SActivityHome home = Robolectric.buildActivity(SActivityHome.class).setup().get();
		ListView list = home.findViewById(R.id.list1);
		// Idling lets the list lay out its children, which getChildAt needs.
		shadowOf(Looper.getMainLooper()).idle();

		// Child 1 is the older house class; its long-press menu has a single item, so it offers no
		// unsubscribe.
		list.getChildAt(1).performLongClick();
		assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		list.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.str_unsubscribe), shadowOf(menu).getItems()[1].toString());
		// Item 1 of the newer class's menu is unsubscribe, and the confirmation's positive button
		// carries it out.
		shadowOf(menu).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Unsubscribed from class " + code, ShadowToast.getTextOfLatestToast());
		// Every local table must be empty for the class, while the house class stays.
		assertEquals(0, dba.selectByBATCHCODE3(code).getCount() + dba.selectByBATCHCODE4(code).getCount()
				+ dba.selectByBATCHCODE5(code).getCount() + dba.selectByTOPICID6("1").getCount() + dba.selectByBATCHCODE7(code).getCount());
		assertEquals(1, dba.selectByBATCHCODE3("arch1").getCount());
	}
}
