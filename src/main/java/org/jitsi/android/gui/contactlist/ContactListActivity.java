package org.jitsi.android.gui.contactlist;

import org.jitsi.service.osgi.OSGiActivity;

public class ContactListActivity extends OSGiActivity {
}
