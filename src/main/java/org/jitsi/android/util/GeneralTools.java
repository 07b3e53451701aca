/*
 * Masks the middle of phone numbers and encodes bitmaps as JPEG bytes.
 */
package org.jitsi.android.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Small helpers.
 */
public class GeneralTools {

	/** 13812345678 -> 138****5678. */
	public static String replacePhoneByStar(String phone) {
		// Null input, or input shorter than 11 characters, comes back unchanged.
		if (phone == null || phone.length() < 11) {
			return phone;
		}
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 80, so the encoding is lossy.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
}
