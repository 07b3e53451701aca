/*
 * Bridges OSGi to the screens: the framework calls start and stop, which set and clear a static
 * bundle context, and the static getters look services up through it.
 */
package org.jitsi.android.gui;

import net.java.sip.communicator.service.contactlist.MetaContactListService;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The app's bundle: keeps the OSGi context and finds the services the screens use.
 */
public class AndroidGUIActivator implements BundleActivator {
	public static BundleContext bundleContext;

	public void start(BundleContext context) {
		bundleContext = context;
	}

	public void stop(BundleContext context) {
		bundleContext = null;
	}

	public static MetaContactListService getContactListService() {
		return getService(MetaContactListService.class);
	}

	public static ConfigurationService getConfigurationService() {
		return getService(ConfigurationService.class);
	}

	/**
	 * Returns null when no service of the type is registered; needs start to have run, because
	 * bundleContext is null otherwise.
	 */
	private static <T> T getService(Class<T> type) {
		ServiceReference<T> ref = bundleContext.getServiceReference(type);
		return ref == null ? null : bundleContext.getService(ref);
	}
}
