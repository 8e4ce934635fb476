/*
 * Handles an image-listing URL: run starts an ImagesListingThread in the background, and
 * shouldAddToHistory returns true for every call.
 */
package torsalor.activity;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;

class ImagesListener extends UrlListener {

	ImagesListener(final String url) {
		super(url);
	}
	
	@Override
    public void run(final Context context, final Browser browser, final String url) {
		new ImagesListingThread(url, browser).start();
	}

	@Override
	public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
		return true;
	}
	
}
