/*
 * Shows a dialog holding one GifView and decides how a GIF path reaches it. setGif checks a
 * lowercased copy of the path for a .gif ending and an http, https or file scheme, and needs
 * mounted external storage with a GifCache folder. A file path goes straight to the view. Any
 * other path is downloaded by PageSaver.download on a new thread, and the cached path is handed to
 * the view on the UI thread. The back key closes an open options menu before it may dismiss the
 * dialog.
 */
package torsalor.cartoon.gif;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.CanvasSheet;
import torsalor.core.transportation.PageSaver;
import torsalor.core.widget.DivDialog;

public class GifDialog extends DivDialog {
	
	/**
	 * The only child, added in the constructor; every load, clear and destroy goes through it.
	 */
	public final GifView mView;
	
	public GifDialog(Browser browser, String style) {
		// Puts an icon_scale of fitxy ahead of the caller's style; setGif later reads the scale
		// type from this style sheet.
		super(browser, null, "icon_scale:fitxy;" + style);
		
		mView = new GifView(browser.getContext());
		this.addChild(mView);
	}

	/**
	 * Releases only the view's animation and decoder and does not dismiss; the dismiss listener in
	 * TorsalorGifDialog calls it after dismissal.
	 */
	public void destroy() {
		mView.destroy();
	}
	
	@Override
	protected void onClick(DialogInterface dialog) {
		// With no callback set, or after it is cleared with null, a click does nothing.
		if (mClickCallback != null) mClickCallback.run();
	}
	
	//For key back to cancel the menu panel.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with the dialog cancelable dismisses it but still returns false; only an open menu
		// or the search key make this return true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mBrowser.menu.isOptionsMenuOpen) {
				((Activity) mContext).closeOptionsMenu();
				return true; //Intercept of back and do not dismissed.
			}
			// Compared case-insensitively, so "TRUE" also allows dismissal; any other value keeps
			// the dialog open on back.
			if (styleSheet.window_cancelable.equalsIgnoreCase("true")) {
				this.dismiss();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			((Activity) mContext).openOptionsMenu();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true; //No default search engine.
		}
		return false;
	}
	
	private Runnable mClickCallback = null;
	public void setClickCallback(Runnable clickCallback) {
		mClickCallback = clickCallback;
	}
	
    public void setGif(final String gifPath, final CanvasSheet style) {
    	// A null path clears the animation and asks for a redraw; this is how clearGif empties a
    	// dialog without closing it.
    	if (gifPath == null) {
    		mView.destroy();
    		mView.postInvalidate();
    		return;
    	}
		String path = gifPath.toLowerCase().trim();
		if (!path.endsWith(".gif")) {
			mBrowser.exception(this.getClass().getName(), "Invalid gif extension.");
			return;
		}
		if (!path.startsWith("http://") && !path.startsWith("https://") && !path.startsWith("file://")) {
			mBrowser.exception(this.getClass().getName(), "Invalid gif scheme.");
			return;
		}
		
		//Sdcard not ready
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	mBrowser.exception(this.getClass().getName(), "Sdcard is not ready.");
        	return;
        }
        
        final String cacheUrl = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/GifCache";
        // Parsing the file URL back through Uri gives the plain directory path for File.
        final File cacheDir = new File(Uri.parse(cacheUrl).getPath());
        if (!cacheDir.exists()) {
        	if(!cacheDir.mkdirs()) {
        		mBrowser.exception(this.getClass().getName(), "Creating cache dir error.");
        		return;
        	}
        }
        else if (!cacheDir.isDirectory()) {
        	if (!(cacheDir.delete() && cacheDir.mkdirs())) {
        		mBrowser.exception(this.getClass().getName(), "Creating cache dir error.");
        		return;
        	}
        }
        
       	if (path.startsWith("file://")) {
       		File gifFile = new File(Uri.parse(gifPath).getPath());
    		if (!gifFile.exists() || !gifFile.isFile()) {
        		mBrowser.exception(this.getClass().getName(), "Gif does not exist.");
    			return;
    		}
    		// The view shows progress before it parses and hides it afterwards, whether parsing
    		// succeeds or fails.
    		mView.setGif(gifPath, super.styleSheet.getIconScaleType(), style, new Runnable() {
				public void run() {
					mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
				}
			}, new Runnable() {
				public void run() {
					mBrowser.progressDialog.hide();
				}
			});
       	}
       	else {
       		boolean tempCacheable = true;
       		// Caching is off only when mode, trimmed and lowercased, is exactly "nocache".
       		if (super.styleSheet.mode.trim().toLowerCase().equals("nocache")) {
       			tempCacheable = false;
       		}
       		final boolean cacheable = tempCacheable;
       		new Thread() {
       			public void run() {
       				// The download runs on this background thread; a null result means it failed
       				// and the view is not touched.
       				final String cachedPath = PageSaver.download(mBrowser, cacheUrl, cacheable, gifPath);
    				if (cachedPath == null) {
    	        		mBrowser.progressDialog.hide();
    	            	mBrowser.exception("GifDialog", "Cache failed.");
    	            	return;
    	        	}
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
				    		mView.setGif(cachedPath, styleSheet.getIconScaleType(), style, new Runnable() {
								public void run() {
									mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
								}
							}, new Runnable() {
								public void run() {
									mBrowser.progressDialog.hide();
								}
							});
					    	// Hides the progress dialog once the cached file is handed to the
					    	// view; the view then shows and hides its own progress around parsing.
					    	mBrowser.progressDialog.hide();
						}
					});
       			}
       		}.start();
       	}
    }

	

}
