/*
 * A WebView subclass through which every navigation passes Function.load. That method tries the
 * URL listeners first by prefix, then checks http and https hosts against the domain white list,
 * hands other non-local schemes to the system as VIEW intents, and loads the rest in the view. The
 * browser keeps its own history list, so canGoBack and goBack reflect only the loads it recorded.
 * Errors go to the log listeners as type 1 and, unless disabled, to an alert. Methods that page
 * scripts can call post their work to the activity's UI thread.
 */
package torsalor.core.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import torsalor.core.application.Application;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.browser.clazz.LoadingProgressListeners;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.browser.clazz.UrlListener;
import torsalor.core.browser.clazz.UrlListeners;
import torsalor.core.lang.TorsalorLanguage;

/**
 * The WebView that shows the app's pages: every navigation goes through its URL listeners, and
 * pages reach Java through the JavaScript interfaces added to it.
 */
public class Browser extends WebView {

	/**
	 * Appended to the resources prefix to form the interface name, so a prefix of "torsalor" gives
	 * "torsalorFunction".
	 */
	public static final String INTERFACE_NAME = "Function";
	private static final String LOG_TAG = "Torsalor";

	public final Application application;
	/**
	 * When false, exception only logs and shows no alert.
	 */
	public boolean allowErrorDialog = true;

	public final Function function = new Function();
	public final EventList eventList = new EventList();
	public final UrlListeners urlListeners = new UrlListeners(this);
	public final LogListeners logListeners = new LogListeners();
	public final LoadingProgressListeners progressListeners = new LoadingProgressListeners();
	public final ProgressDialog progressDialog = new ProgressDialog();
	public final Menu menu = new Menu();

	/**
	 * Only interfaces added through the public addJavascriptInterface are kept here; a child
	 * browser copies them.
	 */
	private final ArrayList<JavascriptInterface> mInterfaces = new ArrayList<JavascriptInterface>();
	/**
	 * URLs in the order they were recorded; the last entry is the current page.
	 */
	private final ArrayList<String> mHistory = new ArrayList<String>();

	public Browser(Application application) {
		super(application.activity);
		this.application = application;
		getSettings().setJavaScriptEnabled(true);
		// The super call keeps function out of mInterfaces, because every new Browser already
		// registers its own function in this constructor.
		super.addJavascriptInterface(function, function.getInterfaceName());
		logListeners.add(new LogListeners.LogListener() {
			@Override
			public void run(Context context, Browser browser, int type, String log) {
				// Type 1 goes to the error log; any other type goes to the info log.
				if (type == 1) Log.e(LOG_TAG, log);
				else Log.i(LOG_TAG, log);
			}
		});
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself, so listeners, the
				// white list and history all apply to link clicks.
				function.load(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				exception(failingUrl, description);
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Listeners get every progress value, even when the progress dialog is turned off.
				progressListeners.run(getContext(), Browser.this, newProgress);
				if (!Browser.this.application.resources.browserProgressDialog) return;
				// Below 100 the dialog stays up with the loading text, and at 100 it is hidden.
				if (newProgress < 100) progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
				else progressDialog.hide();
			}
		});
	}

	/**
	 * A child browser, as a popup window holds it: it takes a new copy of each parent interface.
	 */
	public Browser(Browser parent) {
		// The delegated constructor already registered this browser's own function, so the loop
		// adds only the parent's extra interfaces.
		this(parent.application);
		for (JavascriptInterface javascriptInterface : parent.mInterfaces) {
			addJavascriptInterface(javascriptInterface.getNewInterface(this));
		}
	}

	public void addJavascriptInterface(JavascriptInterface javascriptInterface) {
		mInterfaces.add(javascriptInterface);
		super.addJavascriptInterface(javascriptInterface, javascriptInterface.getInterfaceName());
	}

	public void exception(String where, String message) {
		final String log = where + ": " + message;
		logListeners.run(getContext(), this, 1, log);
		if (allowErrorDialog) application.alert(log);
	}

	public void exception(String where, Throwable e) {
		exception(where, String.valueOf(e));
	}

	@Override
	public boolean canGoBack() {
		// More than one entry is needed, because the last entry is the page being shown.
		return mHistory.size() > 1;
	}

	/**
	 * Leaves the current entry of the browser's own history and loads the one before it again.
	 */
	@Override
	public void goBack() {
		// With history [A, B, C], C is dropped and B is removed and passed to load, which records
		// it again, leaving [A, B].
		if (!canGoBack()) return;
		mHistory.remove(mHistory.size() - 1);
		function.load(mHistory.remove(mHistory.size() - 1));
	}

	private void addToHistory(String url) {
		// Consecutive duplicates are skipped, so loading the same URL twice adds one entry.
		if (mHistory.isEmpty() || !mHistory.get(mHistory.size() - 1).equals(url)) mHistory.add(url);
	}

	private void runOnUiThread(Runnable runnable) {
		application.activity.runOnUiThread(runnable);
	}

	/**
	 * The browser's own interface, reached by pages under prefix + "Function".
	 */
	public class Function implements JavascriptInterface {

		@Override
		public String getInterfaceName() {
			// Reads the prefix from resources on every call, so the name follows the current
			// resources value.
			return application.resources.prefix + INTERFACE_NAME;
		}

		@Override
		public JavascriptInterface getNewInterface(Browser browser) {
			// Returns the target browser's own function rather than a copy of this one.
			return browser.function;
		}

		@Override
		public JavascriptInterface getInheritInterface(Browser browser) {
			return this;
		}

		public void load(String url) {
			final Context context = getContext();
			// A matching listener runs before any scheme check, so even http URLs it claims bypass
			// the white list.
			final UrlListener listener = urlListeners.find(url);
			if (listener != null) {
				if (listener.shouldAddToHistory(context, Browser.this, url)) addToHistory(url);
				listener.run(context, Browser.this, url);
				return;
			}
			final Uri uri = Uri.parse(url);
			// A URL with no scheme yields "null" here, which matches no local scheme and goes to
			// the VIEW intent branch.
			final String scheme = String.valueOf(uri.getScheme()).toLowerCase();
			if (scheme.equals("http") || scheme.equals("https")) {
				if (!isAllowedHost(uri.getHost())) {
					exception(getInterfaceName() + ".load", "Domain not allowed: " + uri.getHost());
					return;
				}
			} else if (!scheme.equals("file") && !scheme.equals("javascript") && !scheme.equals("about")) {
				// Any scheme other than http, https, file, javascript or about goes to another
				// app; a failure such as no matching activity is reported through exception.
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (Exception e) {
					exception(getInterfaceName() + ".load", e);
				}
				return;
			}
			// javascript: and about: URLs are run but not recorded, so goBack never returns to
			// them.
			if (!scheme.equals("javascript") && !scheme.equals("about")) addToHistory(url);
			loadUrl(url);
		}

		private boolean isAllowedHost(String host) {
			final String[] whiteList = application.resources.domainWhiteList;
			// A null list allows every host.
			if (whiteList == null) return true;
			for (String domain : whiteList) {
				// Matches the domain itself or any subdomain: with "example.com", "a.example.com"
				// passes but "badexample.com" fails because of the leading dot. A null host never
				// passes.
				if (host != null && (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase()))) return true;
			}
			return false;
		}

		public void go(final String url) {
			// Page scripts call this off the UI thread, so load is posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					load(url);
				}
			});
		}

		public void loadHTMLWithoutHistory(final String html) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// There is no base URL and addToHistory is not called, so goBack skips this
					// content.
					loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				}
			});
		}

	}

	/**
	 * Events the page may handle with a global function of the same name.
	 */
	public class EventList extends ArrayList<String> {

		public void run(String name) {
			run(name, new String[0]);
		}

		public void run(String name, String[] args) {
			// For run("onBack", {"it's"}) the script becomes "if (typeof onBack == 'function')
			// onBack('it\'s');". Backslashes are escaped first so the later escapes are not
			// doubled.
			String call = name + "(";
			for (int i = 0; i < args.length; i++) {
				call += (i > 0 ? "," : "") + "'" + String.valueOf(args[i]).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
			}
			// The typeof guard means a page without the handler gets no script error.
			final String script = "if (typeof " + name + " == 'function') " + call + ");";
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// evaluateJavascript exists from KitKat on; older versions run the script as a
					// javascript: URL.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) evaluateJavascript(script, null);
					else loadUrl("javascript:" + script);
				}
			});
		}

	}

	/**
	 * The browser's one progress dialog; callable from any thread.
	 */
	public class ProgressDialog {

		private android.app.ProgressDialog mDialog;

		public void show(final String message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dialog is created on the first show and reused after that.
					if (mDialog == null) mDialog = new android.app.ProgressDialog(getContext());
					mDialog.setMessage(message);
					// A dialog that is already showing only gets its new message.
					if (!mDialog.isShowing()) mDialog.show();
				}
			});
		}

		public void hide() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
				}
			});
		}

	}

	/**
	 * The state of the activity's options menu.
	 */
	public class Menu {
		public boolean isOptionsMenuOpen = false;
	}

}
