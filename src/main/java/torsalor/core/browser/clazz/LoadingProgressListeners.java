/*
 * Fans one progress value of a browser's page out to each registered listener.
 */
package torsalor.core.browser.clazz;

import android.content.Context;

import java.util.ArrayList;

import torsalor.core.browser.Browser;

/**
 * Listeners that get the loading progress (0 to 100) of a browser's page.
 */
public class LoadingProgressListeners extends ArrayList<LoadingProgressListeners.LoadingProgressListener> {

	public interface LoadingProgressListener {
		public void run(Context context, Browser browser, int progress);
	}

	public void run(Context context, Browser browser, int progress) {
		// The loop runs over a copy, so a listener may add or remove listeners during the call.
		for (LoadingProgressListener listener : new ArrayList<LoadingProgressListener>(this)) listener.run(context, browser, progress);
	}

}
