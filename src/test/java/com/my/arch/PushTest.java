/*
 * Feeds push payloads to MyGcmListenerService.onMessageReceived as Bundles, the way the host
 * delivers them, then checks rows in the student and teacher databases, notifications, broadcasts,
 * started services and alarms. The role stored in row 1 of the student database's app_type table,
 * "1" for student and "2" for teacher, decides how each push is handled. Some tests first set up a
 * teacher, a class and messages on TestServer through post(), and push the records the server
 * returns. The static notification counters are reset before each test, and batch codes carry a
 * nanoTime suffix so repeated runs against the same server do not share data.
 */
package com.my.arch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.my.arch.gcm.MyGcmListenerService;
import com.my.arch.other.Constants;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.services.SMessageService;
import com.my.arch.student.ui.services.SServiceMessageDeliver;
import com.my.arch.student.ui.ui.SActivityFlag;
import com.my.arch.student.ui.ui.SActivityHome;
import com.my.arch.student.ui.ui.SActivitySplash;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.ui.TActivityFlag;
import com.my.arch.teacher.ui.ui.TActivityHome;
import com.my.arch.teacher.ui.ui.TActivitySplash;
import com.my.arch.ui.ActivityBlog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Push messages delivered to MyGcmListenerService as the host does, their notifications, and the background service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	/**
	 * Opened on the student database, which also holds the role row that both roles read through
	 * selectByID111.
	 */
	private SDBAdapter sdba;

	@Before
	public void setUp() throws Exception {
		dalvik.system.CloseGuard.setEnabled(false);
		TestServer.get();
		app = RuntimeEnvironment.getApplication();
		sdba = new SDBAdapter(app).open();
		// the summary counters are statics that live for the whole test JVM
		new MyGcmListenerService().reset();
		new MyGcmListenerService().reset2();
	}

	/**
	 * kv holds alternating keys and values, and an odd length throws at kv[i + 1].
	 */
	private static void push(String message, String... kv) {
		Bundle data = new Bundle();
		data.putString("message", message);
		for (int i = 0; i < kv.length; i += 2) data.putString(kv[i], kv[i + 1]);
		// A new service is built for each push, so only static fields, the databases and the
		// preferences carry state from one push to the next.
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("1234", data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification(int id) {
		// Returns null when no notification with that id was posted, as the first test checks.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
	}

	private static String text(Notification n, String key) {
		// A missing extra becomes the string "null" rather than throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/** The activity that tapping the notification opens. */
	private static Intent tap(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private static String cell(Cursor c, String column) {
		// Fails the test on an empty cursor, so every cell read also asserts that the row exists.
		assertTrue(c.moveToFirst());
		return c.getString(c.getColumnIndex(column));
	}

	/** A POST with the form fields the app sends. */
	private static JSONObject post(String role, String endpoint, String... kv) throws Exception {
		// For example, role "teacher" and endpoint "login" give SERVER +
		// "/mobile/android/teacher/v1/index.php/login".
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.SERVER + "/mobile/android/" + role + "/v1/index.php/" + endpoint).openConnection();
		c.setDoOutput(true);
		StringBuilder b = new StringBuilder();
		// Builds key=value pairs joined with "&", URL-encoding only the values; the result goes
		// unused for uploads.
		for (int i = 0; i < kv.length; i += 2) b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		// Endpoints ending in "_upload" send a multipart body instead, using the first value in kv
		// as the file name and a blank 4x4 RGB PNG as the content.
		if (endpoint.endsWith("_upload")) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
			// The boundary "xx" must match the one declared in the Content-Type header.
			c.getOutputStream().write(("--xx\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + kv[1] + "\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			c.getOutputStream().write(png.toByteArray());
			c.getOutputStream().write("\r\n--xx--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		} else c.getOutputStream().write(b.toString().getBytes(StandardCharsets.UTF_8));
		// An HTTP error status makes getInputStream throw, and any reply that is not a JSON object
		// fails in the JSONObject constructor.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** A teacher on the teacher database with a class, as login leaves it. */
	private TDBAdapter teacherWithClass(String code) {
		TDBAdapter tdba = new TDBAdapter(app).open();
		tdba.insert1("7","a@b.co","","","","","Ann","","Lee","Ms Lee","","","","","","","","a@b.co","","","","","","","","",
				"imei","token","","","0","0","1","1");
		// Binds the class code to teacher id "7" from the row above; feedback for any other code
		// is dropped.
		tdba.insert3("1", "7", code, "", "Physics", "", "0", "", "", "0", "1");
		// Both teacher counters start at "0", so each test can read exact increments.
		tdba.insert9("0", "0");
		return tdba;
	}

	private static String feedback(String sid, String code) throws Exception {
		// sid varies between calls, so a test can check which student rows were stored.
		return new JSONObject().put("push_type", "feedback").put("fid", "1").put("sid", sid).put("firstname", "Bo").put("batch_code", code)
				.put("type", "text").put("body", "Thanks").put("filename", "").put("filepath", "").put("created_at", "2024-05-02 10:00:00").put("status", "1").toString();
	}

	/** A student text push for a class, as the server's message record carries it. */
	private static String text(String mid, String code, String body) throws Exception {
		// Gives an empty schedule list and topic id "0", so the record is a plain text message.
		return new JSONObject().put("mid", mid).put("sid", "5").put("tid", "7").put("batch_code", code).put("type", "text").put("body", body)
				.put("feedback_reply", "0").put("filename", "").put("filepath", "").put("topic_id", "0").put("topic_title", "").put("topic_body", "")
				.put("schedule_data", "[]").put("scheduled_at", "2024-05-02 10:00:00").toString();
	}

	@Test
	public void eachSplashRecordsItsRoleSoPushesAreHandled() {
		push("blog", "title", "Tips", "blog_url", "http://blog.example/1");
		// No role row exists yet, so even a blog push posts nothing.
		assertNull("no role, no push", notification(1));

		Robolectric.buildActivity(SActivitySplash.class).setup();
		assertEquals("1", cell(sdba.selectByID111(1), "type"));
		Robolectric.buildActivity(TActivitySplash.class).setup();
		assertEquals("2", cell(sdba.selectByID111(1), "type"));
		// A single row after both splashes means the second one updated row 1 rather than adding a
		// row.
		assertEquals(1, sdba.selectByID111(1).getCount());
	}

	@Test
	public void studentMessagePushesAreStoredOnceCountedReceiptedAndNotified() throws Exception {
		// A nanoTime of 123456789 gives 123456789 % 100000000 = 23456789, so the code is
		// "p23456789" and the image is "p23456789.png".
		String code = "p" + System.nanoTime() % 100000000, image = code + ".png";
		post("teacher", "register", "email_id", code + "@t.co", "password", "pw", "firstname", "Ann");
		JSONObject t = post("teacher", "login", "username", code + "@t.co", "password", "pw");
		String tid = t.getString("tid"), key = t.getString("api_key");
		post("teacher", "create_new_batch", "tid", tid, "api_key", key, "batch_code", code, "title", "Maths", "reference", "M");
		post("teacher", "message_file_upload", "filename", image);
		// Four messages are sent in turn: text, image, file and schedule.
		post("teacher", "send_message", "tid", tid, "api_key", key, "batch_codes", code, "type", "text", "body", "Read chapter 2", "scheduled_at", "2024-05-01 09:00:00");
		post("teacher", "send_message", "tid", tid, "api_key", key, "batch_codes", code, "type", "image", "body", "map", "filename", image, "scheduled_at", "2024-05-01 09:01:00");
		post("teacher", "send_message", "tid", tid, "api_key", key, "batch_codes", code, "type", "file", "body", "notes", "filename", "n.pdf", "scheduled_at", "2024-05-01 09:02:00");
		post("teacher", "send_message", "tid", tid, "api_key", key, "batch_codes", code, "type", "schedule", "topic_title", "Exam", "topic_body", "Room 4",
				"topic_date_array", "2024-06-01,2024-06-02", "topic_time_array", "09:00,10:00", "topic_details_array", "Part 1,Part 2", "scheduled_at", "2024-05-01 09:03:00");
		// The indexes used below expect newest first: 0 is the schedule, 1 the file, 2 the image
		// and 3 the text.
		JSONArray sent = post("teacher", "get_messages", "tid", tid, "api_key", key, "batch_code", code).getJSONArray("messages");
		JSONObject s = post("student", "register", "firstname", "Sam", "age", "15", "gender", "male", "city", "", "unique_id", "i", "push_id", "p", "platform", "android", "version", "23");
		String sid = s.getString("sid");
		// Role "1" makes this a student install; the student row, api_key and class row mirror
		// what registration and subscribing would leave.
		sdba.insert111(1, "1");
		sdba.insert1(sid,"","","Sam","","","","","","","","","","","","","","","","","","","","","1");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_key", s.getString("api_key")).commit();
		sdba.insert3(code, tid, "Maths", "M", "", "", "", "2024-01-01 00:00:00", "0");

		// Each server record is pushed with its sid swapped for the registered student's.
		for (int i = 0; i < sent.length(); i++) push(sent.getJSONObject(i).put("sid", sid).toString());
		String scheduleMid = sent.getJSONObject(0).getString("mid");
		JSONObject textMessage = sent.getJSONObject(3);
		// Pushing the same record twice must not add a second row.
		push(textMessage.toString());
		// A fresh mid for an unknown class must be dropped, which the assertion on the "x" mid
		// confirms.
		push(textMessage.put("mid", "x" + code).put("batch_code", "not" + code).toString());
		// A bare "gcm" message with no other fields must leave the counts unchanged.
		push("gcm");

		// Four rows, one per distinct message, even though six message pushes were made.
		assertEquals(4, sdba.selectByBATCHCODE4(code).getCount());
		assertEquals(0, sdba.selectByMID4("x" + code).getCount());
		assertEquals("4", cell(sdba.selectByBATCHCODE3(code), "counter"));
		// last_ts holds the scheduled_at of the last stored push, which is the text message, not
		// the latest send time.
		assertEquals("2024-05-01 09:00:00", cell(sdba.selectByBATCHCODE3(code), "last_ts"));
		assertEquals("Exam", cell(sdba.selectByTOPICID5(scheduleMid), "topic_title"));
		Cursor items = sdba.selectByTOPICID6(scheduleMid);
		// The schedule is split into one item row per comma-separated date, so two dates give two
		// rows, with the second date last.
		assertEquals(2, items.getCount());
		assertEquals("2024-06-02", items.moveToLast() ? items.getString(items.getColumnIndex("date")) : null);
		// The file message stays at load_status "0", while the image is fetched in the background
		// until it reaches "2".
		assertEquals("0", cell(sdba.selectByMID4(sent.getJSONObject(1).getString("mid")), "load_status"));
		String imageMid = sent.getJSONObject(2).getString("mid");
		TestServer.waitFor(() -> "2".equals(cell(sdba.selectByMID4(imageMid), "load_status")));
		// Downloads land under APP_DIR + code + "/Images/" + filename.
		assertTrue(new File(Constants.APP_DIR + code + "/Images/" + image).exists());

		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.my.arch.home.refresh".equals(i.getAction())));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.my.arch.messages.refresh".equals(i.getAction())));
		Notification n = notification(0);
		assertEquals("Maths", text(n, Notification.EXTRA_TITLE));
		// The four stored messages show as a single count under the class title; tapping opens
		// SActivityFlag.
		assertEquals("4 new messages.", text(n, Notification.EXTRA_TEXT));
		assertEquals(SActivityFlag.class.getName(), tap(n).getComponent().getClassName());

		// The first queued service is the delivery receipt for the first message pushed, the
		// schedule at index 0.
		Intent receipt = shadowOf(app).getNextStartedService();
		assertEquals(SServiceMessageDeliver.class.getName(), receipt.getComponent().getClassName());
		assertEquals(scheduleMid, receipt.getStringExtra("mid"));
		Robolectric.buildService(SServiceMessageDeliver.class, receipt).create().startCommand(0, 1);
		// Polls the teacher's message list until the server marks that message status "2".
		TestServer.waitFor(() -> {
			try {
				JSONArray m = post("teacher", "get_messages", "tid", tid, "api_key", key, "batch_code", code).getJSONArray("messages");
				for (int i = 0; i < m.length(); i++)
					if (m.getJSONObject(i).getString("mid").equals(scheduleMid)) return m.getJSONObject(i).getString("status").equals("2");
				return false;
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void twoImagePushesBeforeEitherDownloadEndsEachSaveTheirOwnImage() throws Exception {
		String code = "i" + System.nanoTime() % 100000000;
		String[] mids = {"a" + code, "b" + code};
		sdba.insert111(1, "1");
		sdba.insert3(code, "7", "Maths", "M", "", "", "", "", "0");
		// One service instance takes both pushes before either download is awaited, so the two
		// downloads overlap and each file is checked by its own name.
		MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
		for (String mid : mids) {
			post("teacher", "message_file_upload", "filename", mid + ".png");
			Bundle data = new Bundle();
			// Starts from a text record and switches it to an image whose file name matches the
			// upload above.
			data.putString("message", new JSONObject(text(mid, code, "map")).put("type", "image").put("filename", mid + ".png").toString());
			service.onMessageReceived("1234", data);
		}
		for (String mid : mids) {
			TestServer.waitFor(() -> "2".equals(cell(sdba.selectByMID4(mid), "load_status")));
			assertTrue(new File(Constants.APP_DIR + code + "/Images/" + mid + ".png").exists());
		}
	}

	@Test
	public void teacherFeedbackAndSubscriberPushesStoreTheStudentAndRaiseTheCounts() throws Exception {
		// Role "2" makes these pushes teacher pushes.
		sdba.insert111(1, "2");
		TDBAdapter tdba = teacherWithClass("t7c");
		push(feedback("41", "t7c"));
		push(new JSONObject().put("push_type", "subscriber").put("sid", "42").put("firstname", "Cy").put("batch_code", "t7c").put("timestamp", "2024-05-02 10:00:00").toString());
		push(feedback("43", "other"));

		assertEquals("Bo", cell(tdba.selectBySID2("41"), "firstname"));
		assertEquals("Cy", cell(tdba.selectBySID2("42"), "firstname"));
		// Feedback for a code with no matching class stores no student.
		assertEquals(0, tdba.selectBySID2("43").getCount());
		assertEquals("1", cell(tdba.selectByID9(1), "feedbacks"));
		assertEquals("1", cell(tdba.selectByID9(1), "subscribers"));
		Notification n = notification(0);
		assertEquals("Arch Teacher", text(n, Notification.EXTRA_TITLE));
		// Both counts are 1 because the third push was dropped; the text names both kinds in one
		// line.
		assertEquals("You got 1 new feedback(s) and have 1 new subscriber(s).", text(n, Notification.EXTRA_TEXT));
		assertEquals(TActivityFlag.class.getName(), tap(n).getComponent().getClassName());
	}

	@Test
	public void blogPushStoresThePageAndItsNotificationOpensItForBothRoles() {
		sdba.insert111(1, "1");
		push("blog", "title", "Tips", "blog_url", "http://blog.example/tips");
		// The title and URL are written to the preferences that ActivityBlog reads.
		assertEquals("Tips", PreferenceManager.getDefaultSharedPreferences(app).getString("blog_title", ""));
		Notification n = notification(1);
		assertEquals("ArchTheWay - Blog", text(n, Notification.EXTRA_TITLE));
		// Notification id 1 is the blog one; the activity built from its tap loads blog_url.
		ActivityBlog blog = Robolectric.buildActivity(ActivityBlog.class, tap(n)).setup().get();
		assertEquals("http://blog.example/tips", shadowOf((WebView) blog.findViewById(R.id.webView)).getLastLoadedUrl());

		// After switching the role to teacher, blog pushes are still handled, and the preferences
		// are overwritten.
		sdba.updateByID111(1, "2");
		push("blog", "title", "News", "blog_url", "http://blog.example/news");
		assertEquals("http://blog.example/news", PreferenceManager.getDefaultSharedPreferences(app).getString("blog_url", ""));
		assertEquals("News", text(notification(1), Notification.EXTRA_TEXT));
	}

	@Test
	public void notificationTapClearsTheCountersAndOpensTheRoleHome() throws Exception {
		sdba.insert111(1, "1");
		sdba.insert3("s1", "7", "Maths", "M", "", "", "", "", "0");
		push(text("m1", "s1", "One"));
		push(text("m2", "s1", "Two"));
		// Two pushes for one class give a count text rather than a message body.
		assertEquals("2 new messages.", text(notification(0), Notification.EXTRA_TEXT));
		SActivityFlag sflag = Robolectric.buildActivity(SActivityFlag.class, tap(notification(0))).setup().get();
		assertEquals(SActivityHome.class.getName(), shadowOf(sflag).getNextStartedActivity().getComponent().getClassName());
		// The flag screen hands off to the student home and finishes itself.
		assertTrue(sflag.isFinishing());
		push(text("m3", "s1", "Three"));
		// After the tap, a single new message shows its own body, so the count was cleared.
		assertEquals("Three", text(notification(0), Notification.EXTRA_TEXT));

		sdba.updateByID111(1, "2");
		teacherWithClass("t7c");
		push(feedback("41", "t7c"));
		push(feedback("41", "t7c"));
		// Two pushes from the same sid count twice, so the count tracks pushes, not distinct
		// students.
		assertEquals("You got 2 new feedback(s).", text(notification(0), Notification.EXTRA_TEXT));
		TActivityFlag tflag = Robolectric.buildActivity(TActivityFlag.class, tap(notification(0))).setup().get();
		assertEquals(TActivityHome.class.getName(), shadowOf(tflag).getNextStartedActivity().getComponent().getClassName());
		push(feedback("41", "t7c"));
		// After the tap, one feedback shows the sender wording instead of a count.
		assertEquals("Bo has sent you a feedback.", text(notification(0), Notification.EXTRA_TEXT));
	}

	@Test
	public void messageServiceRearmsItsAlarmWhichStartsItAgainAsDoesBoot() {
		Robolectric.buildService(SMessageService.class).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// A one-minute repeat, 60000 ms, using a wall-clock alarm that wakes the device.
		assertEquals(60000, alarm.getIntervalMs());
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// Firing the alarm starts SMessageService again.
		assertEquals(SMessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// A boot broadcast alone also starts the service.
		assertEquals(SMessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
