/*
 * Follows the chat button of a project detail screen through three cases. Logged out, it opens
 * LoginActivity. Logged in with no chat account, it shows the "chat account creation failed"
 * toast. With a Jabber account signed in through the framework's registration wizard, it opens
 * ChatActivity and creates a contact named after the project's artificer. The test then opens that
 * contact from ContactListActivity. It checks that an empty message adds nothing, and that a
 * padded message is sent trimmed and clears the input.
 */
package org.jitsi.android.gui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.java.sip.communicator.service.contactlist.MetaContact;
import net.java.sip.communicator.service.gui.AccountRegistrationWizard;
import net.java.sip.communicator.service.protocol.ProtocolProviderService;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.AndroidGUIActivator;
import org.jitsi.android.gui.contactlist.ContactListActivity;
import org.jitsi.android.gui.store.LoginActivity;
import org.jitsi.android.gui.store.ProjectDetailsActivity;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends ScreenTestBase {

	/** Signs the user's chat account in through the "Jabber" wizard the app's framework registers. */
	private ProtocolProviderService signIn(String user) throws Exception {
		BundleContext context = JitsiApplication.getInstance().getBundleContext();
		// Registration wizards are OSGi services. The first one whose protocol name is Jabber is
		// used, and if none is found the test fails.
		for (ServiceReference<AccountRegistrationWizard> ref
				: context.getServiceReferences(AccountRegistrationWizard.class, null)) {
			AccountRegistrationWizard wizard = context.getService(ref);
			if (wizard.getProtocolName().equals("Jabber")) {
				// The account is the given user id at the chat host, with the seeded password.
				return wizard.signin(user + "@203.0.113.10", "123456");
			}
		}
		throw new AssertionError("no Jabber wizard");
	}

	@Test
	public void projectDetailsChatCreatesTheArtificersContactWhereSentMessageShows() throws Exception {
		ProjectDetailsActivity details = Robolectric.buildActivity(ProjectDetailsActivity.class,
				new Intent().putExtra("project_id", "1").putExtra("cover", "c")).setup().get();
		TextView artificer = (TextView) details.findViewById(R.id.tv_user_name);
		// The artificer's name comes from the server's project data, so seeing it means the
		// details have loaded.
		waitFor(() -> "陈晓雯".equals(artificer.getText().toString()));
		details.findViewById(R.id.rl_to_chat_area).performClick();// logged out, it asks for the login
		assertEquals(LoginActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		logIn();
		details.findViewById(R.id.rl_to_chat_area).performClick();// no chat account signed in: said, no chat
		assertEquals("聊天账号创建失败", ShadowToast.getTextOfLatestToast());
		signIn("1");
		details.findViewById(R.id.rl_to_chat_area).performClick();
		Intent fromDetails = shadowOf(details).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), fromDetails.getComponent().getClassName());
		// The contact was created under the artificer's chat address and carries the name shown on
		// the detail screen.
		MetaContact contact = AndroidGUIActivator.getContactListService()
				.findAllMetaContactsForAddress("artificer1@203.0.113.10").next();
		assertEquals("陈晓雯", contact.getDisplayName());

		ContactListActivity list = Robolectric.setupActivity(ContactListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.contactListView);
		// The contact list adapter's items are display names.
		assertEquals("陈晓雯", lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		assertEquals("陈晓雯", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
		TextView write = (TextView) chat.findViewById(R.id.chatWriteText);
		// This first send has an empty field and adds nothing, as the count of 1 below shows.
		chat.findViewById(R.id.btn_send).performClick();
		write.setText(" 明天下午有空吗 ");
		chat.findViewById(R.id.btn_send).performClick();
		ListView conversation = (ListView) chat.findViewById(R.id.chatListView);
		assertEquals(1, conversation.getAdapter().getCount());
		TextView row = (TextView) conversation.getAdapter().getView(0, null, conversation)
				.findViewById(R.id.outgoingMessageView);
		// Leading and trailing spaces are trimmed from the sent text.
		assertEquals("明天下午有空吗", row.getText().toString());
		assertEquals("", write.getText().toString());
	}
}
