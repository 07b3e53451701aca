package org.jitsi.android.gui.util;

import android.content.Context;

/**
 * Font sizes scaled from the design width (720) to the screen.
 */
public class TextUntils {

	public static float getFontSize(Context context, int designSize) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		return (float) width * designSize / DensityUtils.DESIGN_WIDTH;
	}
}
