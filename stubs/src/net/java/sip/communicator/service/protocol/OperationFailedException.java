/*
 * Stand-in for the communicator library's exception of a failed protocol operation (not served by
 * any registry).
 */
package net.java.sip.communicator.service.protocol;

public class OperationFailedException extends Exception {

	public OperationFailedException(String message) {
		super(message);
	}
}
