/*
 * Reads and writes string and boolean entries in one private preferences file; each save commits
 * synchronously, and a missing string reads as empty.
 */
package org.jitsi.android.gui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's preferences: the same file that OSGiActivity.getUserSp() reads.
 */
public class SPUtils {
	public static final String FILE_NAME = "user_info";

	public static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void saveString(Context context, String key, String value) {
		getSp(context).edit().putString(key, value).commit();
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).commit();
	}

	public static String getString(Context context, String key) {
		return getSp(context).getString(key, "");
	}
}
