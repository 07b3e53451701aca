/*
 * Stand-in for the communicator library's contact group (not served by any registry).
 */
package net.java.sip.communicator.service.contactlist;

import java.util.Iterator;

public interface MetaContactGroup {

	Iterator<MetaContact> getChildContacts();
}
