/*
 * Writes a byte array to a file, creating missing parent folders, and reads a whole file back as
 * text in the platform charset; I/O errors are printed, not thrown.
 */
package org.jitsi.android.gui.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Whole files as bytes or text.
 */
public class FileUtils {

	public static void writeBytes(File file, byte[] data) {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String readFile(File file) {
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int n = 0;
			// One read may return fewer bytes than asked for, so the loop repeats until the
			// buffer, sized from the file length, is full.
			while (n < data.length) {
				n += in.read(data, n, data.length - n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(data);
	}
}
