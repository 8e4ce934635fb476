package torsalor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.*;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import torsalor.core.browser.Browser;

/**
 * Each test builds a fresh activity through the field initializer, but Providers.LIST is static
 * and keeps what a test adds.
 */
@RunWith(RobolectricTestRunner.class)
public class TorsalorActivityInitTest {

	/** The device's media store: one image, no video table, and audio it refuses to read. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// A null cursor for video and a SecurityException for audio cover the empty and the
			// unreadable case.
			if (uri.getPath().contains("video")) return null;
			if (uri.getPath().contains("audio")) throw new SecurityException("No permission.");
			final MatrixCursor c = new MatrixCursor(p);
			// Each image row holds the first two projection columns, here id 5 and a path.
			if (uri.getPath().contains("images")) c.addRow(new Object[] { 5, "/sdcard/a.png" });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device's content providers, which Robolectric does not report. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class Providers extends ShadowApplicationPackageManager {
		/**
		 * Static, so the test fills it before the shadow's method is called.
		 */
		static final List<ProviderInfo> LIST = new ArrayList<>();
		@Implementation
		protected List<ProviderInfo> queryContentProviders(String p, int u, int f) { return LIST; }
	}

	private final TorsalorActivity a = Robolectric.buildActivity(TorsalorActivity.class).setup().get();

	/**
	 * Simulates a link click and waits for the next loadDataWithBaseURL call. The load is detected
	 * by a changed object rather than changed text.
	 */
	private String page(String url) throws Exception {
		final ShadowWebView web = shadowOf(a.browser);
		final Object before = web.getLastLoadDataWithBaseURL();
		web.getWebViewClient().shouldOverrideUrlLoading(a.browser, url);
		// Polls up to 300 times every 10 ms, running posted UI work each time, which is about 3
		// seconds at most.
		for (int i = 0; i < 300 && web.getLastLoadDataWithBaseURL() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog progress = null;
		// Keeps the last shown progress dialog; the load must have shown one, and it must be
		// dismissed by the time the data arrives.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof ProgressDialog) progress = dialog;
		assertFalse(progress.isShowing());
		return web.getLastLoadDataWithBaseURL().data;
	}

	@Test
	@Config(shadows = Providers.class)
	public void listsRunningServicesTasksAndProviders() throws Exception {
		final ShadowActivityManager am = shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE));
		final RunningServiceInfo service = new RunningServiceInfo();
		service.service = new ComponentName("s.app", "s.app.Sync");
		am.setServices(Arrays.asList(service));
		final RunningTaskInfo task = new RunningTaskInfo();
		task.baseActivity = task.topActivity = new ComponentName("t.app", "t.app.Main");
		am.setTasks(Arrays.asList(task));
		final ProviderInfo provider = new ProviderInfo();
		provider.packageName = "p.app";
		provider.authority = "notes";
		provider.applicationInfo = new ApplicationInfo();
		Providers.LIST.add(provider);

		final String services = page("services://");
		assertTrue(services.contains("window.open('apps://s.app')") && services.contains("s.app.Sync"));
		assertTrue(page("tasks://").contains("window.open('apps://t.app')"));
		assertTrue(page("providers://").contains("<b>authority:</b>notes"));
	}

	@Test
	public void listsMediaStoreAndSaysWhenEmptyOrUnreadable() throws Exception {
		// Before the provider is registered, the images page must report that nothing was found.
		assertTrue(page("images://").contains("No image found."));
		Robolectric.setupContentProvider(Media.class, "media");
		final String images = page("images://");
		// The row with id 5 becomes a go() call on "torsalorFunction" with a content URI built
		// from that id.
		assertTrue(images.contains("torsalorFunction.go('content://media/external/images/media/5')") && images.contains("/sdcard/a.png"));
		assertTrue(page("videos://").contains("No video found."));
		assertTrue(page("audios://").contains("No audio found."));
		assertEquals("audios://: java.lang.SecurityException: No permission.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void mediaRowOpensItemWithViewIntent() {
		((Browser.Function) shadowOf(a.browser).getJavascriptInterface("torsalorFunction")).go("content://media/x/7");
		shadowOf(Looper.getMainLooper()).idle();
		final Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("content://media/x/7", intent.getDataString());
	}

	@Test
	public void appsLinkOpensApplicationDetails() {
		shadowOf(a.browser).getWebViewClient().shouldOverrideUrlLoading(a.browser, "apps://s.app");
		final Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("package:s.app", intent.getDataString());
		assertFalse(a.browser.canGoBack());
	}

}
