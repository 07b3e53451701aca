/*
 * Stand-in for the communicator library's account id (not served by any registry): a user of a
 * protocol, known by its unique id "protocol:user".
 */
package net.java.sip.communicator.service.protocol;

public class AccountID {
	private final String protocolName;
	private final String userID;

	public AccountID(String protocolName, String userID) {
		this.protocolName = protocolName;
		this.userID = userID;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public String getUserID() {
		return userID;
	}

	public String getAccountUniqueID() {
		return protocolName + ":" + userID;
	}
}
