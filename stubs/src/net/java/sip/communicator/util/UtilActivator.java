/*
 * Stand-in for the communicator library's utility bundle (not served by any registry): keeps the
 * OSGi context the helpers look services up in.
 */
package net.java.sip.communicator.util;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class UtilActivator implements BundleActivator {
	public static BundleContext bundleContext;

	public void start(BundleContext context) {
		bundleContext = context;
	}

	public void stop(BundleContext context) {
		bundleContext = null;
	}
}
