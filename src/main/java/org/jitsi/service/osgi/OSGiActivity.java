package org.jitsi.service.osgi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import org.jitsi.android.JitsiApplication;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.android.gui.util.T;
import org.jitsi.yundian.meilifang.R;
import org.osgi.framework.BundleContext;

/**
 * Base of the app's screens: the user's preferences, a loading dialog and the OSGi context.
 */
public class OSGiActivity extends FragmentActivity {
	private ProgressDialog dialog;

	public SharedPreferences getUserSp() {
		return SPUtils.getSp(this);
	}

	public void showDialog(Context context) {
		dismiss();
		dialog = ProgressDialog.show(context, null, context.getString(R.string.msg_loading_now));
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	/** Shows the loading view in place of the content. */
	protected void showLoading() {
	}

	/** Shows the content again. */
	protected void showOther() {
	}

	public BundleContext getBundlecontext() {
		return JitsiApplication.getInstance().getBundleContext();
	}

	/** Dims the screen behind a popup. */
	public void setBgAlpha(float alpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}

	/** Whether the user is logged in; if not, says so and opens the login. */
	public boolean loginState(Context context, JitsiApplication app) {
		return isLoggedIn(context, app);
	}

	static boolean isLoggedIn(Context context, JitsiApplication app) {
		if (app.isLogin()) {
			return true;
		}
		T.showShort(context, R.string.msg_login_first);
		context.startActivity(new Intent().setClassName(context, "org.jitsi.android.gui.store.LoginActivity"));
		return false;
	}
}
