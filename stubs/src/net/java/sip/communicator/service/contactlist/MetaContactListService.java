/*
 * Stand-in for the communicator library's contact list service (not served by any registry).
 */
package net.java.sip.communicator.service.contactlist;

import java.util.Iterator;

import net.java.sip.communicator.service.protocol.ProtocolProviderService;

public interface MetaContactListService {

	MetaContactGroup getRoot();

	Iterator<MetaContact> findAllMetaContactsForAddress(String address);

	MetaContact findMetaContactByMetaUID(String metaUID);

	MetaContact createMetaContact(ProtocolProviderService provider, MetaContactGroup group, String address)
			throws MetaContactListException;

	void renameMetaContact(MetaContact contact, String newName);
}
