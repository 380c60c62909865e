/*
 * Drives the teacher's entry screens end to end under Robolectric. Each test seeds the local
 * database through TDBAdapter, builds a real activity and presses its views. It then checks the
 * started intents, dialogs, toasts, stored columns and preferences. Accounts, SMS and mail live on
 * the TestServer, so tests that need an account first make one through post or registered, and
 * steps that wait on the server are polled with TestServer.waitFor. Row 1 of the teachers table is
 * the account the screens read and write, and row and column set and inspect it.
 */
package com.my.arch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.services.TServiceSendEmail;
import com.my.arch.teacher.ui.ui.TActivityHome;
import com.my.arch.teacher.ui.ui.TActivityLogin;
import com.my.arch.teacher.ui.ui.TActivityRegister;
import com.my.arch.teacher.ui.ui.TActivitySplash;
import com.my.arch.teacher.ui.ui.TActivityVerification;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: the teacher's ways in (first run, login, forgot password, register, verification) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TeacherAccountTest {

	/**
	 * The adapter over the app's local database, opened anew before each test; the helpers and
	 * assertions read and write through it.
	 */
	TDBAdapter dba;

	@Before
	public void setUp() throws Exception {
		// Turns off CloseGuard reporting, since the tests leave the cursors they query open.
		dalvik.system.CloseGuard.setEnabled(false);
		// Obtains the TestServer instance up front, before any screen sends a request.
		TestServer.get();
		dba = new TDBAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/** A form POST to a teacher endpoint, as the app sends it. */
	private static JSONObject post(String endpoint, String... kv) throws Exception {
		// Prefixes the teacher API base, so endpoint is only the last part such as "login"; kv
		// alternates field names and values.
		return TestServer.post(Constants.TCOMMON_API + endpoint, kv);
	}

	/** Registers a teacher on the server and returns its login reply. */
	private static JSONObject registered(String email) throws Exception {
		// Hashes the password the way the app does, since logging in later from the screen with
		// the plain "secret1" succeeds against this stored value.
		String md5 = new MyFunctions(RuntimeEnvironment.getApplication()).getMD5("secret1");
		post("register", "email_id", email, "password", md5, "firstname", "Ann", "lastname", "Lee", "display_name", "Ms Lee", "phone_number", "5550001111", "platform", "android");
		// The login reply carries the account's tid, api_key and reset_code, which the tests read
		// back.
		return post("login", "username", email, "password", md5);
	}

	/** Teachers row 1 as the first run leaves it, with the given account fields. */
	private void row(String tid, String resetCode, String phone, String tstatus) {
		// Leaves every positional column of insert1 empty except tid, reset code, phone, the fixed
		// "imei" and "token", tstatus and a trailing "0".
		dba.insert1(tid,"","",resetCode,"","","","","","","","","","","","",phone,"","","","","","","","","","imei","token","","","","",tstatus,"0");
	}

	private String column(String name) {
		// Always reads row 1, the single teachers row that row writes; the assertion fails the
		// test if that row is missing.
		Cursor c = dba.selectByID1(1);
		assertTrue(c.moveToFirst());
		return c.getString(c.getColumnIndex(name));
	}

	private static void click(Activity a, int id) {
		// Idling the main looper runs the work the click posted, so dialogs, field errors and
		// started activities exist when the test asserts; it does not wait for server replies.
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		// Reads the latest AlertDialog shown anywhere, so a test must call it right after the
		// dialog it means to read.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The gallery's MediaStore: the row of a picked image holds its file's path in DATA. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the test sets it before
		 * registering the provider.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the uri, projection and selection and returns a single row, so any query for the
		 * picked image resolves to the file at path.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
			c.addRow(new Object[]{path});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void firstRunWithoutNotificationsOpensLoginThenALoggedInStartOpensHome() throws Exception {
		// Seeds the settings table and a teachers row with tstatus "0", the first-run state the
		// test name describes.
		dba.insert101("1");
		row("", "", "", "0");
		TActivitySplash splash = Robolectric.buildActivity(TActivitySplash.class).setup().get();
		Cursor cl = dba.selectByID101(1);
		cl.moveToFirst();
		// The splash writes the language index "0" and stores the first entry of the languages
		// array in the "list" preference.
		assertEquals("0", cl.getString(cl.getColumnIndex("language")));
		assertEquals(splash.getResources().getStringArray(R.array.languages)[0],
				PreferenceManager.getDefaultSharedPreferences(splash).getString("list", ""));
		// Declines the notifications dialog through its negative button; the splash then opens
		// login with an empty push_id and sets tstatus to "1".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TActivityLogin.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", column("push_id"));
		assertEquals("1", column("tstatus"));

		// Rewrites row 1 with a tid, an email and trailing "1","1", the logged-in state under
		// which a second splash goes straight to home.
		dba.updateByID11(1,"9","a@b.co","","","","","","","","","","","","","","","","","","","","","","","","","imei","","","","","","1","1");
		TActivitySplash again = Robolectric.buildActivity(TActivitySplash.class).setup().get();
		// This start is polled rather than idled once, because home is only opened after a server
		// round trip.
		TestServer.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(TActivityHome.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginStoresTheAccountAndOpensHome() throws Exception {
		// The nanoTime suffix keeps this address from matching any account registered before.
		String email = "t7login" + System.nanoTime() + "@x.co";
		JSONObject account = registered(email);
		// Creates a class on the server before login, so the final assertions can check that login
		// copied it into the local classes table.
		post("create_new_batch", "api_key", account.getString("api_key"), "tid", account.getString("tid"), "username", email,
				"password", new MyFunctions(RuntimeEnvironment.getApplication()).getMD5("secret1"), "title", "Maths", "batch_code", "M" + System.nanoTime());
		row("", "", "", "1");
		TActivityLogin login = Robolectric.buildActivity(TActivityLogin.class).setup().get();
		EditText user = login.findViewById(R.id.etUsername), pass = login.findViewById(R.id.etPassword);

		// An address without "@" is rejected on the username field with str_register_error2.
		user.setText("t7login.x.co");
		pass.setText("secret1");
		click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.str_register_error2), user.getError().toString());
		user.setText(email);
		// With a valid address but an empty password the error moves to the password field, and no
		// dialog opens at all.
		pass.setText("");
		click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.str_invalid_password), pass.getError().toString());
		assertNull(ShadowDialog.getLatestDialog());

		// A wrong password passes the local checks, and the server's rejection comes back as a
		// toast.
		pass.setText("wrong");
		click(login, R.id.btnLogin);
		TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Incorrect email or password", ShadowToast.getTextOfLatestToast());

		pass.setText("secret1");
		// On success login saves api_key in the default preferences, copies tid, display_name and
		// status into row 1, fills table 13 and stores the server's class in table 3.
		click(login, R.id.btnLogin);
		TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(TActivityHome.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(account.getString("api_key"), PreferenceManager.getDefaultSharedPreferences(login).getString("api_key", ""));
		assertEquals(account.getString("tid"), column("tid"));
		assertEquals("Ms Lee", column("display_name"));
		assertEquals("1", column("status"));
		assertTrue(dba.selectAll13().getCount() > 0);
		Cursor b = dba.selectAll3();
		assertTrue(b.moveToFirst());
		assertEquals("Maths", b.getString(b.getColumnIndex("title")));
	}

	@Test
	public void forgotPasswordOpensTheServersPageInTheBrowser() {
		TActivityLogin login = Robolectric.buildActivity(TActivityLogin.class).setup().get();
		click(login, R.id.tvForgot);
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Constants.FORGOT_PASSWORD, browser.getDataString());
		// The login screen finishes itself after handing off to the browser.
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerWithAPhotoUploadsItCreatesTheAccountMailsAndOpensHome() throws Exception {
		row("", "", "", "1");
		TActivityRegister reg = Robolectric.buildActivity(TActivityRegister.class).setup().get();
		String email = "t7reg" + System.nanoTime() + "@x.co";
		// ids, good, bad and errors are parallel arrays: entry i is one field, a valid value, an
		// invalid one and the message it must raise, e.g. index 3 puts "555" in etMobile and
		// expects str_register_error3.
		int[] ids = {R.id.etFname, R.id.etLname, R.id.etEmail, R.id.etMobile, R.id.etDname, R.id.etPass1, R.id.etPass2, R.id.etReferredBy};
		String[] good = {"Ann", "Lee", email, "5550001111", "Ms Lee", "secret1", "secret1", ""};
		String[] bad = {"", "", "ann.x.co", "555", "", "abc", "other", "abc"};
		int[] errors = {R.string.str_register_error1, R.string.str_register_error1, R.string.str_register_error2, R.string.str_register_error3,
				R.string.str_register_error4, R.string.str_register_error5, R.string.str_register_error5, R.string.str_register_error13};
		// All fields start valid, so each check below fails on exactly one field.
		for (int i = 0; i < ids.length; i++) ((EditText) reg.findViewById(ids[i])).setText(good[i]);
		// Each pass breaks one field, expects its message in the latest dialog, then restores it;
		// etPass2 "other" differs from etPass1 and so also raises str_register_error5.
		for (int i = 0; i < ids.length; i++) {
			((EditText) reg.findViewById(ids[i])).setText(bad[i]);
			click(reg, R.id.btnRegister);
			assertEquals(reg.getString(errors[i]), dialogMessage());
			((EditText) reg.findViewById(ids[i])).setText(good[i]);
		}
		// With every field valid but cbAccept unchecked, register still stops and shows str_atc.
		click(reg, R.id.btnRegister);
		assertEquals(reg.getString(R.string.str_atc), dialogMessage());

		// Writes a real 4 by 4 PNG to external storage, so its length can be compared with what
		// the server serves later.
		File photo = new File(Environment.getExternalStorageDirectory(), "me.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
		click(reg, R.id.btnProfile);
		Intent pick = shadowOf(reg).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Gallery answers the query for the picked uri's path, and the stream supplier answers
		// reads of its bytes, covering both ways the screen may load it.
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		Gallery.path = photo.getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		shadowOf(reg.getContentResolver()).registerInputStreamSupplier(picked, () -> {
			try { return new FileInputStream(photo); } catch (IOException e) { throw new UncheckedIOException(e); }
		});
		// Delivers the picked uri as the result of the ACTION_PICK request.
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		((android.widget.CheckBox) reg.findViewById(R.id.cbAccept)).setChecked(true);
		click(reg, R.id.btnRegister);
		TestServer.waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals(TActivityHome.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

		// The photo is copied under PROFILE_IMAGES_PATH with the stored file name, and TFILES_API
		// serves a file of the same length.
		String name = column("profile_photo_filename");
		assertTrue(new File(Constants.PROFILE_IMAGES_PATH, name).isFile());
		HttpURLConnection served = (HttpURLConnection) new URL(Constants.TFILES_API + name).openConnection();
		assertEquals(photo.length(), served.getInputStream().readAllBytes().length);
		assertEquals(email, column("email_id"));
		assertEquals("0", column("no_of_subscribers"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(reg).getString("api_key", "").isEmpty());

		// Registration only starts TServiceSendEmail; the test runs the service itself and waits
		// for the welcome mail in the outbox.
		Intent mail = shadowOf(reg).getNextStartedService();
		assertEquals(TServiceSendEmail.class.getName(), mail.getComponent().getClassName());
		assertEquals("teacherregister", mail.getStringExtra("template"));
		Robolectric.buildService(TServiceSendEmail.class, mail).create().startCommand(0, 1);
		server.ReplacementServer mails = TestServer.get();
		TestServer.waitFor(() -> mails.outbox.stream().anyMatch(m -> m.get("to").equals(email) && m.get("subject").equals("Welcome to Arch")));
	}

	@Test
	public void verificationSendsTheCodeBySmsAndAcceptsOnlyThatCode() throws Exception {
		JSONObject account = registered("t7ver" + System.nanoTime() + "@x.co");
		// Copies the server's reset code into row 1, since the verification screen texts and
		// checks that code.
		String code = account.getString("reset_code");
		row(account.getString("tid"), code, "5550001111", "1");
		// Counting texts first makes sms.get(texts) the message this screen sends, whatever
		// earlier tests sent.
		int texts = TestServer.get().sms.size();
		// The "SEND" extra set to "1" makes the screen text the code on opening, announced with
		// str_register_info5.
		TActivityVerification ver = Robolectric.buildActivity(TActivityVerification.class, new Intent().putExtra("SEND", "1")).setup().get();
		TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ver.getString(R.string.str_register_info5), ShadowToast.getTextOfLatestToast());
		assertTrue(TestServer.get().sms.get(texts).get("message").endsWith(code));

		((EditText) ver.findViewById(R.id.etDialog1)).setText("5550002222");
		((EditText) ver.findViewById(R.id.etDialog2)).setText(code.equals("000000") ? "111111" : "000000");
		// The entered code differs from the real one: it is "111111" only when the real code is
		// "000000", and "000000" otherwise.
		click(ver, R.id.btnDialog1);
		// The progress dialog stays the latest until the reply arrives, so the test waits for it
		// to be replaced before reading the message.
		TestServer.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals(ver.getString(R.string.str_exception), dialogMessage());

		((EditText) ver.findViewById(R.id.etDialog2)).setText(code);
		// The right code opens login with str_register_info6 and clears reset_code locally.
		click(ver, R.id.btnDialog1);
		TestServer.waitFor(() -> shadowOf(ver).peekNextStartedActivity() != null);
		assertEquals(TActivityLogin.class.getName(), shadowOf(ver).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ver.getString(R.string.str_register_info6), ShadowToast.getTextOfLatestToast());
		assertEquals("", column("reset_code"));
	}

	@Test
	public void cancellingAFailedPushRegistrationTakesTheSpinnerOffTheSplash() {
		// Sets up the same first-run state as the first test, but here the notifications dialog is
		// accepted.
		dba.insert101("1");
		row("", "", "", "0");
		TActivitySplash splash = Robolectric.buildActivity(TActivitySplash.class).setup().get();
		// Accepting shows a spinner while push registration runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// Sends registrationComplete with an empty push_id, the failure case this test is named
		// for; cancelling the dialog that follows must also dismiss the spinner.
		LocalBroadcastManager.getInstance(splash).sendBroadcast(new Intent("registrationComplete").putExtra("push_id", ""));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(spinner.isShowing());
	}
}
