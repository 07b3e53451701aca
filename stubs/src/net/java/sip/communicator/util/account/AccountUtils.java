/*
 * Stand-in for the communicator library's account helpers (not served by any registry): the
 * accounts, providers and factories found in the OSGi registry.
 */
package net.java.sip.communicator.util.account;

import java.util.ArrayList;
import java.util.List;

import net.java.sip.communicator.service.protocol.AccountID;
import net.java.sip.communicator.service.protocol.ProtocolProviderFactory;
import net.java.sip.communicator.service.protocol.ProtocolProviderService;
import net.java.sip.communicator.util.UtilActivator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class AccountUtils {

	/** The accounts installed by the factories of all protocols. */
	public static List<AccountID> getStoredAccounts() {
		List<AccountID> accounts = new ArrayList<AccountID>();
		for (ProtocolProviderFactory factory : services(ProtocolProviderFactory.class, null)) {
			accounts.addAll(factory.getRegisteredAccounts());
		}
		return accounts;
	}

	/** The providers of the accounts now registered. */
	public static List<ProtocolProviderService> getRegisteredProviders() {
		List<ProtocolProviderService> providers = new ArrayList<ProtocolProviderService>();
		for (ProtocolProviderService provider : services(ProtocolProviderService.class, null)) {
			if (provider.isRegistered()) {
				providers.add(provider);
			}
		}
		return providers;
	}

	/** The factory of the protocol, or null. */
	public static ProtocolProviderFactory getProtocolProviderFactory(String protocolName) {
		List<ProtocolProviderFactory> factories = services(ProtocolProviderFactory.class,
				"(" + ProtocolProviderFactory.PROTOCOL + "=" + protocolName + ")");
		return factories.isEmpty() ? null : factories.get(0);
	}

	private static <T> List<T> services(Class<T> type, String filter) {
		BundleContext context = UtilActivator.bundleContext;
		List<T> services = new ArrayList<T>();
		try {
			for (ServiceReference<T> ref : context.getServiceReferences(type, filter)) {
				services.add(context.getService(ref));
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		return services;
	}
}
