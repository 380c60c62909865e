/*
 * Covers the teacher's class, subscriber and feedback screens against TestServer. setUp registers
 * and logs in a teacher on the server, mirrors that account into the local database and stores its
 * api_key in preferences, which the screens send with their requests. Tests create classes,
 * students, subscriptions and feedback directly through post, then build a screen and work it
 * through row and its dialogs. They poll with TestServer.waitFor or loaded until the server's
 * reply shows. The subscriber and feedback screens load in pages whose counts appear in the action
 * bar title, e.g. "Subscribers (50/52)", which is what loaded waits on.
 */
package com.my.arch;

import static com.my.arch.TestServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.my.arch.other.Constants;
import com.my.arch.teacher.ui.adapters.TBatchesRecords;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.services.TServiceSendEmail;
import com.my.arch.teacher.ui.ui.TActivityBatches;
import com.my.arch.teacher.ui.ui.TActivityFeedbacks;
import com.my.arch.teacher.ui.ui.TActivitySubscribers;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** Issue 10: a teacher's classes, subscribers and feedbacks, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TeacherClassesTest {

	/**
	 * The shared server; tests also read its outbox of sent mail.
	 */
	private ReplacementServer server;
	private TDBAdapter dba;
	/**
	 * The login reply, which supplies tid, api_key and teacher_code to the rest of each test.
	 */
	private JSONObject teacher;
	/**
	 * Unique per test through nanoTime, so each test gets a new teacher with no classes, as the
	 * empty start of the class test needs.
	 */
	private String email;

	@Before
	public void setUp() throws Exception {
		// Turns off CloseGuard reporting, since the tests leave the cursors they query open.
		dalvik.system.CloseGuard.setEnabled(false);
		// A spinner reports its selection on layout, as on a device, and not also at once on setSelection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		server = TestServer.get();
		email = "t" + System.nanoTime() + "@classes.test";
		post(Constants.TCOMMON_API + "register", "email_id", email, "password", "pw", "firstname", "Tess", "display_name", "Ms Tess", "timezone", "GMT+01:00");
		teacher = post(Constants.TCOMMON_API + "login", "username", email, "password", "pw", "platform", "android");
		dba = new TDBAdapter(RuntimeEnvironment.getApplication()).open();
		// Seeds tables the screens read; the subscriber and feedback tests later find table 9 row
		// 1's counters set to "0".
		dba.insert101("0");
		dba.insert9("3", "2");
		// Gives the local teachers row the same tid, teacher_code, timezone and email as the
		// server account.
		dba.insert1(teacher.getString("tid"), email, "pw", "", "", "GMT+01:00", "Tess", "", "", "Ms Tess", "", "", "", "", "",
				teacher.getString("teacher_code"), "", email, "", "", "", "", "", "", "", "", "", "", "android", "", "0", "0", "1", "1");
		// Uses commit rather than apply, so the key is written before any screen reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_key", teacher.getString("api_key")).commit();
	}

	@After
	public void tearDown() {
		// Clears the property so it does not carry over into later test classes in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** A class of this teacher on the server, and in the local table as login would store it. */
	private String addClass(String suffix, String title) throws Exception {
		// A class code is teacher_code plus a suffix, the same pattern the add dialog proposes,
		// e.g. suffix "1" for the first class.
		String code = teacher.getString("teacher_code") + suffix;
		post(Constants.TCOMMON_API + "create_new_batch", "api_key", teacher.getString("api_key"), "tid", teacher.getString("tid"),
				"username", email, "password", "pw", "title", title, "reference", title, "batch_code", code, "timestamp", "2024-05-01 10:00:00");
		// The local row uses the same code and title as the server class.
		dba.insert3("0", teacher.getString("tid"), code, "", title, title, "0", "", "", "0", "1");
		return code;
	}

	/** A student registered through the student API and subscribed to the class; returns its sid and api_key. */
	private static String[] student(String name, String code) throws Exception {
		// Creates students through the student API; the reply supplies sid and api_key.
		JSONObject s = post(Constants.SCOMMON_API + "register", "firstname", name, "age", "12", "gender", "female", "city", "", "platform", "android");
		String[] id = {s.getString("sid"), s.getString("api_key")};
		// id[0] is the sid and id[1] the api_key, the order callers unpack.
		post(Constants.SCOMMON_API + "single_subscribe", "api_key", id[1], "sid", id[0], "batch_code", code);
		return id;
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.list1);
	}

	/** The list's row for an item, scrolled to and laid out as the screen shows it. */
	private static View row(Activity a, int position) {
		ListView l = list(a);
		// setSelection scrolls the row into view, and idling 100 ms lets layout run so its view
		// exists.
		l.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Only visible rows have child views, so the position is made relative to the first
		// visible one: position 49 with 45 first visible gives child 4.
		return l.getChildAt(position - l.getFirstVisiblePosition());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Lays the screen out, then waits for a subscribers or feedbacks list to show this title. */
	private static void loaded(AppCompatActivity a, String title) throws InterruptedException {
		// This layout pass is also when a spinner reports its selection, given the property set in
		// setUp.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The title alone is not enough, since mtv1 still reads "Loading..." while a page is
		// fetched.
		TestServer.waitFor(() -> a.getSupportActionBar().getTitle().toString().equals(title) && !text(a, R.id.mtv1).equals("Loading..."));
	}

	@Test
	public void classesAreAddedEditedInvitedToAndDeleted() throws Exception {
		String tc = teacher.getString("teacher_code");
		TActivityBatches a = Robolectric.buildActivity(TActivityBatches.class).setup().get();
		// A new teacher has no classes, so the screen shows "No Classes Found." and opens the add
		// dialog on its own.
		TestServer.waitFor(() -> text(a, R.id.mtv1).equals("No Classes Found."));
		Dialog add = ShadowDialog.getLatestDialog();
		assertTrue("the add dialog opens by itself", add.isShowing());
		add.findViewById(R.id.btnCancel).performClick();

		a.onOptionsItemSelected(new RoboMenuItem(R.id.madd));
		Dialog d = ShadowDialog.getLatestDialog();
		// The add dialog proposes teacher_code plus "1" as the first class code.
		assertEquals(tc + "1", ((TextView) d.findViewById(R.id.dtv1)).getText().toString());
		// Saving with an empty title sets an error on etTitle and keeps the dialog open.
		d.findViewById(R.id.btnSave).performClick();
		assertNotNull("an empty title is refused", ((EditText) d.findViewById(R.id.etTitle)).getError());
		((EditText) d.findViewById(R.id.etTitle)).setText("Maths");
		d.findViewById(R.id.btnSave).performClick();
		// The adapter counts a footer row, so one class gives a count of 2.
		TestServer.waitFor(() -> list(a).getAdapter().getCount() == 2); // the row and the footer
		assertFalse(d.isShowing());
		assertEquals("Class created", ShadowToast.getTextOfLatestToast());
		Cursor c = dba.selectAll3();
		assertTrue(c.moveToFirst());
		assertEquals(tc + "1", c.getString(c.getColumnIndex("batch_code")));

		// Creating a class starts TServiceSendEmail; the test runs it, idles every looper, then
		// waits for a mail whose body carries the class code.
		Intent mail = shadowOf(a).getNextStartedService();
		assertEquals(TServiceSendEmail.class.getName(), mail.getComponent().getClassName());
		Robolectric.buildService(TServiceSendEmail.class, mail).create().startCommand(0, 1);
		for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
		TestServer.waitFor(() -> server.outbox.stream().anyMatch(m -> m.get("to").equals(email) && m.get("body").contains(tc + "1")));

		// After creation a congratulations dialog shows the code, and its dbtn1 starts an invite.
		Dialog congrats = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) congrats.findViewById(R.id.dtv2)).getText().toString().contains(tc + "1"));
		congrats.findViewById(R.id.dbtn1).performClick();
		Intent invite = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
		// The invite is a chooser wrapping an intent whose EXTRA_TEXT contains the class code.
		assertTrue(invite.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(tc + "1"));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.madd));
		// With one class, the next proposed code ends in "2".
		assertEquals("the next code", tc + "2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dtv1)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();

		row(a, 0).findViewById(R.id.bedit).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.etTitle)).setText("Physics");
		edit.findViewById(R.id.btnSave).performClick();
		// The edit goes to the server and the list reloads, so the test waits until the first
		// record has the new title.
		TestServer.waitFor(() -> list(a).getAdapter().getCount() == 2 && ((TBatchesRecords) list(a).getAdapter().getItem(0)).title.equals("Physics"));
		assertEquals("Physics", ((TextView) row(a, 0).findViewById(R.id.tv1)).getText().toString());
		assertFalse("the edit dialog closes after saving", edit.isShowing());

		row(a, 0).findViewById(R.id.binvite).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

		// Deletion asks for confirmation; once the last class is gone the empty message returns,
		// the local table is empty and a dialog shows again, as on first open.
		row(a, 0).findViewById(R.id.bdelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> text(a, R.id.mtv1).equals("No Classes Found."));
		assertEquals("the deleted last class is gone locally", 0, dba.selectAll3().getCount());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void eachClassMailIsSentToItsOwnAddressBeforeTheServiceTakesTheNext() throws Exception {
		// Calling onHandleIntent directly twice checks that each mail keeps its own to and
		// classcode values; each address is the code prefixed to the teacher's email, e.g. "M1"
		// plus email.
		TServiceSendEmail service = Robolectric.buildService(TServiceSendEmail.class).create().get();
		for (String code : new String[]{"M1", "M2"})
			service.onHandleIntent(new Intent().putExtra("api_key", teacher.getString("api_key")).putExtra("tid", teacher.getString("tid")).putExtra("template", "createclass")
					.putExtra("to", code + email).putExtra("name", "Ms Tess").putExtra("classcode", code).putExtra("classname", "Maths"));
		for (String code : new String[]{"M1", "M2"})
			assertTrue(code, server.outbox.stream().anyMatch(m -> m.get("to").equals(code + email) && m.get("body").contains(code)));
	}

	@Test
	public void subscribersAreListedByClassPagedStoredAndRemoved() throws Exception {
		// Gives Maths 50 students, a full first page, and Art two more, Ann and Bob, 52 in all.
		String big = addClass("1", "Maths"), small = addClass("2", "Art");
		for (int i = 0; i < 50; i++) student("Pupil" + i, big);
		String[] ann = student("Ann", small), bob = student("Bob", small);
		TActivitySubscribers a = Robolectric.buildActivity(TActivitySubscribers.class).setup().get();
		loaded(a, "Subscribers (50/52)");
		// Loading the list sets table 9 row 1's subscribers column to "0" and stores the listed
		// students locally, Ann among them.
		Cursor c = dba.selectByID9(1);
		assertTrue(c.moveToFirst());
		assertEquals("0", c.getString(c.getColumnIndex("subscribers")));
		assertEquals(1, dba.selectBySID2(ann[0]).getCount());

		// Scrolling to the last row of the first page makes the screen load the remaining two.
		row(a, 49);
		loaded(a, "Subscribers (52/52)");

		((Spinner) a.findViewById(R.id.spin1)).setSelection(2);
		// Spinner position 2 picks Art, the second class added, leaving its 2 subscribers with Bob
		// first.
		loaded(a, "Subscribers (2/2)");
		assertEquals("Bob", ((TextView) row(a, 0).findViewById(R.id.tv1)).getText().toString());

		// Bob is unsubscribed on the server between the long press and the confirmation, so his
		// removal is refused with a toast.
		row(a, 0).performLongClick();
		post(Constants.SCOMMON_API + "single_unsubscribe", "api_key", bob[1], "sid", bob[0], "batch_code", small);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> "Not a subscriber of this class".equals(ShadowToast.getTextOfLatestToast()));

		// Ann, at row 1, is then removed, and the reloaded list is empty because Bob already left;
		// its count of 1 is only the footer.
		row(a, 1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> "Subscriber removed".equals(ShadowToast.getTextOfLatestToast()));
		TestServer.waitFor(() -> text(a, R.id.mtv1).equals("No Subscribers Found."));
		assertEquals("the removed subscriber is no longer listed", 1, list(a).getAdapter().getCount());
	}

	@Test
	public void feedbacksAreListedByClassWithNamesAndPaged() throws Exception {
		String big = addClass("1", "Maths"), small = addClass("2", "Art");
		// Ann posts 50 feedbacks in Maths and Bob one in Art with a later created_at.
		String[] ann = student("Ann", big), bob = student("Bob", small);
		for (int i = 0; i < 50; i++)
			post(Constants.SCOMMON_API + "send_feedback", "api_key", ann[1], "sid", ann[0], "tid", teacher.getString("tid"), "batch_code", big,
					"type", "text", "body", "Question " + i, "filename", "", "created_at", "2024-05-01 10:00:00");
		post(Constants.SCOMMON_API + "send_feedback", "api_key", bob[1], "sid", bob[0], "tid", teacher.getString("tid"), "batch_code", small,
				"type", "text", "body", "See www.example.com", "filename", "", "created_at", "2024-05-02 11:30:00");

		TActivityFeedbacks a = Robolectric.buildActivity(TActivityFeedbacks.class).setup().get();
		// Feedbacks are listed newest first, so Bob's is row 0 of a first page of 50 out of 51.
		loaded(a, "Feedbacks (50/51)");
		Cursor c = dba.selectByID9(1);
		assertTrue(c.moveToFirst());
		// Loading also resets the feedbacks counter to "0" and stores Bob locally.
		assertEquals("0", c.getString(c.getColumnIndex("feedbacks")));
		View first = row(a, 0);
		assertEquals("Bob", ((TextView) first.findViewById(R.id.tv1)).getText().toString());
		assertEquals("See www.example.com", ((TextView) first.findViewById(R.id.tv2)).getText().toString());
		assertEquals(1, dba.selectBySID2(bob[0]).getCount());

		row(a, 49);
		// After paging, the first-posted "Question 0" ends at row 50, the last one.
		loaded(a, "Feedbacks (51/51)");
		assertEquals("Question 0", ((TextView) row(a, 50).findViewById(R.id.tv2)).getText().toString());

		((Spinner) a.findViewById(R.id.spin1)).setSelection(1);
		// Spinner position 1 picks Maths, so only Ann's 50 feedbacks remain.
		loaded(a, "Feedbacks (50/50)");
		assertEquals("Ann", ((TextView) row(a, 0).findViewById(R.id.tv1)).getText().toString());
	}

	@Test
	public void aServerErrorOnAFirstPageShowsTheRetryButton() throws Exception {
		// A wrong key makes each screen's first page fail, so each shows the retry button mbtn1
		// and the server's error as a toast.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_key", "wrong").commit();
		for (Class<? extends AppCompatActivity> screen : List.of(TActivityBatches.class, TActivitySubscribers.class, TActivityFeedbacks.class)) {
			AppCompatActivity a = Robolectric.buildActivity(screen).setup().get();
			TestServer.waitFor(() -> a.findViewById(R.id.mbtn1).getVisibility() == View.VISIBLE);
			assertEquals("Invalid api key", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aClassPickedWhileAllIsLoadingListsOnlyItsOwnRows() throws Exception {
		String maths = addClass("1", "Maths"), art = addClass("2", "Art");
		String[] ann = student("Ann", maths), bob = student("Bob", art);
		for (String[] s : new String[][]{{ann[0], ann[1], maths}, {bob[0], bob[1], art}})
			post(Constants.SCOMMON_API + "send_feedback", "api_key", s[1], "sid", s[0], "tid", teacher.getString("tid"), "batch_code", s[2],
					"type", "text", "body", "Hi", "filename", "", "created_at", "2024-05-01 10:00:00");
		AppCompatActivity subscribers = Robolectric.buildActivity(TActivitySubscribers.class).setup().get();
		((Spinner) subscribers.findViewById(R.id.spin1)).setSelection(2);
		// Art is picked right after setup, while the all-classes load may still be running; the
		// list must still end up holding only Art's rows.
		loaded(subscribers, "Subscribers (1/1)");
		AppCompatActivity feedbacks = Robolectric.buildActivity(TActivityFeedbacks.class).setup().get();
		((Spinner) feedbacks.findViewById(R.id.spin1)).setSelection(2);
		loaded(feedbacks, "Feedbacks (1/1)");
		for (AppCompatActivity a : new AppCompatActivity[]{subscribers, feedbacks}) {
			assertEquals("Bob's row and the footer", 2, list(a).getAdapter().getCount());
			assertEquals("Bob", ((TextView) row(a, 0).findViewById(R.id.tv1)).getText().toString());
		}
	}

	@Test
	public void closedSubscribersAndFeedbacksLeaveNoReceiversBehind() {
		// Each screen is built and destroyed at once; none of the three actions may then have a
		// receiver left on the application.
		Robolectric.buildActivity(TActivitySubscribers.class).setup().destroy();
		Robolectric.buildActivity(TActivityFeedbacks.class).setup().destroy();
		for (String action : new String[]{"com.my.arch.retry", "com.my.arch.gotop", "com.my.archteacher.subscribers.refresh"})
			assertFalse(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
	}
}
