/*
 * Base for the Robolectric screen tests. Before each test it starts a BeautyServer with port 0,
 * reads back the port it got, and points HttpUtils at it through a system property. After each
 * test it shuts the app and the image loader down, stops the server and clears the property.
 * waitFor() drives the main looper, where network replies are delivered, until a condition holds.
 * logIn() writes the preferences the app treats as a signed-in user, and post() calls the server
 * directly with that user's credentials.
 */
package org.jitsi.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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
		// ImageLoader is a singleton, so it is destroyed here to keep its cache from carrying into
		// the next test.
		ImageLoader.getInstance().destroy();
		server.stop();
		System.clearProperty(HttpUtils.SERVER_PROPERTY);
	}

	/** Runs the main looper, where the server's answers arrive, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		// The limit is ten seconds. Each round idles the main looper, then sleeps 20 ms so HTTP
		// threads can post their results.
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
		// The saved strings alone are not enough: the app's login flag is set as well.
		app.setLogin(true);
	}

	/** Posts a call to the stand-in as the seeded user, with the given field/value pairs. */
	protected JsonObject post(String call, String... fields) throws Exception {
		// Every call starts with the seeded credentials. fields must come in name/value pairs,
		// because an odd count reads past the array and throws ArrayIndexOutOfBoundsException.
		// Only the values are URL-encoded.
		StringBuilder body = new StringBuilder("phone=13800000000&password=123456");
		for (int i = 0; i < fields.length; i += 2) {
			body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/beauty/" + call + ".html").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The whole body is parsed as one JSON object. An HTTP error status makes getInputStream()
		// throw, which fails the test.
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
