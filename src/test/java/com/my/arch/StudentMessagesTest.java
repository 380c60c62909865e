/*
 * Drives the student app's class screens under Robolectric against a test server reached over
 * HTTP. The setup works as the teacher through the teacher API: it creates a class, uploads files
 * and posts seven messages of four kinds. It then registers and subscribes a student and writes
 * the matching local database rows, so the home screen lists exactly one class. Each test enters
 * that class through openClass, which clicks the home list's first row. Messages are pulled with
 * sync, which taps the refresh menu item. Background work is awaited with TestServer.waitFor,
 * dialog text is read through dialogAfter and message, and download state is read through status.
 */
package com.my.arch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.arch.gcm.MyGcmListenerService;
import com.my.arch.images.ExtendedViewPager;
import com.my.arch.other.Constants;
import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.services.SServiceSendFeedback;
import com.my.arch.student.ui.services.SServiceTeacherProfileUpdate;
import com.my.arch.student.ui.ui.SActivityAbout;
import com.my.arch.student.ui.ui.SActivityDocuments;
import com.my.arch.student.ui.ui.SActivityFeedbacks;
import com.my.arch.student.ui.ui.SActivityHome;
import com.my.arch.student.ui.ui.SActivityImagePager;
import com.my.arch.student.ui.ui.SActivityMessages;
import com.my.arch.student.ui.ui.SActivitySettings;
import com.my.arch.student.ui.ui.SActivityTeacherProfile;
import com.my.arch.student.ui.ui.SActivityTopicDetails;
import com.my.arch.student.ui.ui.SActivityTopics;
import com.my.arch.ui.ActivityBlog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 12: a registered student subscribed to a class whose teacher sent, through the replacement server, a text,
 * two images, three files (a PDF, an MP3 and one never uploaded) and a schedule, in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentMessagesTest {

	/**
	 * URL prefixes that endpoint names are appended to: T for the teacher API and S for the
	 * student API.
	 */
	private static final String T = Constants.TCOMMON_API, S = Constants.SCOMMON_API;
	/**
	 * u is a per-run suffix that keeps emails, class codes and file names from colliding with
	 * earlier runs on the same server; tid and tKey come from the teacher's login, sid and sKey
	 * from the student's registration.
	 */
	private String u, code, tid, tKey, sid, sKey, photo;
	/**
	 * Opened in setup and shared by the tests, both to seed local tables and to inspect what the
	 * app wrote into them.
	 */
	private SDBAdapter dba;

	@Before
	public void classWithMessagesAndSubscribedStudent() throws Exception {
		// Turns off CloseGuard reports about resources that are garbage-collected without being
		// closed.
		dalvik.system.CloseGuard.setEnabled(false);
		TestServer.get();
		// The nano time is written in base 36, so 1234567 becomes "q8vr"; the result is short
		// enough to embed in emails, codes and file names.
		u = Long.toString(System.nanoTime(), 36);
		code = "c" + u;
		photo = "t" + u + ".png";
		// The photo is uploaded before registration, so the profile_photo_filename sent next names
		// a file the server holds; the profile test later waits for this file to appear under
		// PROFILE_IMAGES_PATH.
		upload(photo, png());
		post(T + "register", "email_id", u + "@t.co", "password", "pw", "firstname", "Ada", "display_name", "Ms Byron",
				"about_me", "I teach maths", "profile_photo_filename", photo, "platform", "android");
		// The returned tid and api_key authenticate every later teacher call, including send and
		// get_feedbacks.
		JSONObject t = post(T + "login", "username", u + "@t.co", "password", "pw");
		tid = t.getString("tid");
		tKey = t.getString("api_key");
		post(T + "create_new_batch", "api_key", tKey, "tid", tid, "title", "Maths", "reference", "Maths", "batch_code", code,
				"timestamp", "2024-05-01 09:00:00");
		// Four of the five attached files are uploaded here; the "x" document sent below is never
		// uploaded, so its download is expected to fail.
		upload("a" + u + ".png", png());
		upload("b" + u + ".png", png());
		upload("n" + u + ".pdf", "%PDF-1.4 notes".getBytes());
		upload("s" + u + ".mp3", new byte[5000]);
		// Each send gets a minute from 1 to 7, so created_at grows in send order. The row indexes
		// used by the tests rely on that order: 0 is text, 1 and 2 are images, 3 to 5 are files
		// and 6 is the schedule.
		send("text", "Read chapter 3", "", 1);
		send("image", "Board", "a" + u + ".png", 2);
		send("image", "Map", "b" + u + ".png", 3);
		send("file", "Notes", "n" + u + ".pdf", 4);
		send("file", "Song", "s" + u + ".mp3", 5);
		send("file", "Lost", "x" + u + ".doc", 6);
		// The three comma-separated arrays are parallel, with two entries each, so the topic gets
		// two dated items; the topics test expects the second item to carry Geometry and 10:00 AM.
		send("schedule", "", "", 7, "topic_title", "Exams", "topic_body", "Bring pens", "topic_date_array", "2024-06-01,2024-06-02",
				"topic_time_array", "09:00 AM,10:00 AM", "topic_details_array", "Algebra,Geometry");

		// The single_subscribe reply carries teacher_details, and its values fill the local
		// teacher row so the profile screen starts from server data.
		JSONObject s = post(S + "register", "firstname", "Sam", "age", "12", "gender", "male", "platform", "android");
		sid = s.getString("sid");
		sKey = s.getString("api_key");
		JSONObject d = post(S + "single_subscribe", "api_key", sKey, "sid", sid, "batch_code", code).getJSONObject("teacher_details");
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the activities built right after already see the
		// student's api_key.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_key", sKey).commit();
		dba = new SDBAdapter(app).open();
		// Seeds the row that selectByID101(1) reads back; its language column starts as "0", and
		// the settings test expects that value for English.
		dba.insert101("0");
		dba.insert111(1, "1");
		dba.insert1(sid, "", "", "Sam", "", "", "male", "", "12", "", "", "", "", "", "", "", "", "", "", "android", "imei", "token", "android", "35", "1");
		// The teacher row takes display_name, about_me and profile_photo_filename from the
		// subscribe reply; the profile test expects the old about_me until the update service
		// runs.
		dba.insert2(tid, "", "", "", "", "Ada", "", "", d.getString("display_name"), "", "", "", "", d.getString("about_me"), "", "", "", "", "", "",
				d.getString("profile_photo_filename"), "", "", "", "", "", "", "", "", "1");
		// The class row ends with counter "0"; the sync test expects all seven server messages to
		// count as new against this row.
		dba.insert3(code, tid, "Maths", "Maths", "2024-05-01 09:00:00", "2024-05-01 09:00:00", "2024-05-01 09:00:00", "2024-05-01 09:00:00", "0");
	}

	@Test
	public void openingAClassListsItsFourKindsOfCellAndResetsItsUnreadCount() throws Exception {
		// The first open and sync store the messages, and finish closes that screen so the next
		// open starts from the database.
		sync(openClass()).finish();
		// Simulates three unread messages at the last message's minute; reopening the class must
		// reset the counter to "0", as the last assertion checks.
		dba.updateLASTTSCOUNTERByBATCHCODE3(code, "2024-05-02 10:07:00", "3");
		SActivityMessages m = openClass();
		ListView list = m.findViewById(R.id.list1);
		// Expected visible cell per row: lr1 for text, lr2 for image, lr3 for file and lr4 for
		// schedule. The nested loop then checks that each row shows exactly its own layout and
		// hides the other three.
		int[] cells = {R.id.lr1, R.id.lr2, R.id.lr2, R.id.lr3, R.id.lr3, R.id.lr3, R.id.lr4};
		assertEquals(cells.length, list.getAdapter().getCount());
		for (int i = 0; i < cells.length; i++)
			for (int cell : new int[]{R.id.lr1, R.id.lr2, R.id.lr3, R.id.lr4})
				assertEquals(cell == cells[i], row(list, i).findViewById(cell).getVisibility() == View.VISIBLE);
		assertEquals("Read chapter 3", text(row(list, 0), R.id.tvMessage1));
		// An image not yet downloaded shows str_file_info9 instead of its body, while a file keeps
		// its title and shows str_file_info7.
		assertEquals(m.getString(R.string.str_file_info9), text(row(list, 1), R.id.tvMessage2));
		assertEquals("Notes", text(row(list, 3), R.id.tvTitle3));
		assertEquals(m.getString(R.string.str_file_info7), text(row(list, 3), R.id.tvMessage3));
		assertEquals("Exams", text(row(list, 6), R.id.tvTitle4));
		assertEquals("0", column(dba.selectByBATCHCODE3(code), "counter"));
	}

	@Test
	public void syncStoresTheNewMessagesReportsHowManyAndListsThem() throws Exception {
		SActivityMessages m = openClass();
		ListView list = m.findViewById(R.id.list1);
		// Before any refresh, the screen shows the empty-list text.
		assertEquals(m.getString(R.string.str_messages_no), text(m.getWindow().getDecorView(), R.id.tvMessage));

		// The result dialog puts the count of new messages before str_message_info4, so "7 "
		// followed by that string.
		assertEquals("7 " + m.getString(R.string.str_message_info4), dialogAfter(() -> sync(m)));
		assertEquals(7, list.getAdapter().getCount());
		assertEquals(7, dba.selectByBATCHCODE4(code).getCount());
		// The schedule message becomes one topic row, and that topic's id finds its two dated
		// items.
		String topic = column(dba.selectByBATCHCODE5(code), "topic_id");
		assertEquals(2, dba.selectByTOPICID6(topic).getCount());

		// A second refresh finds nothing new and stores no duplicates; its dialog reuses the
		// no-messages string.
		assertEquals(m.getString(R.string.str_messages_no), dialogAfter(() -> sync(m)));
		assertEquals(7, dba.selectByBATCHCODE4(code).getCount());
		// With no active network, the refresh reports str_no_network instead of calling the
		// server.
		offline();
		assertEquals(m.getString(R.string.str_no_network), dialogAfter(() -> sync(m)));
	}

	@Test
	public void tappingAnImageDownloadsItAndOpensThePagerWithTheClassImages() throws Exception {
		SActivityMessages m = sync(openClass());
		ListView list = m.findViewById(R.id.list1);
		View map = row(list, 2);
		// The first tap on the undownloaded Map image starts a download, shown by str_file_info10;
		// btn21 cancels it, restoring str_file_info9 and load_status "0".
		map.findViewById(R.id.tr2).performClick();
		assertEquals(m.getString(R.string.str_file_info10), text(map, R.id.tvMessage2));
		map.findViewById(R.id.btn21).performClick();
		assertEquals(m.getString(R.string.str_file_info9), text(map, R.id.tvMessage2));
		assertEquals("0", status("b" + u + ".png"));

		View board = row(list, 1);
		// Board is downloaded into the class's Images folder; the test waits for both a non-empty
		// file and load_status "2", which it takes as downloaded.
		board.findViewById(R.id.tr2).performClick();
		File saved = new File(Constants.APP_DIR + code + "/Images/a" + u + ".png");
		TestServer.waitFor(() -> saved.length() > 0 && "2".equals(status("a" + u + ".png")));
		assertEquals("Board", text(board, R.id.tvMessage2));
		// A second tap on a downloaded image opens the pager instead of downloading again.
		board.findViewById(R.id.tr2).performClick();
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(SActivityImagePager.class.getName(), next.getComponent().getClassName());
		ExtendedViewPager pager = Robolectric.buildActivity(SActivityImagePager.class, next).setup().get().findViewById(R.id.viewPager);
		// The pager holds both class images and starts at index 0, Board's place as the first
		// image.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void tappingAFileDownloadsItThenOpensItAndAFailedDownloadLeavesNoErrorBehind() throws Exception {
		SActivityMessages m = sync(openClass());
		ListView list = m.findViewById(R.id.list1);
		View lost = row(list, 5);
		// The never-uploaded document fails to download, so the tap shows str_poor_network, keeps
		// the str_file_info7 label and leaves load_status "0".
		assertEquals(m.getString(R.string.str_poor_network), dialogAfter(() -> lost.findViewById(R.id.tr3).performClick()));
		assertEquals(m.getString(R.string.str_file_info7), text(lost, R.id.tvMessage3));
		assertEquals("0", status("x" + u + ".doc"));

		// download returns only after the progress dialog closes, so the PDF is on disk when it is
		// read back.
		View notes = download(list, 3);
		File pdf = new File(Constants.APP_DIR + code + "/Files/n" + u + ".pdf");
		assertEquals("%PDF-1.4 notes", new String(java.nio.file.Files.readAllBytes(pdf.toPath())));
		assertEquals("2", status("n" + u + ".pdf"));
		assertEquals(m.getString(R.string.str_view), text(notes, R.id.tvMessage3));
		// A downloaded PDF offers a choice: item 0 starts a viewer with the application/pdf type
		// and the file's Uri, item 1 opens ActivityBlog.
		notes.findViewById(R.id.tr3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent open = shadowOf(m).getNextStartedActivity();
		assertEquals("application/pdf", open.getType());
		assertEquals(Uri.fromFile(pdf), open.getData());
		notes.findViewById(R.id.tr3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(ActivityBlog.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// For the in-app reader, the URL is handed over through the blog_url preference as
		// PDF_FILE_READER followed by the file name.
		assertEquals(Constants.PDF_FILE_READER + pdf.getName(), PreferenceManager.getDefaultSharedPreferences(m).getString("blog_url", ""));

		View song = download(list, 4);
		assertEquals(m.getString(R.string.str_play), text(song, R.id.tvMessage3));
		song.findViewById(R.id.tr3).performClick();
		assertEquals("audio/*", shadowOf(m).getNextStartedActivity().getType());
	}

	@Test
	public void topicsAndTheirDatedItemsOpenFromTheProfileAndFromAScheduleCell() throws Exception {
		SActivityMessages m = openClass();
		// The profile is reached through the mprofile menu item; before any sync its topics screen
		// shows str_schedule_no.
		SActivityTeacherProfile profile = open(m, SActivityTeacherProfile.class, () -> m.onOptionsItemSelected(new RoboMenuItem(R.id.mprofile)));
		SActivityTopics none = open(profile, SActivityTopics.class, () -> profile.findViewById(R.id.tr2).performClick());
		assertEquals(m.getString(R.string.str_schedule_no), text(none.getWindow().getDecorView(), R.id.tvMessage));

		sync(m);
		// The same profile instance is clicked again after sync; the new topics screen sees the
		// stored topic, which shows the list is read when the screen opens.
		SActivityTopics topics = open(profile, SActivityTopics.class, () -> profile.findViewById(R.id.tr2).performClick());
		ListView list = topics.findViewById(R.id.list1);
		assertEquals(1, list.getAdapter().getCount());
		View topic = row(list, 0);
		assertEquals("Exams", text(topic, R.id.tv1));
		assertEquals("Bring pens", text(topic, R.id.tv2));
		// Tapping the topic row opens its details, one row per dated item, in the order of the
		// sent arrays.
		SActivityTopicDetails details = open(topics, SActivityTopicDetails.class, topic::performClick);
		list = details.findViewById(R.id.list1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2024-06-02", text(row(list, 1), R.id.tv1));
		assertEquals("Geometry", text(row(list, 1), R.id.tv2));
		assertEquals("10:00 AM", text(row(list, 1), R.id.tv3));
		// btn_adinfo shows the topic body in a dialog.
		assertEquals("Bring pens", dialogAfter(() -> details.findViewById(R.id.btn_adinfo).performClick()));

		ListView messages = m.findViewById(R.id.list1);
		// The schedule cell's button in row 6 reaches the same details screen directly from the
		// messages list.
		SActivityTopicDetails fromCell = open(m, SActivityTopicDetails.class, () -> row(messages, 6).findViewById(R.id.btnMessage4).performClick());
		assertEquals(2, ((ListView) fromCell.findViewById(R.id.list1)).getAdapter().getCount());
	}

	@Test
	public void documentsListImagesAndFilesAndOpenOnlyDownloadedOnes() throws Exception {
		SActivityMessages m = sync(openClass());
		// Only Board is downloaded, so Map and the files stay undownloaded for the checks below.
		row((ListView) m.findViewById(R.id.list1), 1).findViewById(R.id.tr2).performClick();
		TestServer.waitFor(() -> "2".equals(status("a" + u + ".png")));
		SActivityTeacherProfile profile = open(m, SActivityTeacherProfile.class, () -> m.onOptionsItemSelected(new RoboMenuItem(R.id.mprofile)));
		SActivityDocuments docs = open(profile, SActivityDocuments.class, () -> profile.findViewById(R.id.tr3).performClick());
		ListView list = docs.findViewById(R.id.list1);
		// Documents lists the two images and the three files, five in all; images are titled by
		// body in tv1, and files show their file name in tv2.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Board", text(row(list, 0), R.id.tv1));
		assertEquals("n" + u + ".pdf", text(row(list, 2), R.id.tv2));

		// The downloaded image opens the pager and passes its name in the filename extra.
		row(list, 0).performClick();
		Intent next = shadowOf(docs).getNextStartedActivity();
		assertEquals(SActivityImagePager.class.getName(), next.getComponent().getClassName());
		assertEquals("a" + u + ".png", next.getStringExtra("filename"));
		// Undownloaded entries, both the Notes PDF and the Map image, only show str_file_error8.
		assertEquals(docs.getString(R.string.str_file_error8), dialogAfter(() -> row(list, 2).performClick()));
		assertEquals(docs.getString(R.string.str_file_error8), dialogAfter(() -> row(list, 1).performClick()));
	}

	@Test
	public void closingAClassReleasesItsReceivers() {
		// The broadcast action the messages screen listens for.
		Intent refresh = new Intent("com.my.arch.messages.refresh");
		Intent open = openClass().getIntent();
		// A second screen is built from the same intent and destroyed; a count of one proves the
		// destroyed one unregistered.
		Robolectric.buildActivity(SActivityMessages.class, open).setup().destroy();
		// only the screen that openClass left open still listens
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).size());
	}

	@Test
	public void teacherProfileShowsTheClassAndTeacherAndIsRefreshedFromTheServer() throws Exception {
		// about_me changes on the server only, so the profile keeps showing the stored text until
		// SServiceTeacherProfileUpdate runs.
		post(T + "update_profile_details", "api_key", tKey, "tid", tid, "about_me", "Now algebra too");
		SActivityMessages m = openClass();
		SActivityTeacherProfile profile = open(m, SActivityTeacherProfile.class, () -> m.onOptionsItemSelected(new RoboMenuItem(R.id.mprofile)));
		assertEquals(code, text(profile.getWindow().getDecorView(), R.id.tvCode));
		assertEquals("Ms Byron", text(profile.getWindow().getDecorView(), R.id.tvName));
		assertEquals("I teach maths", dialogAfter(() -> profile.findViewById(R.id.btnAbout).performClick()));

		// Robolectric records started services without running them, so the one the profile
		// started is run by hand; it stores the new about_me and fetches the photo.
		runService(SServiceTeacherProfileUpdate.class, shadowOf(profile).getNextStartedService());
		File saved = new File(Constants.PROFILE_IMAGES_PATH + photo);
		TestServer.waitFor(() -> saved.length() > 0);
		assertEquals("Now algebra too", column(dba.selectByTID2(tid), "about_me"));
		SActivityTeacherProfile again = open(m, SActivityTeacherProfile.class, () -> m.onOptionsItemSelected(new RoboMenuItem(R.id.mprofile)));
		assertEquals("Now algebra too", dialogAfter(() -> again.findViewById(R.id.btnAbout).performClick()));
		// The profile photo opens the pager with a single page.
		SActivityImagePager photoPager = open(again, SActivityImagePager.class, () -> again.findViewById(R.id.img1).performClick());
		assertEquals(1, ((ExtendedViewPager) photoPager.findViewById(R.id.viewPager)).getAdapter().getCount());

		// A wrong api_key makes the service show a toast, which the test expects to read "Invalid
		// api key".
		Intent wrong = new Intent().putExtra("tid", tid).putExtra("sid", sid).putExtra("api_key", "wrong");
		runService(SServiceTeacherProfileUpdate.class, wrong);
		TestServer.waitFor(() -> "Invalid api key".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void feedbackIsStoredSentToTheTeacherAndListed() throws Exception {
		SActivityMessages m = openClass();
		EditText et1 = m.findViewById(R.id.et1);
		// Sending an empty field sets str_invalid_field on et1 instead of sending.
		m.findViewById(R.id.btn2).performClick();
		assertEquals(m.getString(R.string.str_invalid_field), String.valueOf(et1.getError()));

		et1.setText("Can't come on Monday");
		// A valid send stores the feedback locally, clears the field and toasts
		// str_feedback_info1, then starts SServiceSendFeedback, which is run here by hand.
		m.findViewById(R.id.btn2).performClick();
		assertEquals(m.getString(R.string.str_feedback_info1), ShadowToast.getTextOfLatestToast());
		assertEquals("Can't come on Monday", column(dba.selectByBATCHCODE7(code), "body"));
		assertEquals("", et1.getText().toString());
		runService(SServiceSendFeedback.class, shadowOf(m).getNextStartedService());
		// The teacher's get_feedbacks must list exactly this feedback, with the student's sid.
		TestServer.waitFor(() -> feedbacks().length() == 1);
		assertEquals("Can't come on Monday", feedbacks().getJSONObject(0).getString("body"));
		assertEquals(sid, feedbacks().getJSONObject(0).getString("sid"));

		// btn1 opens the list of stored feedback.
		SActivityFeedbacks list = open(m, SActivityFeedbacks.class, () -> m.findViewById(R.id.btn1).performClick());
		ListView lv = list.findViewById(R.id.list1);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Can't come on Monday", text(row(lv, 0), R.id.tv1));

		// Offline, the send shows str_no_network and stores no second row.
		offline();
		et1.setText("Again");
		assertEquals(m.getString(R.string.str_no_network), dialogAfter(() -> m.findViewById(R.id.btn2).performClick()));
		assertEquals(1, dba.selectByBATCHCODE7(code).getCount());
	}

	@Test
	public void feedbackServiceRunningOfflineReportsThePoorNetwork() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With the network gone, the service toasts str_poor_network and the server receives no
		// feedback.
		offline();
		runService(SServiceSendFeedback.class, new Intent(app, SServiceSendFeedback.class).putExtra("sid", sid).putExtra("tid", tid)
				.putExtra("batch_code", code).putExtra("feedback", "Late").putExtra("timestamp", "2024-05-02 11:00:00"));
		TestServer.waitFor(() -> app.getString(R.string.str_poor_network).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, feedbacks().length());
	}

	@Test
	public void settingsSwitchToFrenchAndAutoDownloadOffKeepsPushedImagesUnfetched() throws Exception {
		SActivityHome home = Robolectric.buildActivity(SActivityHome.class).setup().get();
		SActivitySettings settings = open(home, SActivitySettings.class, () -> home.onOptionsItemSelected(new RoboMenuItem(R.id.settings)));
		PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView prefs = f.getView().findViewById(android.R.id.list);
		// Picking index 1 in the language list stores language "1", and the next messages screen
		// shows the matching translation of the empty-list text.
		choose(prefs, 1);
		assertEquals("1", column(dba.selectByID101(1), "language"));
		assertEquals("Aucun nouveau message.", text(openClass().getWindow().getDecorView(), R.id.tvMessage));
		choose(prefs, 0);
		assertEquals("0", column(dba.selectByID101(1), "language"));

		// auto_download starts checked, and the click at list position 1 turns it off.
		assertTrue(((CheckBoxPreference) f.findPreference("auto_download")).isChecked());
		prefs.performItemClick(null, 1, 1);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("auto_download", true));
		// A push payload for an image message, shaped like the server's fields, that reuses an
		// uploaded file under a new mid so it is stored as a fresh row.
		JSONObject push = new JSONObject().put("mid", "p" + u).put("sid", sid).put("tid", tid).put("batch_code", code).put("type", "image")
				.put("body", "Pushed").put("feedback_reply", "0").put("filename", "a" + u + ".png").put("filepath", "files/a" + u + ".png")
				.put("topic_id", "0").put("topic_title", "").put("topic_body", "").put("schedule_data", "[]").put("scheduled_at", "2024-05-03 08:00:00");
		Bundle data = new Bundle();
		data.putString("message", push.toString());
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("gcm", data);
		// With auto-download off, the pushed image keeps load_status "0" and no file is written.
		TestServer.waitFor(() -> "0".equals(status("a" + u + ".png")));
		assertFalse(new File(Constants.APP_DIR + code + "/Images/a" + u + ".png").exists());
	}

	@Test
	public void aboutBlogAndRateOpenFromTheHomeMenu() throws Exception {
		SActivityHome home = Robolectric.buildActivity(SActivityHome.class).setup().get();
		// About and the blog open from the home menu; the blog loads STUDENTS_BLOG and sets its
		// own title.
		open(home, SActivityAbout.class, () -> home.onOptionsItemSelected(new RoboMenuItem(R.id.about_us)));
		ActivityBlog blog = open(home, ActivityBlog.class, () -> home.onOptionsItemSelected(new RoboMenuItem(R.id.blog)));
		assertEquals(Constants.STUDENTS_BLOG, shadowOf((WebView) blog.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("Tips for Students", blog.getSupportActionBar().getTitle().toString());

		// Rate first tries the market: URI.
		home.onOptionsItemSelected(new RoboMenuItem(R.id.rate_app));
		assertEquals(Uri.parse("market://details?id=com.my.arch"), shadowOf(home).getNextStartedActivity().getData());
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.my.arch");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// checkActivities(true) makes startActivity throw for an intent that no activity resolves.
		// Only the web URL has a resolver here, so the market attempt fails and rate falls back to
		// the web page.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		shadowOf(home.getApplication()).checkActivities(true);
		home.onOptionsItemSelected(new RoboMenuItem(R.id.rate_app));
		assertEquals(web, shadowOf(home).getNextStartedActivity().getData());
	}

	// ---- the student's way into a class, and what the screens show

	private SActivityMessages openClass() {
		// A fresh home screen is built each time; its row 0 is the one class seeded in setup.
		SActivityHome home = Robolectric.buildActivity(SActivityHome.class).setup().get();
		ListView list = home.findViewById(R.id.list1);
		return open(home, SActivityMessages.class, () -> row(list, 0).performClick());
	}

	/**
	 * Robolectric only records a started activity, so open runs the action, checks the recorded
	 * intent's class and builds that activity from the intent through setup.
	 */
	private static <A extends Activity> A open(Activity from, Class<A> type, Runnable action) {
		action.run();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static SActivityMessages sync(SActivityMessages m) {
		// Dialogs already shown are counted first, so only a dialog raised by this refresh ends
		// the wait.
		int shown = ShadowDialog.getShownDialogs().size();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.mrefresh));
		try {
			TestServer.waitFor(() -> message(shown) != null);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return m;
	}

	private static View download(ListView list, int position) throws InterruptedException {
		View row = row(list, position);
		row.findViewById(R.id.tr3).performClick();
		// The tap must raise a ProgressDialog at once; its closing marks the end of the download.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		TestServer.waitFor(() -> !progress.isShowing());
		return row;
	}

	/** Picks a language in the settings' list dialog; the dialog posts its own dismissal to its window, done here. */
	private static void choose(ListView prefs, int language) {
		// Position 0 of the preference list is the language preference; its click opens the list
		// dialog.
		prefs.performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(language);
		d.dismiss();
		// Idling the main looper runs the work the dialog posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int position) {
		// A fresh row view comes from the adapter with no recycled view, so it shows the adapter's
		// current data even when the row is not laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The message of the first alert dialog (not a progress dialog) shown after the action. */
	private static String dialogAfter(Runnable action) throws InterruptedException {
		int shown = ShadowDialog.getShownDialogs().size();
		action.run();
		// Waits because the dialog may be raised after background work.
		TestServer.waitFor(() -> message(shown) != null);
		return message(shown);
	}

	private static String message(int from) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = from; i < shown.size(); i++)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
		return null;
	}

	private static String column(Cursor c, String name) {
		// Fails the test if the cursor is empty, then reads the named column of the first row.
		assertTrue(c.moveToFirst());
		return c.getString(c.getColumnIndex(name));
	}

	private String status(String filename) {
		// Scans the class's messages for the first row with that file name and returns its
		// load_status, or null when none matches.
		Cursor c = dba.selectByBATCHCODE4(code);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			if (c.getString(c.getColumnIndex("filename")).equals(filename)) return c.getString(c.getColumnIndex("load_status"));
		return null;
	}

	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how these tests make the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static void runService(Class<? extends android.app.Service> type, Intent intent) {
		// create then startCommand with flags 0 and start id 1, since Robolectric never runs
		// started services itself.
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	// ---- the teacher's side, through the server's HTTP API with the fields the teacher app sends

	private void send(String type, String body, String filename, int minute, String... more) throws Exception {
		// minute becomes a single digit, so 7 gives a time ending in 10:07:00; values must stay
		// within 0 to 9 to keep the format.
		String at = "2024-05-02 10:0" + minute + ":00";
		String[] kv = {"api_key", tKey, "tid", tid, "batch_codes", code, "type", type, "body", body, "feedback_reply", "0", "filename", filename,
				"created_at", at, "scheduled_at", at, "timezone", "UTC"};
		// Extra key/value pairs, such as the schedule arrays, are appended after the standard
		// fields the teacher app sends.
		String[] all = java.util.Arrays.copyOf(kv, kv.length + more.length);
		System.arraycopy(more, 0, all, kv.length, more.length);
		post(T + "send_message", all);
	}

	private JSONArray feedbacks() {
		// Exceptions are wrapped so the method can be called inside waitFor lambdas.
		try {
			return post(T + "get_feedbacks", "api_key", tKey, "tid", tid, "batch_code", code).getJSONArray("feedbacks");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static JSONObject post(String url, String... kv) throws Exception {
		JSONObject r = TestServer.post(url, kv);
		// Every request must come back with error false; the failure message carries the URL and
		// the full reply.
		assertFalse(url + ": " + r, r.getBoolean("error"));
		return r;
	}

	private static void upload(String name, byte[] data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(T + "message_file_upload").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream out = c.getOutputStream();
		// A hand-built multipart body with boundary XyZ, and the file under the uploaded_file
		// field.
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(data);
		out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		// Reading the response code sends the request and checks that the upload was accepted.
		assertEquals(200, c.getResponseCode());
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes an 8×8 RGB image as PNG bytes for the uploads.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
