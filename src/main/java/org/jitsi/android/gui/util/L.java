/*
 * Writes info-level log lines, under a fixed app tag unless a tag is passed.
 */
package org.jitsi.android.gui.util;

import android.util.Log;

/**
 * Log.
 */
public class L {
	private static final String TAG = "meilifang";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
