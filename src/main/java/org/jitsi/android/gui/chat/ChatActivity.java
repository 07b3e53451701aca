/*
 * Shows one conversation with a contact and sends typed text to it. onCreate finds the contact by
 * the meta UID passed in the intent, takes the basic instant messaging operation set from the
 * contact's provider, and binds the list view to the message list that operation set returns for
 * the contact's address. Sending goes through the same operation set, after which the list is
 * redrawn and scrolled to its last row. Incoming and outgoing messages use separate row layouts.
 */
package org.jitsi.android.gui.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.java.sip.communicator.service.contactlist.MetaContact;
import net.java.sip.communicator.service.protocol.Message;
import net.java.sip.communicator.service.protocol.OperationSetBasicInstantMessaging;

import org.jitsi.android.gui.AndroidGUIActivator;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

/**
 * The chat with a contact: its name, the conversation, and a typed message sent through the account.
 */
public class ChatActivity extends OSGiActivity implements View.OnClickListener {
	private MetaContact contact;
	private OperationSetBasicInstantMessaging imOpSet;
	/**
	 * Read directly by the adapter, which never copies it; what the list shows after a send
	 * depends on this list.
	 */
	private List<Message> messages;
	private ConversationAdapter adapter;
	private ListView lv_chat;
	private EditText et_write;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// Expects the extra set by ChatSessionManager.getChatIntent; the contact and its provider
		// must exist, because nothing here checks for null.
		contact = AndroidGUIActivator.getContactListService()
				.findMetaContactByMetaUID(getIntent().getStringExtra(ChatSessionManager.CHAT_IDENTIFIER));
		imOpSet = contact.getProtocolProvider().getOperationSet(OperationSetBasicInstantMessaging.class);
		messages = imOpSet.getConversation(contact.getAddress());
		((TextView) findViewById(R.id.tv_title)).setText(contact.getDisplayName());
		lv_chat = (ListView) findViewById(R.id.chatListView);
		adapter = new ConversationAdapter();
		lv_chat.setAdapter(adapter);
		et_write = (EditText) findViewById(R.id.chatWriteText);
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.btn_send:
			// Whitespace-only text trims to empty and is not sent.
			String text = et_write.getText().toString().trim();
			if (TextUtils.isEmpty(text)) {
				return;
			}
			imOpSet.sendInstantMessage(contact.getAddress(), text);
			et_write.setText("");
			adapter.notifyDataSetChanged();
			// Scrolls to the newest row.
			lv_chat.setSelection(messages.size() - 1);
			break;
		}
	}

	private class ConversationAdapter extends BaseAdapter {

		public int getCount() {
			return messages.size();
		}

		public Message getItem(int position) {
			return messages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is incoming and type 1 is outgoing; these must agree with getViewTypeCount so
			// that a recycled view always has the layout that matches its message.
			return getItem(position).isIncoming() ? 0 : 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			boolean incoming = getItem(position).isIncoming();
			if (convertView == null) {
				// Inflated only when there is no view to recycle; the list passes back only views
				// of the same type, so the text view looked up below exists.
				convertView = getLayoutInflater().inflate(
						incoming ? R.layout.chat_incoming_row : R.layout.chat_outgoing_row, parent, false);
			}
			((TextView) convertView.findViewById(incoming ? R.id.incomingMessageView : R.id.outgoingMessageView))
					.setText(getItem(position).getContent());
			return convertView;
		}
	}
}
