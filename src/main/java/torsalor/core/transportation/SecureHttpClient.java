/*
 * Builds Apache HttpClients with set timeouts and http and https schemes, and runs a simple GET
 * that returns the body as text. Each get builds its own client and shuts it down afterwards, so
 * no connection outlives the call.
 */
package torsalor.core.transportation;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import torsalor.core.browser.Browser;

/**
 * Apache HttpClients for http and https; https certificates are checked by the platform's trust.
 */
public class SecureHttpClient {

	/**
	 * Milliseconds, used for both the connect and the read timeout in get.
	 */
	public static final int DEFAULT_TIMEOUT = 20000;

	private final Browser mBrowser;

	public SecureHttpClient(Browser browser) {
		mBrowser = browser;
	}

	/**
	 * The body text of the url, whatever its status; "[Exception]" when the request fails.
	 */
	public String get(String url) {
		// A new client on every call; the finally block shuts down its connection manager whether
		// the request succeeds or fails.
		final HttpClient httpClient = getNewHttpClient(mBrowser.getContext(), DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
		try {
			final HttpResponse response = httpClient.execute(new HttpGet(url));
			// Error statuses are not checked, so an error page's body is returned like any other.
			// The body is always decoded as UTF-8.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			// Failures log and may alert through the browser's exception before the "[Exception]"
			// marker is returned.
			mBrowser.exception("SecureHttpClient.get", e);
			return "[Exception]";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	public HttpClient getNewHttpClient(Context context, int connectTimeout, int socketTimeout) {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe connection manager lets one returned client serve several threads at
		// once.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

}
