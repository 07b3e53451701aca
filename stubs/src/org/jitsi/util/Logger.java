/*
 * Stand-in for the Jitsi utility library's logger (not served by any registry): logs to Android's log.
 */
package org.jitsi.util;

import android.util.Log;

public class Logger {
	private final String tag;

	protected Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	public boolean isDebugEnabled() {
		return Log.isLoggable(tag, Log.DEBUG);
	}

	public void debug(Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public void warn(Object msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public void error(Object msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public void error(Object msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
