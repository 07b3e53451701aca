/*
 * Checks that RegistWebActivity shows the right title for each type extra and posts a form to the
 * matching server page. It also checks that the web view's file chooser hands back a picked
 * picture. Robolectric's WebView keeps no record of postUrl, so the shadow below saves each call.
 * open() then replays the saved URL and body over HttpURLConnection to read the page the server
 * answers.
 */
package org.jitsi.android.gui.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.jitsi.android.ScreenTestBase;
import org.jitsi.yundian.meilifang.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = RegistWebActivityTest.PostingWebView.class)
public class RegistWebActivityTest extends ScreenTestBase {

	/** Robolectric's WebView keeps no record of postUrl: this one does. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static because Robolectric creates the shadow itself. Each postUrl call overwrites both
		 * fields, so they hold only the latest post.
		 */
		static String url;
		static byte[] body;

		@Implementation
		protected void postUrl(String url, byte[] body) {
			PostingWebView.url = url;
			PostingWebView.body = body;
		}
	}

	/** Opens the page as the app does and fetches what the posted form gets from the server. */
	private String open(Intent intent, String title) throws Exception {
		// Cleared so that an activity which never posts fails here instead of reusing the previous
		// page's URL.
		PostingWebView.url = null;
		RegistWebActivity activity = Robolectric.buildActivity(RegistWebActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), RegistWebActivity.class)).setup().get();
		assertEquals(title, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		// With setDoOutput(true), writing to the output stream turns the default GET into a POST,
		// matching what postUrl sends.
		HttpURLConnection c = (HttpURLConnection) new URL(PostingWebView.url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(PostingWebView.body);
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void pagesArePostedToTheServerWithTheUsersToken() throws Exception {
		// Logging in first puts the user's phone and password into the posted body. The body has
		// the form token=JSON and is URL-decoded below.
		logIn();
		String page = open(new Intent().putExtra("type", "shop").putExtra("top_id", ""), "商家注册");
		assertEquals("http://127.0.0.1:" + server.port() + "/beauty/shopRegister.html", PostingWebView.url);
		String body = URLDecoder.decode(new String(PostingWebView.body, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
		assertTrue(body, body.startsWith("token={") && body.contains("\"phone\":\"13800000000\"")
				&& body.contains("\"password\":\"123456\""));
		assertTrue(page, page.contains("小美，您好！"));

		assertTrue(open(new Intent().putExtra("type", "artificer"), "技师注册").contains("小美，您好！"));
		assertTrue(PostingWebView.url.endsWith("/beauty/artificerRegister.html"));
		assertTrue(open(new Intent().putExtra("type", "DiscountDetailsActivity").putExtra("project_id", "1"), "信息说明")
				.contains("适用："));
	}

	@Test
	public void aPagesFileChooserGetsThePickedPicture() {
		RegistWebActivity activity = Robolectric.buildActivity(RegistWebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegistWebActivity.class).putExtra("type", "shop")).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.web);
		// A one-slot array is needed because the lambda can't assign a local variable, but it can
		// fill an element of a final array.
		Uri[][] got = {null};
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent wraps the real request in EXTRA_INTENT, so the GET_CONTENT action is
		// read from the inner intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/1");
		// The RESULT_OK answer must reach the callback as a one-element Uri array holding the
		// picked picture.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] {picked}, got[0]);
	}
}
