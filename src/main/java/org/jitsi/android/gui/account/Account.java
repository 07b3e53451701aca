package org.jitsi.android.gui.account;

import android.content.Context;

import net.java.sip.communicator.service.protocol.AccountID;
import net.java.sip.communicator.service.protocol.OperationSetAvatar;
import net.java.sip.communicator.service.protocol.ProtocolProviderService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * A chat account of the user and its registered provider.
 */
public class Account {
	private final AccountID accountID;
	private final BundleContext bundleContext;

	public Account(AccountID accountID, BundleContext bundleContext, Context context) {
		this.accountID = accountID;
		this.bundleContext = bundleContext;
	}

	/** The provider of this account, or null when it is not registered. */
	public ProtocolProviderService getProtocolProvider() {
		try {
			for (ServiceReference<ProtocolProviderService> ref
					: bundleContext.getServiceReferences(ProtocolProviderService.class, null)) {
				ProtocolProviderService pps = bundleContext.getService(ref);
				if (pps.getAccountID().getAccountUniqueID().equals(accountID.getAccountUniqueID())) {
					return pps;
				}
			}
		} catch (InvalidSyntaxException e) {
		}
		return null;
	}

	/** The avatar operation set of the account's provider, or null. */
	public OperationSetAvatar getAvatarOpSet() {
		ProtocolProviderService pps = getProtocolProvider();
		return pps == null ? null : pps.getOperationSet(OperationSetAvatar.class);
	}
}
