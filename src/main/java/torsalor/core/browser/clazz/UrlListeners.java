package torsalor.core.browser.clazz;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import torsalor.core.browser.Browser;

/**
 * The URL listeners of a browser, and the URL helpers its interfaces use.
 */
public class UrlListeners extends ArrayList<UrlListener> {

	private static final String ASSET_PREFIX = "file:///android_asset/";

	private final Browser mBrowser;

	public UrlListeners(Browser browser) {
		mBrowser = browser;
	}

	/**
	 * The listener whose url starts the given one (case-insensitive), or null.
	 */
	public UrlListener find(String url) {
		for (UrlListener listener : this) {
			// The first match in list order wins, so a short prefix added earlier shadows a longer
			// one.
			if (url.toLowerCase().startsWith(listener.url.toLowerCase())) return listener;
		}
		return null;
	}

	/**
	 * Resolves a relative url against the current page's url.
	 */
	public String getAbsoluteUrl(String url) {
		final String base = mBrowser.getUrl();
		// A url with a scheme, e.g. "mailto:x", or no current page is returned as it is.
		if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") || base == null) return url;
		if (url.startsWith("/")) {
			final int host = base.indexOf("://") + 3;
			final int path = base.indexOf('/', host);
			return (path < 0 ? base : base.substring(0, path)) + url;
		}
		return base.substring(0, base.lastIndexOf('/') + 1) + url;
	}

	/**
	 * The text of a file://, file:///android_asset/ or http(s):// url, "[Exception]" on failure.
	 */
	public String getContentWithEncoding(String url, String encoding) {
		try {
			final InputStream in;
			if (url.startsWith(ASSET_PREFIX)) {
				in = mBrowser.getContext().getAssets().open(url.substring(ASSET_PREFIX.length()));
			} else if (url.startsWith("file://")) {
				in = new FileInputStream(url.substring("file://".length()));
			} else {
				in = new URL(url).openStream();
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			for (int len; (len = in.read(buffer)) > 0;) out.write(buffer, 0, len);
			in.close();
			return out.toString(encoding);
		} catch (Exception e) {
			mBrowser.logListeners.run(mBrowser.getContext(), mBrowser, 1, url + ": " + e);
			return "[Exception]";
		}
	}

}
