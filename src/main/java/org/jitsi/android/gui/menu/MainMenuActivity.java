package org.jitsi.android.gui.menu;

import org.jitsi.service.osgi.OSGiActivity;

/**
 * Base of the screens reached from the main menu.
 */
public class MainMenuActivity extends OSGiActivity {
}
