/*
 * Stand-in for the communicator library's protocol provider (not served by any registry): one
 * signed-in chat account and the operation sets it offers.
 */
package net.java.sip.communicator.service.protocol;

public interface ProtocolProviderService {

	AccountID getAccountID();

	boolean isRegistered();

	/** The operation set of the given type this provider offers, or null. */
	<T> T getOperationSet(Class<T> opsetClass);
}
