package org.jitsi.android.gui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Pictures read small.
 */
public class Utils {
	private static final int ICON_SIZE = 400;

	/** The picture at path, read at about ICON_SIZE pixels on its longer side. */
	public static Bitmap AbbreviationsIcon(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= ICON_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
