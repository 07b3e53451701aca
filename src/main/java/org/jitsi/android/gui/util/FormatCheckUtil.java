package org.jitsi.android.gui.util;

/**
 * Checks of what the user types.
 */
public class FormatCheckUtil {

	/** 11 digits starting with 1. */
	public static boolean checkMobile(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/** 6 to 15 characters. */
	public static boolean checkPassword(String password) {
		return password != null && password.matches("\\S{6,15}");
	}
}
