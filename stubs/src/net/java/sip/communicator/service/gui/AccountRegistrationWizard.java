/*
 * Stand-in for the communicator library's account registration wizard (not served by any
 * registry): signs an account of its protocol in.
 */
package net.java.sip.communicator.service.gui;

import net.java.sip.communicator.service.protocol.OperationFailedException;
import net.java.sip.communicator.service.protocol.ProtocolProviderService;

public interface AccountRegistrationWizard {

	String getProtocolName();

	/** Whether the wizard edits an existing account rather than adding one. */
	void setModification(boolean isModification);

	/** Installs the account and returns its registered provider. */
	ProtocolProviderService signin(String userName, String password) throws OperationFailedException;
}
