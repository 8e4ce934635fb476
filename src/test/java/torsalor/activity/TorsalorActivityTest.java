/*
 * Starts the main activity under Robolectric and checks what it sets up in one pass: the bundled
 * home page in its browser, seven page interfaces each named with a torsalor prefix, a cover view
 * over the browser, and the back key.
 */
package torsalor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorsalorActivityTest {

	@Test
	public void startsWithHomePageUnderCoverAndInterfaces() {
		// setup() drives create, start and resume, so the browser is built and has loaded its page
		// before any check runs.
		final TorsalorActivity activity = Robolectric.buildActivity(TorsalorActivity.class).setup().get();
		assertEquals("file:///android_asset/index.html", shadowOf(activity.browser).getLastLoadedUrl());
		for (String name : new String[] { "Function", "ApplicationManager", "ZIP", "Cartoon", "GifDialog", "BaiduPCS", "BaiduStatistic" }) {
			assertNotNull(name, shadowOf(activity.browser).getJavascriptInterface("torsalor" + name));
		}
		final FrameLayout layout = (FrameLayout) activity.browser.getParent();
		// The browser's parent holds the browser plus one cover view. Reporting 100 percent
		// progress through the chrome client removes the cover, which leaves one child.
		assertEquals(2, layout.getChildCount());
		shadowOf(activity.browser).getWebChromeClient().onProgressChanged(activity.browser, 100);
		assertEquals(1, layout.getChildCount());

		// With only the home page loaded, back finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

}
