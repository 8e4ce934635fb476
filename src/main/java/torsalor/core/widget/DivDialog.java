/*
 * A full-screen, untitled dialog whose content is a FrameLayout; children added with addChild
 * stack inside it. The style text sets whether the dialog can be cancelled, and setStyle merges
 * new keys and applies that again. A click on the content goes to onClick, which subclasses
 * override.
 */
package torsalor.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import torsalor.core.browser.Browser;
import torsalor.core.style.DivSheet;

/**
 * A dialog over the browser that holds child views and is styled by "key:value;" text.
 */
public class DivDialog extends Dialog {

	protected final Browser mBrowser;
	protected final Context mContext;
	protected final DivSheet styleSheet;
	private final FrameLayout mLayout;

	public DivDialog(Browser browser, String icon, String style) {
		super(browser.getContext());
		mBrowser = browser;
		mContext = browser.getContext();
		styleSheet = new DivSheet(style);
		// Must be called before setContentView, or the platform rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLayout = new FrameLayout(mContext);
		// A click anywhere on the frame not taken by a child reaches the overridable onClick.
		mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DivDialog.this.onClick(DivDialog.this);
			}
		});
		setContentView(mLayout);
		// Set after the content view so the window fills the screen instead of wrapping its
		// content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Only "true", in any case, makes the dialog cancelable; DivSheet defaults the key to
		// "true".
		setCancelable(styleSheet.window_cancelable.equalsIgnoreCase("true"));
	}

	public void addChild(View view) {
		// Each child fills the frame, and later children are drawn over earlier ones.
		mLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void start() {
		show();
	}

	public String getStyle(String key) {
		return styleSheet.get(key, "");
	}

	public void setStyle(String style) {
		// New keys merge over the old ones, so cancelable is read and applied again.
		styleSheet.parse(style);
		setCancelable(styleSheet.window_cancelable.equalsIgnoreCase("true"));
	}

	/**
	 * Called on a click on the dialog's content.
	 */
	protected void onClick(DialogInterface dialog) {
	}

}
