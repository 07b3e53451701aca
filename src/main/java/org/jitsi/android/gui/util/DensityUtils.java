package org.jitsi.android.gui.util;

/**
 * Sizes scaled from the design (720 x 1280) to the screen.
 */
public class DensityUtils {
	public static final int DESIGN_WIDTH = 720;
	public static final int DESIGN_HEIGHT = 1280;

	public static int getImageWeight(int screenWidth, int designWidth) {
		return screenWidth * designWidth / DESIGN_WIDTH;
	}

	public static int getImageHeight(int screenHeight, int designHeight) {
		return screenHeight * designHeight / DESIGN_HEIGHT;
	}
}
