/*
 * Shows short toasts from either text or a string resource ID.
 */
package org.jitsi.android.gui.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts.
 */
public class T {

	public static void showShort(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The int is a string resource ID, not a number to print.
	 */
	public static void showShort(Context context, int message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
