/*
 * Checks how Browser routes a URL: to a UrlListener whose URL it begins with, in any letter case,
 * to the WebView for ordinary pages, or to an ACTION_VIEW activity for content URLs. It also
 * checks back history, page events and error dialogs. In each test, ran records, in order, every
 * URL a listener ran on.
 */
package torsalor.core.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import torsalor.activity.TorsalorActivity;
import torsalor.core.browser.clazz.UrlListener;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	private TorsalorActivity activity;
	private Browser browser;
	private final ArrayList<String> ran = new ArrayList<String>();

	@Before
	public void start() {
		activity = Robolectric.buildActivity(TorsalorActivity.class).setup().get();
		browser = activity.browser;
		// Both listeners record their URL, but only the first asks to be kept in history.
		browser.urlListeners.add(listener("kept://", true));
		browser.urlListeners.add(listener("skipped://", false));
	}

	private UrlListener listener(String url, final boolean history) {
		return new UrlListener(url) {
			@Override
			public void run(Context context, Browser browser, String url) {
				ran.add(url);
			}

			@Override
			public boolean shouldAddToHistory(Context context, Browser browser, String url) {
				return history;
			}
		};
	}

	@Test
	public void navigationGoesToListenerWebViewOrIntent() {
		// True means the WebView does not load the URL itself; the listener receives it with its
		// capitals unchanged.
		assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "KEPT://a"));
		assertEquals("[KEPT://a]", ran.toString());

		browser.function.load("http://localhost/page.html");
		assertEquals("http://localhost/page.html", shadowOf(browser).getLastLoadedUrl());

		browser.function.load("content://media/external/images/media/7");
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("content://media/external/images/media/7", intent.getDataString());
		// The last loaded URL is still the earlier page, so the content URL went only to the
		// started activity.
		assertEquals("http://localhost/page.html", shadowOf(browser).getLastLoadedUrl());
	}

	@Test
	public void listenerUrlEntersHistoryOnlyWhenItSaysSoAndBackReturnsToIt() {
		browser.function.load("kept://list");
		browser.function.load("skipped://x");
		browser.function.load("file:///android_asset/other.html");
		browser.goBack();
		assertEquals("[kept://list, skipped://x, kept://list]", ran.toString());
		browser.goBack();
		assertEquals("file:///android_asset/index.html", shadowOf(browser).getLastLoadedUrl());
		assertFalse(browser.canGoBack());
	}

	@Test
	public void eventListCallsThePageFunctionWithItsArguments() {
		browser.eventList.run("onDone", new String[] { "a'b", "c" });
		// eventList posts its script to the main looper, so nothing is evaluated until the looper
		// is idled. The single quote arrives escaped inside its quoted argument.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("if (typeof onDone == 'function') onDone('a\\'b','c');", shadowOf(browser).getLastEvaluatedJavascript());
	}

	@Test
	public void exceptionAlertsOnlyWhenAllowed() {
		browser.allowErrorDialog = false;
		browser.exception("where", "quiet");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		browser.allowErrorDialog = true;
		browser.exception("where", new IllegalStateException("loud"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("where: java.lang.IllegalStateException: loud", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

}
