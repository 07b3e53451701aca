/*
 * Stand-in for the communicator library's contact list (not served by any registry): the contacts
 * are kept in memory in one root group; its bundle activator registers it in OSGi.
 */
package net.java.sip.communicator.impl.contactlist;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.sip.communicator.service.contactlist.MetaContact;
import net.java.sip.communicator.service.contactlist.MetaContactGroup;
import net.java.sip.communicator.service.contactlist.MetaContactListService;
import net.java.sip.communicator.service.protocol.ProtocolProviderService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class MetaContactListServiceImpl implements MetaContactListService, MetaContactGroup, BundleActivator {
	private final List<MetaContact> contacts = new CopyOnWriteArrayList<MetaContact>();

	public void start(BundleContext context) {
		context.registerService(MetaContactListService.class, this, null);
	}

	public void stop(BundleContext context) {
	}

	public MetaContactGroup getRoot() {
		return this;
	}

	public Iterator<MetaContact> getChildContacts() {
		return contacts.iterator();
	}

	public Iterator<MetaContact> findAllMetaContactsForAddress(String address) {
		List<MetaContact> found = new ArrayList<MetaContact>();
		for (MetaContact contact : contacts) {
			if (contact.getAddress().equals(address)) {
				found.add(contact);
			}
		}
		return found.iterator();
	}

	public MetaContact findMetaContactByMetaUID(String metaUID) {
		for (MetaContact contact : contacts) {
			if (contact.getMetaUID().equals(metaUID)) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * The group argument is ignored and every contact joins the root, unlike the communicator
	 * library, which adds it to the group given.
	 */
	public MetaContact createMetaContact(ProtocolProviderService provider, MetaContactGroup group, String address) {
		MetaContact contact = new MetaContact(UUID.randomUUID().toString(), address, provider);
		contacts.add(contact);
		return contact;
	}

	public void renameMetaContact(MetaContact contact, String newName) {
		contact.setDisplayName(newName);
	}
}
