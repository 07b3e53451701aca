/*
 * Stand-in for the communicator library's contact list exception (not served by any registry).
 */
package net.java.sip.communicator.service.contactlist;

public class MetaContactListException extends RuntimeException {

	public MetaContactListException(String message) {
		super(message);
	}
}
