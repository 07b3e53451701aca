package org.jitsi.android.gui.chat;

import android.content.Intent;

import net.java.sip.communicator.service.contactlist.MetaContact;

import org.jitsi.android.JitsiApplication;

/**
 * Opens the chats with contacts.
 */
public class ChatSessionManager {
	/** The extra of the chat intent: the contact's meta UID. */
	public static final String CHAT_IDENTIFIER = "ChatIdentifier";

	/** The intent that opens the chat with the contact, or null without one. */
	public static Intent getChatIntent(MetaContact contact) {
		if (contact == null) {
			return null;
		}
		return new Intent(JitsiApplication.getInstance(), ChatActivity.class)
				.putExtra(CHAT_IDENTIFIER, contact.getMetaUID());
	}
}
