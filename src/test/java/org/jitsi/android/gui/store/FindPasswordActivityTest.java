/*
 * Checks that the password-recovery screen rejects a missing phone number before any network call.
 * It runs a local HttpServer that counts every request and answers 500 to each, and points
 * HttpUtils at it through the system property. The test fills the other fields, submits, and then
 * expects the phone toast and a request count of zero.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.jitsi.android.ScreenTestBase;
import org.jitsi.android.gui.util.HttpUtils;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class FindPasswordActivityTest extends ScreenTestBase {

	@Test
	public void emptyPhoneIsRefusedWithoutRequest() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(500, -1);
		});
		server.start();
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			FindPasswordActivity activity = Robolectric.setupActivity(FindPasswordActivity.class);
			assertEquals("找回密码", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
			((TextView) activity.findViewById(R.id.et_pass)).setText("123456");
			((TextView) activity.findViewById(R.id.et_verifi_code)).setText("1234");
			activity.findViewById(R.id.tv_regist).performClick();
			// The pause gives any background request time to reach the server, and idling the
			// looper runs queued UI work such as the toast before the assertions.
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
			assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
			assertEquals(0, requests.get());
		} finally {
			// Stopped in finally so a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}
}
