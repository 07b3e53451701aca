/*
 * Lists the chat contacts found directly under the root of the meta contact list and opens a chat
 * when one is tapped. The list is rebuilt in onResume, so returning to the screen shows the
 * current contacts.
 */
package org.jitsi.android.gui.contactlist;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.java.sip.communicator.service.contactlist.MetaContact;

import org.jitsi.android.gui.AndroidGUIActivator;
import org.jitsi.android.gui.chat.ChatSessionManager;
import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

/**
 * The chat contacts by name; a tap opens the chat with the contact.
 */
public class ContactListActivity extends OSGiActivity implements AdapterView.OnItemClickListener {
	/**
	 * Kept parallel to names: entry i in each list is the same contact, so a tapped row position
	 * indexes this list.
	 */
	private final List<MetaContact> contacts = new ArrayList<MetaContact>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);
		((TextView) findViewById(R.id.tv_title)).setText("消息");
		findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv = (ListView) findViewById(R.id.contactListView);
		// The adapter wraps names itself, so after names is edited only notifyDataSetChanged is
		// needed.
		adapter = new ArrayAdapter<String>(this, R.layout.contact_list_row, R.id.displayName, names);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both lists are cleared first so that repeated resumes do not duplicate rows.
		contacts.clear();
		names.clear();
		// Only contacts directly in the root group are listed; subgroups are not walked.
		Iterator<MetaContact> i = AndroidGUIActivator.getContactListService().getRoot().getChildContacts();
		while (i.hasNext()) {
			MetaContact contact = i.next();
			contacts.add(contact);
			names.add(contact.getDisplayName());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens ChatActivity with the contact's meta UID as the extra.
		startActivity(ChatSessionManager.getChatIntent(contacts.get(position)));
	}
}
