package com.my.arch.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Helpers shared by both roles: dialogs and toasts, network state, timestamps in the form
 * "yyyy-MM-dd HH:mm:ss", files and bitmaps, and the class invitation.
 */
public class MyFunctions {

	static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss";
	Context context;

	public MyFunctions(Context context) {
		this.context = context;
	}

	/**
	 * A dialog needs an activity window; from a service the message is shown as a toast.
	 */
	public void showDialog(String title, String msg) {
		if (!(context instanceof Activity)) {
			showToast(msg);
			return;
		}
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Safe to call from worker threads: the toast is shown on the main thread.
	 */
	public void showToast(final String msg) {
		Runnable show = new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) show.run();
		else new Handler(Looper.getMainLooper()).post(show);
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public String getTimestamp() {
		return new SimpleDateFormat(TIMESTAMP, Locale.ENGLISH).format(new Date());
	}

	public String getTimestamp(String zone) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP, Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone(zone));
		return sdf.format(new Date());
	}

	public String getMD5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The phone's device id, or the Android id where the phone's is not given to the app.
	 */
	public String getImei() {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		if (id == null) id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id;
	}

	/** month is 1-12 and hour 0-23; seconds are 00. */
	public String convertToTimestamp(int year, int month, int day, int hour, int minute) {
		return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:00", year, month, day, hour, minute);
	}

	/**
	 * -1 if ts is earlier than now, 0 if they are equal, 1 if ts is later.
	 */
	public int findDifference(String now, String ts) {
		return parse(ts, TIMESTAMP).compareTo(parse(now, TIMESTAMP));
	}

	public String getDateOnly(String ts) {
		return ts.substring(8, 10);
	}

	public String getMonthOnly(String ts) {
		return ts.substring(5, 7);
	}

	/** month is 1-12. */
	public String getMonthWords(int month) {
		return new DateFormatSymbols().getMonths()[month - 1];
	}

	public String getYearOnly(String ts) {
		return ts.substring(0, 4);
	}

	public String getTime(String ts) {
		return reformat(ts, TIMESTAMP, "hh:mm a");
	}

	public String getDate1(String ts) {
		return reformat(ts, TIMESTAMP, "dd MMM yyyy");
	}

	/** The weekday of a "yyyy-MM-dd" date. */
	public String getDay(String date) {
		return reformat(date, "yyyy-MM-dd", "EEEE");
	}

	public String getReadableDateTime(String ts) {
		return reformat(ts, TIMESTAMP, "dd MMM yyyy, hh:mm a");
	}

	private String reformat(String value, String from, String to) {
		return new SimpleDateFormat(to).format(parse(value, from));
	}

	private Date parse(String value, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The extension without the dot, or "" if the name has none. */
	public String getFileExt(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	public String getRealPathFromURI(String uriString) {
		return getPath(context, Uri.parse(uriString));
	}

	/**
	 * The file path behind a file: or content: uri, or null if the provider gives none.
	 */
	public String getPath(Context c, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		String path = null;
		Cursor cursor = c.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	/**
	 * Decodes the image at a reduced size, so that its longer side is at most 1024 pixels.
	 */
	public Bitmap compressImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int size = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		while (size / (options.inSampleSize * 2) >= 1024) options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public Bitmap getImageBitamp(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Writes the bitmap to dirPath/fileName, as PNG for a .png name and as JPEG otherwise.
	 */
	public boolean saveBitmapToSDBoolean(Bitmap bmp, String dirPath, String fileName) {
		File dir = new File(dirPath);
		dir.mkdirs();
		Bitmap.CompressFormat format = fileName.toLowerCase(Locale.ENGLISH).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			boolean saved = bmp.compress(format, 90, out);
			out.close();
			return saved;
		} catch (IOException e) {
			return false;
		}
	}

	/** The bitmap cut to a circle. */
	public Bitmap getRoundedBitmapnow(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * Shares the invitation to subscribe to the class through the app the teacher picks.
	 */
	public void inviteDialog(String title, String batch_code) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, Constants.INVITE_GMAIL_SUBJECT);
		share.putExtra(Intent.EXTRA_TEXT, Constants.getTvGeneral(batch_code));
		context.startActivity(Intent.createChooser(share, "Invite to " + title));
	}

	/**
	 * Fades an image in the first time its uri is displayed.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		static final Set<String> displayed = Collections.synchronizedSet(new HashSet<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && view != null && displayed.add(imageUri)) {
				FadeInBitmapDisplayer.animate(view, 500);
			}
		}
	}
}
