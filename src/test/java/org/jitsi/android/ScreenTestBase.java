package org.jitsi.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.function.BooleanSupplier;

import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.android.gui.util.SPUtils;
import org.jitsi.yundian.stub.BeautyServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Screens under Robolectric against the stand-in backend, started on a free port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
	protected BeautyServer server;

	@Before
	public void startServer() {
		server = BeautyServer.start(0);
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
	}

	@After
	public void stopAll() {
		JitsiApplication.shutdownApplication();
		ImageLoader.getInstance().destroy();
		server.stop();
		System.clearProperty(HttpUtils.SERVER_PROPERTY);
	}

	/** Runs the main looper, where the server's answers arrive, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Logs the stand-in's seeded user in, as the login screen saves it. */
	protected void logIn() {
		JitsiApplication app = (JitsiApplication) RuntimeEnvironment.getApplication();
		SPUtils.saveString(app, "user_phone", "13800000000");
		SPUtils.saveString(app, "user_pass", "123456");
		SPUtils.saveString(app, "user_name", "小美");
		SPUtils.saveString(app, "meilifang_user_id", "1");
		app.setLogin(true);
	}
}
