package torsalor.activity;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;

/**
 * Listener that starts the video-listing thread, which shows its own progress dialog.
 */
class TorsalorActivityInit$37 extends UrlListener {

	TorsalorActivityInit$37(final String url) {
		super(url);
	}
	
	@Override
    public void run(final Context context, final Browser browser, final String url) {
		new TorsalorActivityInit$37$1(this, url, browser).start();
	}

	@Override
	public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
		// The video listing URL is kept in history.
		return true;
	}
	
}
