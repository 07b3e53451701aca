package org.jitsi.android.gui.util;

import android.os.Environment;

import java.io.File;

/**
 * Paths.
 */
public class P {

	/** The folder for the camera's pictures. */
	public static File getAlbumDir() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "meilifang");
		dir.mkdirs();
		return dir;
	}
}
