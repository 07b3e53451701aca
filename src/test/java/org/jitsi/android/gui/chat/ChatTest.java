package org.jitsi.android.gui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.java.sip.communicator.service.contactlist.MetaContact;
import net.java.sip.communicator.service.contactlist.MetaContactListService;
import net.java.sip.communicator.service.gui.AccountRegistrationWizard;
import net.java.sip.communicator.service.protocol.AccountID;
import net.java.sip.communicator.service.protocol.ProtocolProviderService;
import net.java.sip.communicator.util.account.AccountUtils;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.AndroidGUIActivator;
import org.jitsi.android.gui.contactlist.ContactListActivity;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.robolectric.Robolectric;

public class ChatTest extends ScreenTestBase {

	/** Signs the user's chat account in through the "Jabber" wizard the app's framework registers. */
	private ProtocolProviderService signIn(String user) throws Exception {
		BundleContext context = JitsiApplication.getInstance().getBundleContext();
		for (ServiceReference<AccountRegistrationWizard> ref
				: context.getServiceReferences(AccountRegistrationWizard.class, null)) {
			AccountRegistrationWizard wizard = context.getService(ref);
			if (wizard.getProtocolName().equals("Jabber")) {
				return wizard.signin(user + "@203.0.113.10", "123456");
			}
		}
		throw new AssertionError("no Jabber wizard");
	}

	@Test
	public void signedInAccountIsStoredRegisteredAndRemovable() throws Exception {
		ProtocolProviderService pps = signIn("1");
		assertEquals(signIn("1"), pps);
		AccountID account = AccountUtils.getStoredAccounts().get(0);
		assertEquals(1, AccountUtils.getStoredAccounts().size());
		assertEquals("Jabber:1@203.0.113.10", account.getAccountUniqueID());
		assertEquals(pps, AccountUtils.getRegisteredProviders().get(0));
		String prefix = "net.java.sip.communicator.impl.gui.accounts";
		String name = AndroidGUIActivator.getConfigurationService().getPropertyNamesByPrefix(prefix, true).get(0);
		assertEquals(account.getAccountUniqueID(), AndroidGUIActivator.getConfigurationService().getString(name));

		assertTrue(AccountUtils.getProtocolProviderFactory("Jabber").uninstallAccount(account));
		assertTrue(AccountUtils.getStoredAccounts().isEmpty());
		assertTrue(AccountUtils.getRegisteredProviders().isEmpty());
		assertTrue(AndroidGUIActivator.getConfigurationService().getPropertyNamesByPrefix(prefix, true).isEmpty());
	}

	@Test
	public void contactListOpensChatWhereSentMessageShows() throws Exception {
		ProtocolProviderService pps = signIn("1");
		MetaContactListService contacts = AndroidGUIActivator.getContactListService();
		MetaContact contact = contacts.createMetaContact(pps, contacts.getRoot(), "7@203.0.113.10");
		contacts.renameMetaContact(contact, "小美");

		ContactListActivity list = Robolectric.setupActivity(ContactListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.contactListView);
		assertEquals("小美", lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		assertEquals("小美", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
		TextView write = (TextView) chat.findViewById(R.id.chatWriteText);
		chat.findViewById(R.id.btn_send).performClick();
		write.setText(" 明天下午有空吗 ");
		chat.findViewById(R.id.btn_send).performClick();
		ListView conversation = (ListView) chat.findViewById(R.id.chatListView);
		assertEquals(1, conversation.getAdapter().getCount());
		TextView row = (TextView) conversation.getAdapter().getView(0, null, conversation)
				.findViewById(R.id.outgoingMessageView);
		assertEquals("明天下午有空吗", row.getText().toString());
		assertEquals("", write.getText().toString());
	}
}
