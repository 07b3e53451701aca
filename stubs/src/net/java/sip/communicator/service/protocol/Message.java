/*
 * Stand-in for the communicator library's instant message (not served by any registry).
 */
package net.java.sip.communicator.service.protocol;

public class Message {
	private final String content;
	private final boolean incoming;

	public Message(String content, boolean incoming) {
		this.content = content;
		this.incoming = incoming;
	}

	public String getContent() {
		return content;
	}

	/** True for a message received from the other side, false for one sent. */
	public boolean isIncoming() {
		return incoming;
	}
}
