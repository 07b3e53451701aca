/*
 * Stand-in for the communicator library's logger (not served by any registry): the utility
 * library's logger under the communicator's name.
 */
package net.java.sip.communicator.util;

public class Logger extends org.jitsi.util.Logger {

	private Logger(String tag) {
		super(tag);
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}
}
