/*
 * A plain EditText subclass: its one constructor only passes context and attributes to the parent.
 */
package org.jitsi.android.gui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's edit text.
 */
public class ClearEditText extends EditText {

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
