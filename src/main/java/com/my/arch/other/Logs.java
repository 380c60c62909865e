package com.my.arch.other;

import android.util.Log;

/**
 * Debug log. A null message is logged as "null".
 */
public class Logs {

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
