package torsalor.activity;

import torsalor.cartoon.gif.TorsalorGifDialog;
import torsalor.core.application.TorsalorApplicationManager;
import torsalor.core.browser.Browser;

/**
 * Registers the app's URL listeners and JavaScript interfaces on the activity's browser.
 */
public class TorsalorActivityInit {

	public static void init(final Browser browser) {
		browser.urlListeners.add(new TorsalorActivityInit$33("services://"));
		browser.urlListeners.add(new TorsalorActivityInit$34("tasks://"));
		browser.urlListeners.add(new TorsalorActivityInit$35("providers://"));
		browser.urlListeners.add(new TorsalorActivityInit$36("images://"));
		browser.urlListeners.add(new TorsalorActivityInit$37("videos://"));
		browser.urlListeners.add(new TorsalorActivityInit$38("audios://"));

		browser.addJavascriptInterface(new TorsalorApplicationManager(browser));
		browser.addJavascriptInterface(new TorsalorGifDialog(browser));
	}

}
