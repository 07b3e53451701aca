/*
 * Stand-in for the communicator library's instant messaging operation set (not served by any
 * registry): sends text messages and keeps the conversation with each address.
 */
package net.java.sip.communicator.service.protocol;

import java.util.List;

public interface OperationSetBasicInstantMessaging {

	void sendInstantMessage(String toAddress, String text);

	/** The messages exchanged with the address, oldest first. */
	List<Message> getConversation(String address);
}
