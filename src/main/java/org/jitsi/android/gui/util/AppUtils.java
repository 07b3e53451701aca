package org.jitsi.android.gui.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.jitsi.yundian.meilifang.R;

/**
 * Images and distances.
 */
public class AppUtils {

	public static int getImageWeight(int screenWidth, int designWidth) {
		return DensityUtils.getImageWeight(screenWidth, designWidth);
	}

	public static void displayImage(ImageView imageView, String url) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	/** A user's photo: the default one while there is none. */
	public static void displayPhoto(ImageView imageView, String url) {
		if (url == null || url.isEmpty()) {
			imageView.setImageResource(R.drawable.ic_launcher);
		} else {
			displayImage(imageView, url);
		}
	}

	/** A distance in whole metres as text: metres below 1 km, else km with one decimal. */
	public static String getDistance(String meters) {
		int m = Integer.parseInt(meters);
		return m < 1000 ? m + "m" : String.format("%.1fkm", m / 1000.0);
	}
}
