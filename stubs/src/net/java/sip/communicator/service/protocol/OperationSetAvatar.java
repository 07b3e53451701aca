/*
 * Stand-in for the communicator library's avatar operation set (not served by any registry).
 */
package net.java.sip.communicator.service.protocol;

public interface OperationSetAvatar {

	/** Publishes the account's new avatar image. */
	void setAvatar(byte[] avatar);
}
