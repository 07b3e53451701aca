/*
 * Stand-in for the communicator library's provider factory (not served by any registry): installs
 * and removes the accounts of one protocol; registered in OSGi with the property PROTOCOL.
 */
package net.java.sip.communicator.service.protocol;

import java.util.List;

public interface ProtocolProviderFactory {
	/** The service property naming the protocol of a factory or provider. */
	String PROTOCOL = "PROTOCOL_NAME";

	List<AccountID> getRegisteredAccounts();

	/** Removes the account and unregisters its provider; false if it was not installed. */
	boolean uninstallAccount(AccountID accountID);
}
