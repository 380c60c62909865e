/*
 * Robolectric tests drive the teacher's home drawer and the screens it opens, each test starting
 * from a teacher registered and logged in at the TestServer and mirrored into the local TDBAdapter
 * tables and the default preferences. The @Before method runs before every test, so each screen
 * finds teachers row 1 and the api_key already in place. Tests click drawer rows by position,
 * build the started activity from the captured Intent, then check both the local row through
 * stored() and the server copy through a fresh login. Results that depend on the server are
 * awaited with TestServer.waitFor conditions rather than a single looper idle.
 */
package com.my.arch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.arch.other.Constants;
import com.my.arch.other.MyFunctions;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.ui.TActivityAbout;
import com.my.arch.teacher.ui.ui.TActivityBatches;
import com.my.arch.teacher.ui.ui.TActivityHome;
import com.my.arch.teacher.ui.ui.TActivityLogin;
import com.my.arch.teacher.ui.ui.TActivityProfile;
import com.my.arch.teacher.ui.ui.TActivityRewards;
import com.my.arch.teacher.ui.ui.TActivitySplash;
import com.my.arch.ui.ActivityBlog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: the teacher's home menu, as a logged-in teacher would use it. Home's tabs, counts and logout: LaunchTest. */
@RunWith(RobolectricTestRunner.class)
public class TeacherHomeTest {

	/**
	 * Hashes passwords with getMD5; every register, login and password check in these tests sends
	 * the hash, never the plain text.
	 */
	private MyFunctions mf;
	private TDBAdapter dba;
	/**
	 * The login response, the source of the values copied into the local teacher row and of the
	 * referral code the rewards test expects.
	 */
	private JSONObject teacher;
	/**
	 * Made unique with System.nanoTime, so each test registers a fresh address rather than one an
	 * earlier test already used.
	 */
	private String email;

	/**
	 * Setting doOutput makes HttpURLConnection send a POST with the form bytes as its body; with a
	 * null form the request is a plain GET. A non-2xx status makes getInputStream throw, so a
	 * missing file fails the calling test.
	 */
	private static byte[] http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return c.getInputStream().readAllBytes();
	}

	/**
	 * Prefixes the endpoint with the teacher API base; kv holds alternating field names and
	 * values, as in the register call below.
	 */
	private static JSONObject post(String endpoint, String... kv) throws Exception {
		return TestServer.post(Constants.TCOMMON_API + endpoint, kv);
	}

	/** A registered teacher, logged in as TActivityLogin leaves teachers row 1, the settings and the api key. */
	@Before
	public void loggedInTeacher() throws Exception {
		// Turns off CloseGuard so cursors left open by stored() and the tests are not reported as
		// leaks.
		dalvik.system.CloseGuard.setEnabled(false);
		TestServer.get();
		mf = new MyFunctions(RuntimeEnvironment.getApplication());
		email = "home" + System.nanoTime() + "@t.example";
		// Register then log in: only the login response carries tid, api_key, referral_code and
		// teacher_code, which the local row needs.
		post("register", "email_id", email, "password", mf.getMD5("secret1"), "timezone", "(GMT-10:00) Hawaii",
				"firstname", "Ann", "lastname", "Lee", "display_name", "Ms Lee", "about_me", "Maths", "phone_number", "5550100");
		teacher = post("login", "username", email, "password", mf.getMD5("secret1"));
		JSONObject t = teacher;
		dba = new TDBAdapter(RuntimeEnvironment.getApplication()).open();
		// insert101 creates the row that selectByID101 reads; the settings test expects its
		// language column to read "1" after French is chosen.
		dba.insert101("0");
		dba.insert9("0", "0");
		// Arguments are positional and must follow insert1's column order; the password is stored
		// hashed so the profile screen's old-password check can compare hashes, and the last "1"
		// is the logged-in status that makes the splash screen open Home in the logout test.
		dba.insert1(t.optString("tid"), email, mf.getMD5("secret1"), "", t.optString("referral_code"), t.optString("timezone"),
				t.optString("firstname"), "", t.optString("lastname"), t.optString("display_name"), "", "", "", "", t.optString("about_me"),
				t.optString("teacher_code"), t.optString("phone_number"), email, "", "", "", "", "", "", "", "",
				"imei", "token", "android", Constants.VERSION, "0", "0", "1", "1");
		// commit() writes synchronously, so the api_key is in the preferences before any activity
		// is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_key", teacher.getString("api_key")).commit();
	}

	/**
	 * Re-queries row 1 on every call, which lets waitFor lambdas see updates written after the
	 * test started; the assertion fails fast if the teacher row is missing.
	 */
	private String stored(String column) {
		Cursor c = dba.selectByID1(1);
		assertTrue(c.moveToFirst());
		return c.getString(c.getColumnIndex(column));
	}

	/** Home, then the drawer's menu entry at this position: the screen it starts, set up. */
	private Activity fromMenu(int position, Class<? extends Activity> screen) {
		// setup() takes the activity through create, start and resume; the item click passes a
		// null view and uses the position as the id.
		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		((ListView) home.findViewById(R.id.listMenu)).performItemClick(null, position, position);
		// Robolectric records the started Intent instead of launching it; getNextStartedActivity
		// also removes it from the queue.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building the screen from the captured Intent hands it the same extras Home put in.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is also an AlertDialog, so it is excluded; otherwise an upload spinner
		// would read as an error message. After a dismiss, isShowing is false and the result is
		// null, which is how a test asserts that no new alert appeared.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? shadowOf(d).getMessage().toString() : null;
	}

	@Test
	public void profileDetailsShowTheStoredOnesAndSaveANewPhoneAndAbout() throws Exception {
		// Drawer position 2 is the profile screen.
		Activity profile = fromMenu(2, TActivityProfile.class);
		assertEquals("Ms Lee", text(profile, R.id.tvDname));
		assertEquals("Ann Lee", text(profile, R.id.tvName));
		assertEquals(email, text(profile, R.id.tvEmail));
		assertEquals("5550100", text(profile, R.id.etMobile));
		assertEquals("Maths", text(profile, R.id.etAbout));
		assertEquals("(GMT-10:00) Hawaii", text(profile, R.id.etTimezone));

		((EditText) profile.findViewById(R.id.etMobile)).setText("5550199");
		((EditText) profile.findViewById(R.id.etAbout)).setText("Maths and physics");
		profile.findViewById(R.id.btnRegister).performClick();
		// phone_number is the polled signal; once it changes, the row has been rewritten, so
		// about_me is read right after without another wait.
		TestServer.waitFor(() -> "5550199".equals(stored("phone_number")));
		assertEquals("Maths and physics", stored("about_me"));
		assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
		// A fresh login reads the server's copy, proving the update reached the server and not
		// only the local row.
		JSONObject again = post("login", "username", email, "password", mf.getMD5("secret1"));
		assertEquals("5550199", again.getString("phone_number"));
		assertEquals("Maths and physics", again.getString("about_me"));
	}

	/** Types the three password fields and presses Change. */
	private static void change(Activity profile, String old, String password, String confirm) {
		((EditText) profile.findViewById(R.id.etPass)).setText(old);
		((EditText) profile.findViewById(R.id.etPass1)).setText(password);
		((EditText) profile.findViewById(R.id.etPass2)).setText(confirm);
		profile.findViewById(R.id.btnChange2).performClick();
		// Idling the main looper runs the work the click posted, so any dialog is showing before
		// the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void passwordChangesTwiceInTheSameScreenAfterTheChecks() throws Exception {
		Activity profile = fromMenu(2, TActivityProfile.class);
		// Mismatched new and confirm fields give error8; a short password gives error9; a wrong
		// old password with matching new fields also gives error8.
		change(profile, "secret1", "newpass1", "newpass2");
		assertEquals(profile.getString(R.string.str_register_error8), dialogMessage());
		change(profile, "secret1", "short", "short");
		assertEquals(profile.getString(R.string.str_register_error9), dialogMessage());
		change(profile, "wrong12", "newpass1", "newpass1");
		assertEquals(profile.getString(R.string.str_register_error8), dialogMessage());
		// Dismissed so that dialogMessage() returns null later unless a new alert is shown.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		change(profile, "secret1", "newpass1", "newpass1");
		TestServer.waitFor(() -> mf.getMD5("newpass1").equals(stored("password")));
		// The old password here is newpass1, so this passes only if the first change updated the
		// stored hash the screen checks against.
		change(profile, "newpass1", "newpass2", "newpass2");
		TestServer.waitFor(() -> mf.getMD5("newpass2").equals(stored("password")));
		assertEquals(null, dialogMessage());
		assertFalse(post("login", "username", email, "password", mf.getMD5("newpass2")).getBoolean("error"));
	}

	/** The gallery behind the picker's content Uri, content://gallery.test/<file path>: the path in _data. */
	public static class Gallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
			c.addRow(new Object[]{uri.getPath()});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Presses the photo button and hands the file back as the gallery picker would. Its bytes come as a stream:
	 * Robolectric's legacy ImageDecoder can't decode a file descriptor on SDK 35.
	 */
	private static void pick(Activity profile, File image) throws Exception {
		profile.findViewById(R.id.btnProfile).performClick();
		Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// The authority is followed by the absolute path, so Gallery's query hands the screen the
		// real file location.
		Uri picked = Uri.parse("content://gallery.test" + image.getAbsolutePath());
		byte[] bytes = Files.readAllBytes(image.toPath());
		// Registers the bytes for this Uri so openInputStream on it returns a stream over them.
		shadowOf(profile.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
		shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
	}

	@Test
	public void profilePhotoIsCopiedUploadedAndStoredWithinTheSizeLimit() throws Exception {
		// Registers Gallery under the authority pick() builds its Uris with; without it the DATA
		// query for the picked Uri has no provider.
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");
		Activity profile = fromMenu(2, TActivityProfile.class);
		File image = new File(profile.getCacheDir(), "picked.png");
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(image)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Kept to compare byte for byte with what the server later serves.
		byte[] png = Files.readAllBytes(image.toPath());

		File big = new File(profile.getCacheDir(), "big.png");
		Files.write(big.toPath(), png);
		try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
			// The file begins with the valid PNG and is then lengthened, so only its size differs
			// from the accepted image.
			r.setLength(5_300_000); // over 5 MB
		}
		pick(profile, big);
		profile.findViewById(R.id.btnChange3).performClick();
		// The oversized upload is refused with an alert, and the photo column stays empty.
		TestServer.waitFor(() -> dialogMessage() != null);
		assertEquals("", stored("profile_photo_filename"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		pick(profile, image);
		profile.findViewById(R.id.btnChange3).performClick();
		// Only a successful upload stores a name, so a .png ending marks completion.
		TestServer.waitFor(() -> stored("profile_photo_filename").endsWith(".png"));
		String name = stored("profile_photo_filename");
		assertEquals("Profile photo updated", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(png, http(Constants.TFILES_API + name, null));
		// The server reports the photo under files/ followed by the stored name.
		assertEquals("files/" + name, post("login", "username", email, "password", mf.getMD5("secret1")).getString("profile_photo_filepath"));
	}

	@Test
	public void settingsSwitchTheAppToFrench() {
		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		((ListView) home.findViewById(R.id.listMenu)).performItemClick(null, 4, 4);
		// Item 1 of the language list is French.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("French", PreferenceManager.getDefaultSharedPreferences(home).getString("list", ""));
		Cursor c = dba.selectByID101(1);
		assertTrue(c.moveToFirst());
		assertEquals("1", c.getString(c.getColumnIndex("language")));

		// A new Home is built because the language applies when a screen is created; its labels
		// and title must now come out in French.
		home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		assertEquals("Abonnés (0)", text(home, R.id.tvSubscribers));
		assertEquals("Tableau de bord", home.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void tipsForTeachersOpensTheTeachersBlog() {
		// Drawer position 3 is the blog.
		ActivityBlog blog = (ActivityBlog) fromMenu(3, ActivityBlog.class);
		assertEquals(Constants.TEACHERS_BLOG, shadowOf((WebView) blog.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("Tips for Teachers", blog.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void connectStudentsCreatesAClassDialsAndMails() {
		// Drawer position 5 is the about screen.
		Activity about = fromMenu(5, TActivityAbout.class);
		about.findViewById(R.id.tvCall).performClick();
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + text(about, R.id.tvCall), dial.getDataString());
		about.findViewById(R.id.tvEmail).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + text(about, R.id.tvEmail), mail.getDataString());
		about.findViewById(R.id.tvCreate).performClick();
		assertEquals(TActivityBatches.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		// Pressing Create both starts the classes screen and finishes the about screen.
		assertTrue(about.isFinishing());
	}

	@Test
	public void rewardsShowTheReferralCodeAndShareTheInvitation() throws Exception {
		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		home.findViewById(R.id.tvRewards).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(TActivityRewards.class.getName(), next.getComponent().getClassName());
		TActivityRewards rewards = Robolectric.buildActivity(TActivityRewards.class, next).setup().get();
		assertEquals(teacher.getString("referral_code"), text(rewards, R.id.tv1));
		// The referral code shown is exactly five characters long.
		assertEquals(5, text(rewards, R.id.tv1).length());

		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.google.android.gm";
		mail.activityInfo.name = "ComposeActivity";
		// Makes a text/plain ACTION_SEND target resolvable; with no resolvable target the share
		// would have nothing to choose from.
		shadowOf(rewards.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		rewards.findViewById(R.id.lr1).performClick();
		Intent chooser = shadowOf(rewards).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The wrapped intent is addressed to the package registered above, so the screen selected
		// it from the query results.
		assertEquals("com.google.android.gm", share.getPackage());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Give it a try"));
	}

	@Test
	public void afterLogoutTheNextStartOpensLogin() throws Exception {
		TActivitySplash splash = Robolectric.buildActivity(TActivitySplash.class).setup().get();
		// The splash screen's decision is awaited, since it may start the next screen after its
		// own setup has returned.
		TestServer.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(TActivityHome.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		TActivityHome home = Robolectric.buildActivity(TActivityHome.class).setup().get();
		((ListView) home.findViewById(R.id.listMenu)).performItemClick(null, 6, 6);
		assertEquals(TActivityLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		TActivitySplash next = Robolectric.buildActivity(TActivitySplash.class).setup().get();
		TestServer.waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
		// A splash started after logout opens Login, so logout changed the stored state the splash
		// screen reads, not just the current screen.
		assertEquals(TActivityLogin.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}
}
