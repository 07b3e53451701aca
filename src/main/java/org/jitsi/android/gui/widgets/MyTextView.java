/*
 * A plain TextView subclass: its one constructor only passes context and attributes to the parent.
 */
package org.jitsi.android.gui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view.
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
