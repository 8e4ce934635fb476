/*
 * Handles an audio-listing URL: run starts an AudiosListingThread in the background, and
 * shouldAddToHistory returns true for every call.
 */
package torsalor.activity;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;

class AudiosListener extends UrlListener {

	AudiosListener(final String url) {
		super(url);
	}
	
	@Override
    public void run(final Context context, final Browser browser, final String url) {
		new AudiosListingThread(url, browser).start();
	}

	@Override
	public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
		return true;
	}
	
}
