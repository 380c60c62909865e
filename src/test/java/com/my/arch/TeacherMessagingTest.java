/*
 * Robolectric tests cover the teacher's messaging flows end to end: texts, quick texts, files,
 * schedules, shared files and one-to-one replies, each checked in the local TDBAdapter tables and
 * in what a student's message_synchronize returns. Fixtures are built in a fixed order: setUp
 * opens the adapter, teacher() registers and logs in at the server, creates each class there and
 * locally, and stores the api_key, then student() registers and subscribes a student to one class.
 * UI steps go through shadow dialogs, menu clicks and captured intents. Outcomes that depend on
 * the server are awaited with TestServer.waitFor.
 */
package com.my.arch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.ui.TActivityFeedbacks;
import com.my.arch.teacher.ui.ui.TActivityHome;
import com.my.arch.teacher.ui.ui.TActivityLogin;
import com.my.arch.teacher.ui.ui.TActivityProfile;
import com.my.arch.teacher.ui.ui.TActivitySendMessage;
import com.my.arch.teacher.ui.ui.TActivitySentMessages;
import com.my.arch.teacher.ui.ui.TActivityShareFile;
import com.my.arch.teacher.ui.ui.TActivityShareFile2;
import com.my.arch.teacher.ui.ui.TActivitySubscribers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/** Issue 9: the teacher sends texts, quick texts, files, schedules and shared files to classes or one student. */
@RunWith(RobolectricTestRunner.class)
public class TeacherMessagingTest {

	/**
	 * The Java literal holds an apostrophe and a single backslash; tests assert it comes back
	 * unchanged from the local table and from the server.
	 */
	static final String TYPED = "it's a \\ test";
	TDBAdapter dba;
	/**
	 * JUnit builds a new instance for each test, so run differs per test; nanoTime modulo
	 * 100000000 in base 36 is at most six characters and suffixes the emails and class codes so
	 * tests don't collide at the server.
	 */
	String tid, key, email, run = Long.toString(System.nanoTime() % 100000000, 36);

	@Before
	public void setUp() throws Exception {
		// Turns off CloseGuard so the cursors the tests leave open are not reported as leaks.
		dalvik.system.CloseGuard.setEnabled(false);
		TestServer.get();
		dba = new TDBAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/** A form POST to the server as the app sends it. */
	static JSONObject post(String role, String ep, String... kv) throws Exception {
		// Builds the URL from the arch.server system property and the role, so one helper reaches
		// both the teacher and the student APIs.
		return TestServer.post(System.getProperty("arch.server") + "/mobile/android/" + role + "/v1/index.php/" + ep, kv);
	}

	/** A teacher registered at the server, in the app with the status given (1 logged in) and the classes code:subscribers. */
	void teacher(String status, String... classes) throws Exception {
		email = "i9" + run + "@t.example";
		// The server and the local row both hold the hash of the password, not the plain text.
		String pw = new MyFunctions(RuntimeEnvironment.getApplication()).getMD5("secret");
		post("teacher", "register", "email_id", email, "password", pw, "firstname", "Ann", "display_name", "Ms Lee");
		// The login response supplies tid and api_key, which every later teacher request and the
		// local rows need.
		JSONObject t = post("teacher", "login", "username", email, "password", pw);
		tid = t.getString("tid");
		key = t.getString("api_key");
		dba.insert101("0");
		// The last argument is the login status: "1" makes the app treat the teacher as logged in,
		// while "0" sends a shared file through the login screen first.
		dba.insert1(tid, email, pw, "", "", "UTC", "Ann", "", "Lee", "Ms Lee", "", "", "", "", "", "", "", email, "", "", "", "", "", "", "", "",
				"imei", "token", "android", "35", "0", "0", "1", status);
		dba.insert9("0", "0");
		for (String c : classes) {
			// Each entry is code:subscribers; for "a1:1" the code is a1 and "1" goes into the
			// local class row, while the server only gets the code.
			String code = c.split(":")[0];
			// The class is created at the server with title "T" plus its code, the name the send
			// alerts later mention.
			post("teacher", "create_new_batch", "api_key", key, "tid", tid, "username", email, "password", pw, "title", "T" + code,
					"reference", "", "batch_code", code, "timestamp", "2024-01-01 00:00:00", "timezone", "UTC");
			dba.insert3("0", tid, code, "", "T" + code, "", "0", "", "", c.split(":")[1], "1");
		}
		// Screens read the api_key from the default preferences, so it must be stored before any
		// activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_key", key).commit();
	}

	/** A student registered at the server and subscribed to the class; returns sid and api_key. */
	String[] student(String code) throws Exception {
		// The email uses run, so each test can register only one student.
		JSONObject s = post("student", "register", "firstname", "Sam", "email_id", "s" + run + "@s.example");
		String[] sk = {s.getString("sid"), s.getString("api_key")};
		// Subscription is checked here so a failure shows up at the fixture rather than as a
		// missing message later.
		assertEquals(false, post("student", "single_subscribe", "sid", sk[0], "api_key", sk[1], "batch_code", code).getBoolean("error"));
		return sk;
	}

	/** What the student's message_synchronize of the class returns. */
	static JSONArray synchronize(String[] sk, String code) throws Exception {
		return post("student", "message_synchronize", "sid", sk[0], "api_key", sk[1], "batch_code", code).getJSONArray("messages");
	}

	/** A small real file outside the app's data, as a picker hands it in: a PNG, or a text file. */
	static Uri file(String name) throws Exception {
		// External storage puts the file outside the app's own data, as a picker would deliver it.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Names ending in .png get an 8x8 PNG; any other name gets the fixed homework text the
			// file tests compare against.
			if (name.endsWith(".png")) Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			else out.write("Homework: pages 4-6".getBytes("UTF-8"));
		}
		return Uri.fromFile(f);
	}

	/** The file the server stores under the name. */
	static byte[] served(String name) throws Exception {
		return new URL(System.getProperty("arch.server") + "/files/" + name).openStream().readAllBytes();
	}

	/** The first row of a list once the app has filled it. */
	static View firstRow(ListView list) throws Exception {
		// HeaderViewListAdapter counts headers and footers too, so the wait holds until at least
		// one data row is present; the view is then built at the first position after the headers.
		TestServer.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the message of the most recent alert even if it has been dismissed.
	 */
	static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Ticks the classes at the given positions in the class dialog and confirms. */
	static void chooseClasses(Activity a, int viewId, int... positions) {
		a.findViewById(viewId).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem toggles a checkbox in the multi-choice list, so a position given twice would
		// untick it.
		for (int p : positions) shadowOf(d).clickOnItem(p);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Sets the picker dialog to the date at 10:30 and presses Set. */
	static void pick(Dialog d, Calendar when) {
		((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		((TimePicker) d.findViewById(R.id.timePicker1)).setHour(10);
		((TimePicker) d.findViewById(R.id.timePicker1)).setMinute(30);
		// Pressing Set hands the chosen date and time to the screen; idling then shows any alert
		// it posts.
		d.findViewById(R.id.btnDialog1).performClick();
		idle();
	}

	@Test
	public void textToClassesScheduledReachesStudentsAndHistory() throws Exception {
		String a = "a" + run, b = "b" + run;
		// Class a is stored with one subscriber and class b with zero; only a gets a student.
		teacher("1", a + ":1", b + ":0");
		String[] sk = student(a);
		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		EditText text = home.findViewById(R.id.metMessage);

		home.findViewById(R.id.mtr2).performClick();
		// An empty message is refused with an error on the field before the class check.
		assertNotNull(text.getError());
		text.setText(TYPED);
		home.findViewById(R.id.mtr2).performClick();
		assertEquals(home.getString(R.string.str_batch_select_please), latestAlert());

		chooseClasses(home, R.id.mtr1, 0, 1);
		home.findViewById(R.id.mcb1).performClick();
		// Ticking the schedule box opens the custom date and time dialog that pick() fills.
		Dialog picker = ShadowDialog.getLatestDialog();
		Calendar when = Calendar.getInstance();
		// One year back must be refused; the same dialog is then reused with a date one year
		// ahead.
		when.add(Calendar.YEAR, -1);
		pick(picker, when);
		assertEquals(home.getString(R.string.str_message_datetime_select_future), latestAlert());
		when.add(Calendar.YEAR, 2);
		pick(picker, when);
		assertTrue(((TextView) home.findViewById(R.id.mtvDateTime1)).getText().toString().contains(String.valueOf(when.get(Calendar.YEAR))));

		home.findViewById(R.id.mtr2).performClick();
		TestServer.waitFor(() -> dba.selectAll12().getCount() == 1);
		// The alert after sending names class b, the one stored with zero subscribers.
		assertTrue(latestAlert().contains("T" + b));
		Cursor c = dba.selectAll12();
		c.moveToFirst();
		assertEquals(TYPED, c.getString(c.getColumnIndex("body")));
		// One local row records both classes as comma-joined codes.
		assertEquals(a + "," + b, c.getString(c.getColumnIndex("batch_code")));
		assertEquals(1, ((ListView) home.findViewById(R.id.mlist1)).getAdapter().getCount());
		JSONObject m = synchronize(sk, a).getJSONObject(0);
		assertEquals(TYPED, m.getString("body"));
		// scheduled_at is formatted year first and ends with the 10:30 set by pick().
		assertTrue(m.getString("scheduled_at").startsWith(when.get(Calendar.YEAR) + "-"));
		assertTrue(m.getString("scheduled_at").endsWith("10:30:00"));
	}

	@Test
	public void quickTextGoesIntoTheMessageAndIsSent() throws Exception {
		String a = "q" + run;
		teacher("1", a + ":1");
		String[] sk = student(a);
		// Adds one quick text locally; the send screen lists it first.
		dba.insert13("1", "Test on Monday, it's chapter 2.", "1");
		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		home.findViewById(R.id.mtr3).performClick();
		TActivitySendMessage send = Robolectric.buildActivity(TActivitySendMessage.class, shadowOf(home).getNextStartedActivity()).setup().get();

		ListView quick = send.findViewById(R.id.mlist1);
		// Clicking the quick-text row copies its text into the message field.
		quick.getAdapter().getView(0, null, quick).performClick();
		idle();
		assertEquals("Test on Monday, it's chapter 2.", ((EditText) send.findViewById(R.id.metMessage11)).getText().toString());
		chooseClasses(send, R.id.mtr1, 0);
		// Sending is a menu item on this screen, not a button.
		shadowOf(send).clickMenuItem(R.id.msend);
		TestServer.waitFor(() -> dba.selectAll12().getCount() == 1);
		Cursor c = dba.selectAll12();
		c.moveToFirst();
		assertEquals("Test on Monday, it's chapter 2.", c.getString(c.getColumnIndex("body")));
		assertEquals("Test on Monday, it's chapter 2.", synchronize(sk, a).getJSONObject(0).getString("body"));
	}

	@Test
	public void imageToClassesIsUploadedAndSent() throws Exception {
		String a = "f" + run;
		teacher("1", a + ":1");
		String[] sk = student(a);
		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		Button attach = home.findViewById(R.id.btnAttach2);

		home.findViewById(R.id.btnSend2).performClick();
		// An empty file name is refused first; with a name but no file attached, a toast follows.
		assertNotNull(((EditText) home.findViewById(R.id.etFileName2)).getError());
		((EditText) home.findViewById(R.id.etFileName2)).setText("Tom's drawing");
		home.findViewById(R.id.btnSend2).performClick();
		assertEquals(home.getString(R.string.str_file_info6), ShadowToast.getTextOfLatestToast());

		attach.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file("drawing.png")));
		idle();
		assertEquals("Do you want to optimize this Image?", latestAlert());
		// Declining optimization uploads the picked bytes as they are.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The attach button's label changes to the file name only after the upload, so its .png
		// ending marks completion.
		TestServer.waitFor(() -> attach.getText().toString().endsWith(".png"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.trFileDetails).getVisibility());

		chooseClasses(home, R.id.btnBatch2, 0);
		home.findViewById(R.id.btnSend2).performClick();
		TestServer.waitFor(() -> dba.selectAll12().getCount() == 1);
		Cursor c = dba.selectAll12();
		c.moveToFirst();
		assertEquals("image", c.getString(c.getColumnIndex("type")));
		assertEquals("Tom's drawing", c.getString(c.getColumnIndex("body")));
		JSONObject m = synchronize(sk, a).getJSONObject(0);
		assertEquals("image", m.getString("type"));
		assertEquals("Tom's drawing", m.getString("body"));
		// The locally recorded file path and the server's stored file must hold the same bytes.
		assertTrue(Arrays.equals(Files.readAllBytes(new File(c.getString(c.getColumnIndex("filepath"))).toPath()), served(m.getString("filename"))));
	}

	@Test
	public void scheduleWithDatedItemsReachesStudents() throws Exception {
		String a = "s" + run;
		teacher("1", a + ":1");
		String[] sk = student(a);
		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		EditText topic = home.findViewById(R.id.etTopic3);

		home.findViewById(R.id.btnSend3).performClick();
		assertNotNull(topic.getError());
		topic.setText("Maths' week");
		home.findViewById(R.id.btnSend3).performClick();
		// With a topic but no dated items, sending gives a toast; with only additional details, an
		// alert.
		assertEquals(home.getString(R.string.str_schedule_error2), ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.btnAdditional3).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etDialog2)).setText("Bring a calculator");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialog2).performClick();
		home.findViewById(R.id.btnSend3).performClick();
		assertEquals(home.getString(R.string.str_schedule_error4), latestAlert());

		home.findViewById(R.id.btn11).performClick();
		idle();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2031, 2, 4);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		home.findViewById(R.id.btn12).performClick();
		idle();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 5);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		home.findViewById(R.id.btn13).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etDialog2)).setText("Chapter 1");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialog2).performClick();
		home.findViewById(R.id.btnAdd).performClick();
		home.findViewById(R.id.btnSend3).performClick();
		// With a date, time and details added, the send still stops with error5 followed by " 4".
		assertEquals(home.getString(R.string.str_schedule_error5) + " 4", latestAlert());
		home.findViewById(R.id.btn44).performClick();
		home.findViewById(R.id.btnSend3).performClick();
		// After btn44 the only check left is the class choice.
		assertEquals("Please Select a Batch", latestAlert());

		chooseClasses(home, R.id.btnBatch3, 0);
		home.findViewById(R.id.btnSend3).performClick();
		// The topic field is cleared once the schedule is sent, which is the completion signal
		// here.
		TestServer.waitFor(() -> topic.getText().length() == 0);
		JSONObject m = synchronize(sk, a).getJSONObject(0);
		assertEquals("schedule", m.getString("type"));
		assertEquals("Maths' week", m.getString("topic_title"));
		assertEquals("Bring a calculator", m.getString("topic_body"));
		// schedule_data is a JSON array encoded inside a string field, so it is parsed a second
		// time.
		JSONObject item = new JSONArray(m.getString("schedule_data")).getJSONObject(0);
		assertEquals("4-3-2031 09:05 AM Chapter 1", item.getString("date") + " " + item.getString("time") + " " + item.getString("details"));
	}

	@Test
	public void sharedFileAsksForLoginThenUpdatesAndIsSent() throws Exception {
		String a = "h" + run;
		// Status "0" leaves the teacher logged out locally.
		teacher("0", a + ":1");
		String[] sk = student(a);
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("notes.txt"));
		// A shared file with no logged-in teacher starts the login screen.
		TActivityShareFile loggedOut = Robolectric.buildActivity(TActivityShareFile.class, share).setup().get();
		Intent next = shadowOf(loggedOut).getNextStartedActivity();
		assertEquals(TActivityLogin.class.getName(), next.getComponent().getClassName());
		TActivityLogin login = Robolectric.buildActivity(TActivityLogin.class, next).setup().get();
		((EditText) login.findViewById(R.id.etUsername)).setText(email);
		((EditText) login.findViewById(R.id.etPassword)).setText("secret");
		login.findViewById(R.id.btnLogin).performClick();
		TestServer.waitFor(() -> login.isFinishing());

		// The share screen is built again with the same intent, now logged in, and attaches the
		// file on its own.
		TActivityShareFile sharing = Robolectric.buildActivity(TActivityShareFile.class, share).setup().get();
		Button attach = sharing.findViewById(R.id.btnAttach2);
		TestServer.waitFor(() -> attach.getText().toString().endsWith(".txt"));
		Cursor t = dba.selectByID1(1);
		t.moveToFirst();
		// After login the row still holds the token and imei values from teacher().
		assertEquals("token imei", t.getString(t.getColumnIndex("push_id")) + " " + t.getString(t.getColumnIndex("unique_id")));
		((EditText) sharing.findViewById(R.id.etFileName2)).setText("Notes");
		chooseClasses(sharing, R.id.btnBatch2, 0);
		sharing.findViewById(R.id.btnSend2).performClick();
		TestServer.waitFor(() -> dba.selectAll12().getCount() == 1);
		JSONObject m = synchronize(sk, a).getJSONObject(0);
		assertEquals("file Notes", m.getString("type") + " " + m.getString("body"));
		assertEquals("Homework: pages 4-6", new String(served(m.getString("filename")), "UTF-8"));
	}

	@Test
	public void oneStudentGetsAFeedbackReplyAndAFile() throws Exception {
		String a = "o" + run;
		teacher("1", a + ":1");
		String[] sk = student(a);
		// The feedback is posted straight to the student API, so the feedback list has a row to
		// reply to.
		post("student", "send_feedback", "sid", sk[0], "api_key", sk[1], "batch_code", a, "type", "text", "body", "Is there a test?", "filename", "");
		TActivityFeedbacks feedbacks = Robolectric.buildActivity(TActivityFeedbacks.class).setup().get();
		// A long click on a feedback row opens the reply dialog.
		firstRow(feedbacks.findViewById(R.id.list1)).performLongClick();
		Dialog reply = ShadowDialog.getLatestDialog();
		reply.findViewById(R.id.btnDialog2).performClick();
		assertNotNull(((EditText) reply.findViewById(R.id.etDialog2)).getError());
		((EditText) reply.findViewById(R.id.etDialog2)).setText("Yes, it's on Monday");
		reply.findViewById(R.id.btnDialog2).performClick();
		TestServer.waitFor(() -> dba.selectAll12().getCount() == 1);
		Cursor c = dba.selectAll12();
		c.moveToFirst();
		// The reply is stored and sent with a fixed "Reply to Feedback:" line before the typed
		// text.
		assertEquals("Reply to Feedback:\nYes, it's on Monday", c.getString(c.getColumnIndex("body")));
		assertEquals("Reply to Feedback:\nYes, it's on Monday", synchronize(sk, a).getJSONObject(0).getString("body"));

		TActivitySubscribers subscribers = Robolectric.buildActivity(TActivitySubscribers.class).setup().get();
		firstRow(subscribers.findViewById(R.id.list1)).performClick();
		// The subscriber dialog's first button starts the one-student file screen with that
		// student's extras.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialog1).performClick();
		// recreate() runs the screen through a configuration change, so the steps below act on the
		// recreated instance and need its state kept.
		TActivityShareFile2 sending = Robolectric.buildActivity(TActivityShareFile2.class, shadowOf(subscribers).getNextStartedActivity()).setup().recreate().get();
		Button attach = sending.findViewById(R.id.btnAttach2);
		attach.performClick();
		shadowOf(sending).receiveResult(shadowOf(sending).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file("answers.txt")));
		TestServer.waitFor(() -> attach.getText().toString().endsWith(".txt"));
		((EditText) sending.findViewById(R.id.etFileName2)).setText("Answers");
		sending.findViewById(R.id.btnSend2).performClick();
		// Two local rows now exist: the reply and the file.
		TestServer.waitFor(() -> dba.selectAll12().getCount() == 2);
		JSONObject m = synchronize(sk, a).getJSONObject(1);
		assertEquals("file", m.getString("type"));
		// The body joins a fixed phrase, the student's first name and the typed file name.
		assertEquals("Message to Sam Answers", m.getString("body"));
		assertEquals("Homework: pages 4-6", new String(served(m.getString("filename")), "UTF-8"));
	}

	@Test
	public void aScheduleBoxTickedAfterASendWithThePickerCancelledAsksForATime() throws Exception {
		String a = "k" + run;
		teacher("1", a + ":1");
		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		EditText topic = home.findViewById(R.id.etTopic3);
		// Both tabs are filled twice; only the first pass sends, so the second starts from screens
		// that have already sent once.
		for (int send = 0; send < 2; send++) {
			((EditText) home.findViewById(R.id.metMessage)).setText("Bring books");
			chooseClasses(home, R.id.mtr1, 0);
			topic.setText("Week");
			home.findViewById(R.id.btnAdditional3).performClick();
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etDialog2)).setText("Pages 1-9");
			ShadowDialog.getLatestDialog().findViewById(R.id.btnDialog2).performClick();
			home.findViewById(R.id.btn11).performClick();
			idle();
			((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			home.findViewById(R.id.btn12).performClick();
			idle();
			((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
			home.findViewById(R.id.btn13).performClick();
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etDialog2)).setText("Read");
			ShadowDialog.getLatestDialog().findViewById(R.id.btnDialog2).performClick();
			chooseClasses(home, R.id.btnBatch3, 0);
			if (send == 0) {
				home.findViewById(R.id.mtr2).performClick();
				home.findViewById(R.id.btnSend3).performClick();
				// The wait covers both sends: one local row for the text and a cleared topic for
				// the schedule.
				TestServer.waitFor(() -> dba.selectAll12().getCount() == 1 && topic.getText().length() == 0);
			}
		}
		// Each pair is a tab's schedule box and its send button.
		for (int[] tab : new int[][]{{R.id.mcb1, R.id.mtr2}, {R.id.cb3, R.id.btnSend3}}) {
			home.findViewById(tab[0]).performClick();
			// Ticking the box opens the time dialog, and btnDialog2 closes it without a time.
			ShadowDialog.getLatestDialog().findViewById(R.id.btnDialog2).performClick();
			home.findViewById(tab[1]).performClick();
			// With the box ticked but no time chosen, either send must ask for a time rather than
			// reuse the earlier one.
			assertEquals(home.getString(R.string.str_message_info7), latestAlert());
		}
	}

	@Test
	public void fileToOneStudentWithoutItsExtrasFinishes() throws Exception {
		teacher("1");
		// Without its extras the one-student file screen finishes during setup.
		assertTrue(Robolectric.buildActivity(TActivityShareFile2.class).setup().get().isFinishing());
	}

	/** The number of dated items the schedule row's dialog lists. */
	static int datedItems(View scheduleRow) {
		// Clicking a schedule row opens a dialog listing its dated items.
		scheduleRow.performClick();
		return ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list1)).getAdapter().getCount();
	}

	@Test
	public void sentHistoryListsEachScheduleItemOnceLocallyAndFromTheServer() throws Exception {
		String a = "m" + run;
		teacher("1", a + ":0");
		// The server message carries two dated items, passed as comma-separated date, time and
		// details arrays of equal length.
		post("teacher", "send_message", "api_key", key, "tid", tid, "batch_codes", a, "type", "schedule", "body", "", "topic_title", "Exams",
				"topic_body", "", "topic_date_array", "4-3-2031,5-3-2031", "topic_time_array", "09:00 AM,10:00 AM", "topic_details_array", "Maths,Art",
				"created_at", "2030-01-01 10:00:00", "scheduled_at", "2030-01-01 10:00:00");
		// The second visit reloads a history already cached locally and must still list each item
		// once.
		for (int visit = 0; visit < 2; visit++) {
			TActivitySentMessages sent = Robolectric.buildActivity(TActivitySentMessages.class).setup().get();
			assertEquals(2, datedItems(firstRow(sent.findViewById(R.id.list1))));
		}
		// The history screen kept exactly one message row locally, with the mid and topic_id
		// reused below.
		Cursor m = dba.selectAll5();
		assertEquals(1, m.getCount());
		m.moveToFirst();
		// A local sent row pointing at the same message and topic lets Home's list show it without
		// the server.
		dba.insert12(m.getString(m.getColumnIndex("mid")), tid, a, "schedule", "", "0", "", "", m.getString(m.getColumnIndex("topic_id")), "", "", "",
				"2030-01-01 10:00:00", "2030-01-01 10:00:00", "1", "1", "100");
		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		assertEquals(2, datedItems(firstRow(home.findViewById(R.id.mlist1))));
	}

	@Test
	public void profileKeepsTheTypedTextLocallyAndAtTheServer() throws Exception {
		teacher("1");
		TActivityProfile profile = Robolectric.buildActivity(TActivityProfile.class).setup().get();
		((EditText) profile.findViewById(R.id.etAbout)).setText("I'm Ann's teacher");
		profile.findViewById(R.id.btnRegister).performClick();
		TestServer.waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
		Cursor t = dba.selectByID1(1);
		t.moveToFirst();
		assertEquals("I'm Ann's teacher", t.getString(t.getColumnIndex("about_me")));
		// Logging in with the stored hash proves the server holds the same text as the local row.
		assertEquals("I'm Ann's teacher", post("teacher", "login", "username", email, "password", t.getString(t.getColumnIndex("password"))).getString("about_me"));
	}

	@Test
	public void sentHistoryOfAClassPickedWhileAllIsLoadingHasOnlyItsMessages() throws Exception {
		String a = "m" + run, b = "n" + run;
		teacher("1", a + ":0", b + ":0");
		// Each message goes to one class only.
		for (String code : new String[]{a, b})
			post("teacher", "send_message", "api_key", key, "tid", tid, "batch_codes", code, "type", "text", "body", "To " + code,
					"created_at", "2030-01-01 10:00:00", "scheduled_at", "2030-01-01 10:00:00");
		TActivitySentMessages sent = Robolectric.buildActivity(TActivitySentMessages.class).setup().get();
		((Spinner) sent.findViewById(R.id.spin1)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The title counts one message of one, so messages of the other class did not leak in.
		TestServer.waitFor(() -> sent.getSupportActionBar().getTitle().toString().equals("Sent Messages (1/1)"));
		assertEquals("the message and the footer", 2, ((ListView) sent.findViewById(R.id.list1)).getAdapter().getCount());
	}

	@Test
	public void closedMessageScreensLeaveNoReceiversBehind() throws Exception {
		teacher("1");
		Robolectric.buildActivity(TActivityHome.class).setup().destroy();
		Robolectric.buildActivity(TActivitySendMessage.class).setup().destroy();
		Robolectric.buildActivity(TActivitySentMessages.class).setup().destroy();
		// Each action's receiver must be unregistered once the screens are destroyed; a remaining
		// one would still get broadcasts.
		for (String action : new String[]{"com.my.arch.retry", "com.my.arch.gotop", "com.my.arch.quicktext", "com.my.arch.fragment4.refresh_list"})
			assertEquals(action, false, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
	}
}
