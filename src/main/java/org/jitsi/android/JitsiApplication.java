/*
 * Holds app-wide state for the whole process: a static handle to itself, the login flag, the list
 * of open screens, and an embedded Felix OSGi framework whose system bundle runs the chat
 * services' activators. onCreate sets the instance, reads the login flag from saved preferences,
 * sets up the shared image loader and starts the framework. A lifecycle callback then tracks every
 * created activity and restarts the framework once it is no longer active. shutdownApplication
 * finishes the tracked activities and stops the framework, which the next created activity brings
 * back.
 */
package org.jitsi.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.sip.communicator.impl.contactlist.MetaContactListServiceImpl;
import net.java.sip.communicator.impl.protocol.jabber.ProtocolProviderFactoryJabberImpl;
import net.java.sip.communicator.util.UtilActivator;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.jitsi.android.gui.AndroidGUIActivator;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.yundian.meilifang.R;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

/**
 * The application: screen size, login state, the device, and the OSGi framework with its services.
 */
public class JitsiApplication extends Application {
	/**
	 * Set first in onCreate; the static helpers getInstance, shutdownApplication and getloginName
	 * read it, so they need onCreate to have run.
	 */
	private static JitsiApplication instance;
	/** The fragment manager of the main screen. */
	public static FragmentManager fm;
	/** The path of the last picture taken with the camera. */
	public String sendPicPath;
	private boolean login;
	/**
	 * Replaced by each startOSGi call; the lifecycle callback checks its state to decide whether
	 * to restart it.
	 */
	private Felix framework;
	/** The open screens, closed when the app ends. */
	private final List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before anything else so code run from the later steps can already reach
		// getInstance.
		instance = this;
		// Logged in means a non-empty phone number is saved under "user_phone"; setLogin changes
		// only this in-memory flag, not the stored value.
		login = !TextUtils.isEmpty(SPUtils.getString(this, "user_phone"));
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_loading_default).showImageOnFail(R.drawable.ic_loading_default)
				.showImageForEmptyUri(R.drawable.ic_loading_default).cacheInMemory(true).cacheOnDisk(true).build();
		// The loader must be initialised once before any screen asks it for an image; the options
		// show the same placeholder while loading, on failure and for an empty URI, and cache in
		// memory and on disk.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build());
		startOSGi();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				// a start after the app ended brings its services back
				if (framework.getState() != org.osgi.framework.Bundle.ACTIVE) {
					startOSGi();
				}
				// Every created activity is recorded so shutdownApplication can finish it;
				// onActivityDestroyed drops it again.
				activities.add(activity);
			}

			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
		});
	}

	/** Starts an embedded OSGi framework whose system bundle runs the app's bundle activators. */
	private void startOSGi() {
		List<BundleActivator> activators = new ArrayList<BundleActivator>();
		// Activators start in list order when the system bundle starts, so the configuration
		// service, backed by a properties file in the app's files directory, is up before the
		// later ones; AndroidGUIActivator comes last and records the bundle context the screens
		// use.
		activators.add(new ConfigurationServiceImpl(new File(getFilesDir(), "sip-communicator.properties")));
		activators.add(new UtilActivator());
		activators.add(new MetaContactListServiceImpl());
		activators.add(new ProtocolProviderFactoryJabberImpl());
		activators.add(new AndroidGUIActivator());
		Map<String, Object> config = new HashMap<String, Object>();
		// The bundle cache lives in "felix" under the cache directory and is cleaned when the
		// framework is first initialised.
		config.put(Constants.FRAMEWORK_STORAGE, new File(getCacheDir(), "felix").getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Turns off Felix's URL stream handler service.
		config.put("felix.service.urlhandlers", "false");
		config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, activators);
		framework = new Felix(config);
		try {
			// A start failure becomes an unchecked IllegalStateException, so the caller (onCreate
			// or the lifecycle callback) fails rather than running without services.
			framework.start();
		} catch (BundleException e) {
			throw new IllegalStateException(e);
		}
	}

	public static JitsiApplication getInstance() {
		return instance;
	}

	/** The context of the framework's system bundle. */
	public BundleContext getBundleContext() {
		// Needs startOSGi to have run, since framework is null before that.
		return framework.getBundleContext();
	}

	/** Closes the open screens and stops the OSGi framework and its services: the app ends. */
	public static void shutdownApplication() {
		// Iterates a copy because finishing leads to onActivityDestroyed, which removes entries
		// from the tracked list.
		for (Activity activity : new ArrayList<Activity>(instance.activities)) {
			activity.finish();
		}
		try {
			instance.framework.stop();
			// A timeout of 0 waits until the framework has fully stopped; any error is only
			// printed, so the method still returns normally.
			instance.framework.waitForStop(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private DisplayMetrics metrics() {
		return getResources().getDisplayMetrics();
	}

	public int getWidth() {
		return metrics().widthPixels;
	}

	public int getHeight() {
		return metrics().heightPixels;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public String getDevice_id() {
		// The secure ANDROID_ID setting, read anew on each call.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDevice_name() {
		return Build.MODEL;
	}

	/** The file where the screen tag caches its banners. */
	public String getBannerJson(String tag) {
		// Only builds the path, e.g. tag "home" gives "<cache dir>/home_banner.json"; the file is
		// neither created nor checked.
		return new File(getCacheDir(), tag + "_banner.json").getAbsolutePath();
	}

	/** The logged-in user's id. */
	public static String getloginName() {
		// Read from saved preferences through the static instance, so onCreate must have run
		// first.
		return SPUtils.getString(instance, "meilifang_user_id");
	}
}
