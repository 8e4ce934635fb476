package torsalor.core.browser.clazz;

import android.content.Context;

import torsalor.core.browser.Browser;

/**
 * Handles every URL that starts with its own url (case-insensitive) instead of the WebView.
 */
public abstract class UrlListener {

	/**
	 * Prefix matched case-insensitively by UrlListeners.find; the first matching listener in the
	 * list wins.
	 */
	public final String url;

	public UrlListener(String url) {
		this.url = url;
	}

	public abstract void run(Context context, Browser browser, String url);

	public abstract boolean shouldAddToHistory(Context context, Browser browser, String url);

}
