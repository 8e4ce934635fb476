/*
 * Lets page JavaScript manage GIF dialogs under string ids kept in mMap. show builds a dialog on
 * the UI thread and gives it a dismiss listener that removes its entry, releases it and fires
 * onGifDialogDismissed with the id. setStyle, show, loadGif and clearGif post their work to the UI
 * thread and then poll the shared sync flag every 100 ms until that work sets it. This keeps the
 * calling thread waiting until the UI change is done.
 */
package torsalor.cartoon.gif;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.style.CanvasSheet;

public class TorsalorGifDialog implements JavascriptInterface {

	/**
	 * Registered in the constructor; fired with the dialog id as its only argument.
	 */
	public static final String EVENT_ONGIFDIALOGDISMISSED = "onGifDialogDismissed";
	
	private final Browser mBrowser;
	private final Context mContext;
	/**
	 * Read and written both from the calling thread and from UI-thread runnables.
	 */
	private final HashMap<String, GifDialog> mMap;
	
	public TorsalorGifDialog(Browser browser) {		
		mBrowser = browser;
		mContext = browser.getContext();
		mMap = new HashMap<String, GifDialog>();
		mBrowser.eventList.add(EVENT_ONGIFDIALOGDISMISSED);
	}
	
	public final static String INTERFACE_NAME = "GifDialog";
	/**
	 * The exposed name is the application's resource prefix followed by "GifDialog".
	 */
	@Override public String getInterfaceName() { return mBrowser.application.resources.prefix + INTERFACE_NAME; }
	/**
	 * A new browser gets a fresh instance with an empty map, while the inherit path shares this
	 * instance and its dialogs.
	 */
	@Override public JavascriptInterface getNewInterface(Browser browser) { return new TorsalorGifDialog(browser);}
	@Override public JavascriptInterface getInheritInterface(Browser browser) { return this; }
	
	public boolean exists(String id) {
		return mMap.containsKey(id);
	}
	
	/**
	 * Builds a JSON-style array of quoted ids: ids a and b give ["a","b"] and an empty map gives
	 * []. Order follows the HashMap.
	 */
	public String getIds() {
		String result = "";
		for (String id : mMap.keySet()) {
			if (!result.equals("")) result += ",";
			result += "\"" + id + "\"";
		}
		return "[" + result + "]";
	}
	
	public int size() {
		return mMap.size();
	}
	
	public String getStyle(String id, String key) {
		// An unknown id gives an empty string, not null.
		if (!mMap.containsKey(id)) return "";
		return mMap.get(id).getStyle(key);
	}
	
	public void setStyle(final String id, final String style) {
		if (!mMap.containsKey(id)) return;
		// Cleared before posting, so the loop below waits for this runnable and not an earlier
		// one.
		sync = false;
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				try {
					mMap.get(id).setStyle(style);
				} catch (Exception e) {
					mBrowser.exception(getInterfaceName(), e);
				}
				sync = true;
			}
		});
		// Interruptions of the sleep are ignored and the wait simply goes on.
		while (!sync) {
			try { Thread.sleep(100); } catch (Exception e) {}
		}
	}
	
	public void setClickCallback(String id, final String url) {
		if (!mMap.containsKey(id)) return;
		final GifDialog dialog = mMap.get(id);
		if (dialog == null) return;
		dialog.setClickCallback(new Runnable() {
			public void run() {
				// A click loads the given url in the owning browser.
				mBrowser.function.load(url);
			}
		});
	}
	
	public void clearClickCallback(String id) {
		if (!mMap.containsKey(id)) return;
		final GifDialog dialog = mMap.get(id);
		if (dialog == null) return;
		dialog.setClickCallback(null);
	}

	public void show(final String id, final String gifPath, final String dialogStyle, final String gifStyle) {
		// An id already in use is ignored; it has to be dismissed before it can be shown again.
		if (mMap.containsKey(id)) return;
		sync = false;
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				try {
					final GifDialog dialog = new GifDialog(mBrowser, dialogStyle);
					mMap.put(id, dialog);
					// Registered before the GIF loads, so a dialog dismissed at any point still
					// clears its entry.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface di) {
							// Any dismissal, whether by key or by call, removes the entry while
							// it still holds this dialog, releases the decoder and notifies the page.
							if (mMap.get(id) == dialog) mMap.remove(id);
							dialog.destroy();
							mBrowser.eventList.run(EVENT_ONGIFDIALOGDISMISSED, new String[] {id});
						}
					});
					dialog.start();
					dialog.setGif(gifPath, new CanvasSheet(mContext, gifStyle));
				} catch (Exception e) {
					mBrowser.exception(getInterfaceName(), e);
				}
				sync = true;
			}
		});
		while (!sync) {
			try { Thread.sleep(100); } catch (Exception e) {}
		}
	}
	
	public void loadGif(final String id, final String gifPath, final String gifStyle) {
		if (!mMap.containsKey(id)) return;
		final GifDialog dialog = mMap.get(id);
		if (dialog == null) return;
		sync = false;
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				dialog.setGif(gifPath, new CanvasSheet(mContext, gifStyle));
				sync = true;
			}
		});
		while (!sync) {
			try { Thread.sleep(100); } catch (Exception e) {}
		}
	}
	
	public void clearGif(final String id) {
		if (!mMap.containsKey(id)) return;
		final GifDialog dialog = mMap.get(id);
		if (dialog == null) return;
		sync = false;
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// The style is unused because GifDialog returns early on a null path.
				dialog.setGif(null, null);
				sync = true;
			}
		});
		while (!sync) {
			try { Thread.sleep(100); } catch (Exception e) {}
		}
	}
		
	public void dismiss(String id) {
		if (!mMap.containsKey(id)) return;
		GifDialog dialog = mMap.get(id);
		// Dismissing normally runs the listener, which already removes the entry; the remove here
		// also covers a null entry.
		if (dialog != null)  dialog.dismiss();
		mMap.remove(id);
	}
	
	public void dismissAll() {
		for (String id: mMap.keySet()) {
			GifDialog dialog = mMap.get(id);
			if (dialog != null) dialog.dismiss();
		}
		// Clears after every dialog has been asked to dismiss.
		mMap.clear();
	}
	
	/**
	 * Volatile so the UI thread's write is seen by the polling thread; all four waiting methods
	 * share this one flag.
	 */
	private volatile boolean sync = false;
	
}
