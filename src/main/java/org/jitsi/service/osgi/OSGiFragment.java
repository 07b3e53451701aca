package org.jitsi.service.osgi;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.DensityUtils;

/**
 * Base of the app's pages: lazyLoad() runs once the page is shown to the user.
 */
public class OSGiFragment extends Fragment {
	/** Whether the user sees this page. */
	protected boolean isVisible;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		if (isVisibleToUser) {
			lazyLoad();
		}
	}

	/** Loads the page's data; called when the page becomes visible. */
	protected void lazyLoad() {
	}

	public SharedPreferences getUserSp() {
		return ((OSGiActivity) getActivity()).getUserSp();
	}

	public void showDialog(Context context) {
		((OSGiActivity) getActivity()).showDialog(context);
	}

	public void dismiss() {
		OSGiActivity activity = (OSGiActivity) getActivity();
		if (activity != null) {
			activity.dismiss();
		}
	}

	protected void showLoading() {
	}

	protected void showOther() {
	}

	public int getImageHeight(int screenHeight, int designHeight) {
		return DensityUtils.getImageHeight(screenHeight, designHeight);
	}

	public static boolean loginState(Context context, JitsiApplication app) {
		return OSGiActivity.isLoggedIn(context, app);
	}
}
