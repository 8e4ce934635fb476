package torsalor.dialog;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import torsalor.core.browser.Browser;
import torsalor.core.widget.DivDialog;

/**
 * A window over the browser holding a child browser that loads one url, with a bar below it
 * for the caller's buttons.
 */
public class PopupWindow extends DivDialog {

	public final Browser mChild;
	public final LinearLayout mBottomLayout;
	private final String mUrl;

	/**
	 * name names the window for its caller; style and icon pass to DivDialog.
	 */
	public PopupWindow(Browser parent, String name, String url, String style, String icon) {
		super(parent, icon, style);
		mUrl = url;
		mChild = new Browser(parent);
		mBottomLayout = new LinearLayout(mContext);
		final LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 gives the child browser all height the bottom bar leaves.
		layout.addView(mChild, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		layout.addView(mBottomLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The column fills the dialog through addChild's match-parent params.
		addChild(layout);
	}

	/**
	 * Shows the window and loads its url in the child browser.
	 */
	@Override
	public void start() {
		super.start();
		// Every start loads the url again.
		mChild.function.load(mUrl);
	}

}
