package org.jitsi.android.gui.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.NoopUserTokenHandler;

/**
 * Posts form fields to the backend.
 */
public class HttpUtils {
	/** System property with the base URL (say http://127.0.0.1:5050) that takes the place of the hosts the code names. */
	public static final String SERVER_PROPERTY = "meilifang.server";
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		// All requests share the client's HttpContext, so the connection a user token or the proxy
		// authentication would be read from may be another request's, already released; the backend
		// uses no connection state and no proxy.
		((AbstractHttpClient) client.getHttpClient()).setUserTokenHandler(NoopUserTokenHandler.INSTANCE);
		((AbstractHttpClient) client.getHttpClient()).removeRequestInterceptorByClass(RequestProxyAuthentication.class);
	}

	/** The URL as written, or on the server that the setting names. */
	public static String url(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		return server == null || server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	public static void post(Context context, String url, Map<String, Object> map,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			params.put(e.getKey(), String.valueOf(e.getValue()));
		}
		L.i("Http Url: " + url(url));
		client.post(context, url(url), params, handler);
	}

	public static boolean hasNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
