package org.jitsi.android.gui.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves pictures.
 */
public class BitmapUtils {

	/** Saves the bitmap as a JPEG named name in the app's cache; returns its path. */
	public static String saveImg(Context context, Bitmap bitmap, String name) throws IOException {
		File file = new File(context.getCacheDir(), name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file.getAbsolutePath();
	}
}
