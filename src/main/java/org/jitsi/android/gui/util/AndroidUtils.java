/*
 * Shows an alert built from title and message resources, with an OK button that only dismisses it.
 */
package org.jitsi.android.gui.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Dialogs.
 */
public class AndroidUtils {

	public static void showAlertDialog(Context context, int title, int message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
