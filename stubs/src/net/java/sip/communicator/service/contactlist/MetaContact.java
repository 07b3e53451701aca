/*
 * Stand-in for the communicator library's contact (not served by any registry): a chat address
 * reached through one account's provider, with the name shown for it.
 */
package net.java.sip.communicator.service.contactlist;

import net.java.sip.communicator.service.protocol.ProtocolProviderService;

public class MetaContact {
	private final String metaUID;
	private final String address;
	private final ProtocolProviderService provider;
	private String displayName;

	public MetaContact(String metaUID, String address, ProtocolProviderService provider) {
		this.metaUID = metaUID;
		this.address = address;
		this.provider = provider;
		this.displayName = address;
	}

	public String getMetaUID() {
		return metaUID;
	}

	public String getAddress() {
		return address;
	}

	public ProtocolProviderService getProtocolProvider() {
		return provider;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
