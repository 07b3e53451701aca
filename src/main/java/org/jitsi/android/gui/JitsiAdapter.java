package org.jitsi.android.gui;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters.
 */
public abstract class JitsiAdapter extends BaseAdapter {
	protected final Context context;

	public JitsiAdapter(Context context) {
		this.context = context;
	}
}
