/*
 * Builds the app's single screen from the application's resource settings. Window features and
 * orientation are applied first, then a browser is created, given its listeners and interfaces,
 * and placed in a frame layout. When a cover is configured, an image stacked over the browser
 * hides it until a progress listener sees 100, then removes both the cover and itself. The back
 * key walks the browser history before closing, and the menu callbacks keep the browser's menu
 * flag in step with the panel.
 */
package torsalor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import torsalor.core.application.Application;
import torsalor.core.application.Resource;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LoadingProgressListeners;

/**
 * The app's one activity: a browser that shows the home page, with the cover over it until the
 * first page has loaded.
 */
public class TorsalorActivity extends Activity {

	public Application application;
	public Browser browser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = new Application(this);
		final Resource resources = application.resources;
		// requestWindowFeature has to run before setContentView, so all window setup comes before
		// the layout is built.
		if (!resources.titleBar) requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Turning off the status bar uses the same full-screen flag as asking for full screen
		// directly.
		if (resources.fullScreen || !resources.statusBar) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (resources.screenOrientation.equalsIgnoreCase("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (resources.screenOrientation.equalsIgnoreCase("landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		browser = new Browser(application);
		// Color.parseColor throws IllegalArgumentException on text it cannot read, so
		// browserBackgroundColor must be a valid colour string.
		browser.setBackgroundColor(Color.parseColor(resources.browserBackgroundColor));
		TorsalorActivityInit.init(browser);

		final FrameLayout layout = new FrameLayout(this);
		layout.addView(browser);
		// The cover is added after the browser, so the FrameLayout draws it on top.
		if (resources.progressCover && resources.cover != null) {
			final ImageView cover = new ImageView(this);
			cover.setImageDrawable(resources.cover);
			cover.setScaleType(ImageView.ScaleType.FIT_XY);
			layout.addView(cover);
			browser.progressListeners.add(new LoadingProgressListeners.LoadingProgressListener() {
				@Override
				public void run(Context context, Browser browser, int progress) {
					// Partial progress is ignored, and removing the listener means later page
					// loads leave the layout alone.
					if (progress < 100) return;
					layout.removeView(cover);
					browser.progressListeners.remove(this);
				}
			});
		}
		setContentView(layout);
		// The home page is loaded only after the listener and the cover are in place, so the first
		// full load reaches the listener.
		browser.function.load(resources.home);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns true on both branches, so the system's default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (browser.canGoBack()) browser.goBack();
			else finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		browser.menu.isOptionsMenuOpen = true;
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		browser.menu.isOptionsMenuOpen = false;
		super.onPanelClosed(featureId, menu);
	}

}
