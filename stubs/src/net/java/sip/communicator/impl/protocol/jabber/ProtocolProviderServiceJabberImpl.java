/*
 * Stand-in for the communicator library's Jabber provider and the chat server behind it (not
 * served by any registry, no network): the account is registered at once, its avatar and the
 * messages it sends are kept here, each in the conversation with its address.
 */
package net.java.sip.communicator.impl.protocol.jabber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.sip.communicator.service.protocol.AccountID;
import net.java.sip.communicator.service.protocol.Message;
import net.java.sip.communicator.service.protocol.OperationSetAvatar;
import net.java.sip.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.sip.communicator.service.protocol.ProtocolProviderService;

public class ProtocolProviderServiceJabberImpl
		implements ProtocolProviderService, OperationSetAvatar, OperationSetBasicInstantMessaging {
	private final AccountID accountID;
	private final Map<String, List<Message>> conversations = new HashMap<String, List<Message>>();
	private volatile boolean registered = true;
	private byte[] avatar;

	ProtocolProviderServiceJabberImpl(AccountID accountID) {
		this.accountID = accountID;
	}

	public AccountID getAccountID() {
		return accountID;
	}

	public boolean isRegistered() {
		return registered;
	}

	void unregister() {
		registered = false;
	}

	public <T> T getOperationSet(Class<T> opsetClass) {
		return opsetClass.isInstance(this) ? opsetClass.cast(this) : null;
	}

	public synchronized void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}

	public synchronized void sendInstantMessage(String toAddress, String text) {
		getConversation(toAddress).add(new Message(text, false));
	}

	public synchronized List<Message> getConversation(String address) {
		List<Message> messages = conversations.get(address);
		if (messages == null) {
			messages = new ArrayList<Message>();
			conversations.put(address, messages);
		}
		return messages;
	}
}
