/*
 * Sets up a browser with URL handlers for a set of custom schemes and with JavaScript bridge
 * objects. The activity calls it before the browser's first load. The statistic bridge is added
 * only when the resources turn it on.
 */
package torsalor.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import torsalor.baidu.TorsalorBaiduPCS;
import torsalor.baidu.TorsalorBaiduStatistic;
import torsalor.cartoon.TorsalorCartoon;
import torsalor.cartoon.gif.TorsalorGifDialog;
import torsalor.core.application.TorsalorApplicationManager;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.core.storage.TorsalorZIP;

/**
 * Registers the app's URL listeners and JavaScript interfaces on the activity's browser.
 */
public class TorsalorActivityInit {

	public static void init(final Browser browser) {
		browser.urlListeners.add(new ServicesListener("services://"));
		browser.urlListeners.add(new TasksListener("tasks://"));
		browser.urlListeners.add(new ProvidersListener("providers://"));
		browser.urlListeners.add(new ImagesListener("images://"));
		browser.urlListeners.add(new VideosListener("videos://"));
		browser.urlListeners.add(new AudiosListener("audios://"));
		browser.urlListeners.add(new UrlListener("apps://") {
			@Override
			public void run(Context context, Browser browser, String url) {
				context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + url.substring(this.url.length()))));
			}

			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return false;
			}
		});

		browser.addJavascriptInterface(new TorsalorApplicationManager(browser));
		browser.addJavascriptInterface(new TorsalorZIP(browser));
		browser.addJavascriptInterface(new TorsalorCartoon(browser));
		browser.addJavascriptInterface(new TorsalorGifDialog(browser));
		browser.addJavascriptInterface(new TorsalorBaiduPCS(browser));
		if (browser.application.resources.baiduStatistic) browser.addJavascriptInterface(new TorsalorBaiduStatistic(browser));
	}

}
