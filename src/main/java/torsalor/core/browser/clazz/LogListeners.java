package torsalor.core.browser.clazz;

import android.content.Context;

import java.util.ArrayList;

import torsalor.core.browser.Browser;

/**
 * Listeners that get every log line of a browser; type 1 is an error, 2 an information.
 */
public class LogListeners extends ArrayList<LogListeners.LogListener> {

	public interface LogListener {
		public void run(Context context, Browser browser, int type, String log);
	}

	/**
	 * Calls the listeners in list order on the caller's thread; an exception from one stops the
	 * rest.
	 */
	public void run(Context context, Browser browser, int type, String log) {
		for (LogListener listener : this) listener.run(context, browser, type, log);
	}

}
