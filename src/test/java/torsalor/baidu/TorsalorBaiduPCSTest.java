/*
 * Drives the cloud-storage page interface of the activity end to end. A local HTTPS server backed
 * by a temporary folder answers its requests, and the sign-in popup's web view is fed the server's
 * redirect to hand over a token. File calls are then checked by the JSON text they return. A
 * second test covers calls made before sign-in, cancelling the popup, and the logging of the
 * statistics interface. Each test gets its own activity and interface from the field initializers.
 */
package torsalor.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import torsalor.activity.TorsalorActivity;
import torsalor.dialog.PopupWindow;

@RunWith(RobolectricTestRunner.class)
public class TorsalorBaiduPCSTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TorsalorActivity a = Robolectric.buildActivity(TorsalorActivity.class).setup().get();
	/**
	 * The interface under test is the object the activity registered with its browser, so page
	 * callbacks land on a.browser.
	 */
	private TorsalorBaiduPCS pcs = (TorsalorBaiduPCS) shadowOf(a.browser).getJavascriptInterface("torsalorBaiduPCS");

	private PopupWindow login() {
		pcs.login();
		// login shows its popup through the main looper; idling runs that post, so the popup
		// becomes the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return (PopupWindow) ShadowDialog.getLatestDialog();
	}

	@Test
	public void signsInAndWorksOnFilesOfTheStandIn() throws Exception {
		final File folder = tmp.newFolder("pcs");
		final HttpsServer server = PcsServer.start(folder, System.getProperty("javax.net.ssl.trustStore"), "changeit");
		try {
			final PopupWindow popup = login();
			final String url = shadowOf(popup.mChild).getLastLoadedUrl();
			// The sign-in URL must start with the verify endpoint, then a token-type request
			// carrying the configured client id.
			assertTrue(popup.isShowing() && url.startsWith(TorsalorBaiduPCS.URL_VERIFY + "?response_type=token&client_id=your-baidu-pcs-key"));
			final HttpURLConnection signIn = (HttpURLConnection) new URL(url).openConnection();
			// The redirect is not followed, so its Location header can be handed to the popup's
			// web view as a page load.
			signIn.setInstanceFollowRedirects(false);
			popup.mChild.loadUrl(signIn.getHeaderField("Location"));
			// Full progress makes the popup read the loaded URL, close, mark the interface ready
			// and call onBaiduPCSReady in the page.
			shadowOf(popup.mChild).getWebChromeClient().onProgressChanged(popup.mChild, 100);
			assertFalse(popup.isShowing());
			assertTrue(pcs.isReady());
			assertTrue(shadowOf(a.browser).getLastEvaluatedJavascript().contains("onBaiduPCSReady()"));

			assertTrue(pcs.mkdir("/apps/t/docs").contains("\"path\":\"/apps/t/docs\""));
			final File local = tmp.newFile("a.txt");
			Files.write(local.toPath(), "hello".getBytes());
			assertTrue(pcs.upload("/apps/t/docs/a.txt", "file://" + local.getPath()).contains("\"size\":5"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Uploading.........100%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
			assertTrue(pcs.copy("/apps/t/docs/a.txt", "/apps/t/docs/sub/c.txt").contains("\"to\":\"/apps/t/docs/sub/c.txt\""));
			// Used is 10 because two 5-byte files now exist: a.txt and its copy sub/c.txt.
			assertTrue(pcs.quota().contains("\"used\":10"));
			final String list = pcs.list("/apps/t/docs", 1, false);
			// In both listings the folder sub comes before the file a.txt, whichever order
			// arguments are given.
			assertTrue(list.indexOf("/sub\"") < list.indexOf("/a.txt\""));
			final String bySize = pcs.list("/apps/t/docs", 3, true);
			assertTrue(bySize.indexOf("/sub\"") < bySize.indexOf("/a.txt\""));
			assertTrue(pcs.search("/apps/t", "c.txt", true).contains("/apps/t/docs/sub/c.txt"));
			// With the third argument false, the search does not find the file one level down, so
			// the list is empty.
			assertEquals("{\"list\":[]}", pcs.search("/apps/t", "c.txt", false));
			// The target name holds a space and an ampersand, which must survive the request
			// encoding for the later download to find it.
			pcs.move("/apps/t/docs/a.txt", "/apps/t/b & c.txt");
			assertTrue(pcs.meta("/apps/t/docs/a.txt").contains("31066"));
			final File down = new File(tmp.getRoot(), "down.txt");
			// A successful download returns an empty string and writes the file at the local path.
			assertEquals("", pcs.download("/apps/t/b & c.txt", "file://" + down.getPath()));
			assertEquals("hello", new String(Files.readAllBytes(down.toPath())));
			assertTrue(pcs.download("/apps/t/docs/a.txt", "file://" + down.getPath()).contains("31066"));
			// A local path under a folder that does not exist yields [Exception] rather than a
			// thrown error.
			assertEquals("[Exception]", pcs.download("/apps/t/b & c.txt", "file://" + tmp.getRoot() + "/none/d.txt"));
			pcs.remove("/apps/t/docs");
			assertFalse(new File(folder, "apps/t/docs").exists());
			pcs.logout();
			assertFalse(pcs.isReady());
		} finally {
			// The server is stopped even when an assertion fails, which frees its port.
			server.stop(0);
		}
	}

	@Test
	public void refusesCallsWithoutTokenCancelsSignInAndLogsStatistics() {
		// Without a token, quota returns an empty string. Upload returns [Exception] and, once the
		// looper runs, shows an alert naming the missing token.
		assertEquals("", pcs.quota());
		assertEquals("[Exception]", pcs.upload("/apps/t/a", "/a"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("torsalorBaiduPCS._checkToken: Access token is null.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		final PopupWindow popup = login();
		((Button) popup.mBottomLayout.getChildAt(0)).performClick();
		assertFalse(popup.isShowing() || pcs.isReady());

		final TorsalorBaiduStatistic statistic = (TorsalorBaiduStatistic) shadowOf(a.browser).getJavascriptInterface("torsalorBaiduStatistic");
		statistic.onEvent("share", "home", 3);
		// onEvent writes one log line under the StatService tag with its three arguments.
		assertEquals("onEvent share home 3", ShadowLog.getLogsForTag("StatService").get(0).msg);
	}

}
