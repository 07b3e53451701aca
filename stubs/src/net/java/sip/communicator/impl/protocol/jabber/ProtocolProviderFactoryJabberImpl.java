/*
 * Stand-in for the communicator library's Jabber bundle (not served by any registry): the "Jabber"
 * provider factory and registration wizard. An account is kept in the configuration under
 * net.java.sip.communicator.impl.gui.accounts.accN = its unique id, and its provider is registered
 * in OSGi at once (the chat server is a stand-in: see ProtocolProviderServiceJabberImpl). The
 * accounts stored by an earlier run are registered again at start.
 */
package net.java.sip.communicator.impl.protocol.jabber;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.sip.communicator.service.gui.AccountRegistrationWizard;
import net.java.sip.communicator.service.protocol.AccountID;
import net.java.sip.communicator.service.protocol.ProtocolProviderFactory;
import net.java.sip.communicator.service.protocol.ProtocolProviderService;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ProtocolProviderFactoryJabberImpl implements ProtocolProviderFactory, BundleActivator {
	static final String PROTOCOL_NAME = "Jabber";
	private static final String ACCOUNTS_PREFIX = "net.java.sip.communicator.impl.gui.accounts";

	private final Map<String, ServiceRegistration<ProtocolProviderService>> registrations
			= new LinkedHashMap<String, ServiceRegistration<ProtocolProviderService>>();
	private final Map<String, ProtocolProviderServiceJabberImpl> providers
			= new LinkedHashMap<String, ProtocolProviderServiceJabberImpl>();
	private BundleContext context;
	private ConfigurationService config;

	public void start(BundleContext context) {
		this.context = context;
		config = context.getService(context.getServiceReference(ConfigurationService.class));
		context.registerService(ProtocolProviderFactory.class, this, protocolProperty());
		context.registerService(AccountRegistrationWizard.class, new AccountRegistrationWizard() {
			public String getProtocolName() {
				return PROTOCOL_NAME;
			}

			// Ignored here: every signin installs a new account or returns the one already
			// installed, where the communicator library's wizard would edit the existing account.
			public void setModification(boolean isModification) {
			}

			// The password is ignored and no server is contacted, unlike the communicator
			// library's wizard, which keeps the password and signs in over the network.
			public ProtocolProviderService signin(String userName, String password) {
				return installAccount(userName);
			}
		}, null);
		for (String name : config.getPropertyNamesByPrefix(ACCOUNTS_PREFIX, true)) {
			String uid = config.getString(name);
			if (uid.startsWith(PROTOCOL_NAME + ":")) {
				load(new AccountID(PROTOCOL_NAME, uid.substring(PROTOCOL_NAME.length() + 1)));
			}
		}
	}

	public void stop(BundleContext context) {
	}

	/** Stores the user's account and registers its provider; an account already installed is kept. */
	synchronized ProtocolProviderService installAccount(String userID) {
		AccountID accountID = new AccountID(PROTOCOL_NAME, userID);
		ProtocolProviderService pps = providers.get(accountID.getAccountUniqueID());
		if (pps != null) {
			return pps;
		}
		config.setProperty(ACCOUNTS_PREFIX + ".acc" + System.currentTimeMillis(), accountID.getAccountUniqueID());
		return load(accountID);
	}

	/**
	 * The provider counts as registered from the moment it is built, with no connection made,
	 * unlike the communicator library.
	 */
	private synchronized ProtocolProviderService load(AccountID accountID) {
		ProtocolProviderServiceJabberImpl pps = new ProtocolProviderServiceJabberImpl(accountID);
		providers.put(accountID.getAccountUniqueID(), pps);
		registrations.put(accountID.getAccountUniqueID(),
				context.registerService(ProtocolProviderService.class, pps, protocolProperty()));
		return pps;
	}

	public synchronized List<AccountID> getRegisteredAccounts() {
		List<AccountID> accounts = new ArrayList<AccountID>();
		for (ProtocolProviderService pps : providers.values()) {
			accounts.add(pps.getAccountID());
		}
		return accounts;
	}

	public synchronized boolean uninstallAccount(AccountID accountID) {
		String uid = accountID.getAccountUniqueID();
		ProtocolProviderServiceJabberImpl pps = providers.remove(uid);
		if (pps == null) {
			return false;
		}
		pps.unregister();
		registrations.remove(uid).unregister();
		for (String name : config.getPropertyNamesByPrefix(ACCOUNTS_PREFIX, true)) {
			if (uid.equals(config.getString(name))) {
				config.setProperty(name, null);
			}
		}
		return true;
	}

	private static Hashtable<String, Object> protocolProperty() {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(PROTOCOL, PROTOCOL_NAME);
		return properties;
	}
}
