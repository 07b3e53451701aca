package org.jitsi.android.gui.chat;

import org.jitsi.service.osgi.OSGiActivity;

public class ChatActivity extends OSGiActivity {
}
