/*
 * Handles a content-provider listing URL: run shows the progress dialog on the calling thread and
 * then starts ProvidersListingThread, which hides the dialog once the page is built;
 * shouldAddToHistory always returns true.
 */
package torsalor.activity;

import android.content.Context;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.core.lang.TorsalorLanguage;

class ProvidersListener extends UrlListener {
	
	ProvidersListener(final String url) {
        super(url);
    }
	
    @Override
    public void run(final Context context, final Browser browser, final String url) {
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new ProvidersListingThread(url, browser).start();
    }

	@Override
	public boolean shouldAddToHistory(final Context context, final Browser browser, final String url) {
		return true;
	}
	
}
