package torsalor.cartoon;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import torsalor.cartoon.component.Cartoon;
import torsalor.cartoon.component.Scrolling;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;

public class TorsalorCartoon implements JavascriptInterface {
    
    public final static String INTERFACE_NAME = "Cartoon";
    private final Browser mBrowser;
    private final Context mContext;
    private CartoonDialog mDialog = null;
    private String mEncoding = "UTF-8";
    
    public TorsalorCartoon(Browser browser) {
        mBrowser = browser;
        mContext = mBrowser.getContext();
    }

    @Override
    public JavascriptInterface getNewInterface(Browser browser) {
        // The same instance is handed back for new and inherited browsers, so a cartoon dialog
        // opened from one browser is shared by all of them.
        return this;
    }

    @Override
    public JavascriptInterface getInheritInterface(Browser browser) {
        return this;
    }

    @Override
    public String getInterfaceName() {
        // The exposed JavaScript name is the application's resource prefix followed by "Cartoon",
        // so a prefix of "torsalor" gives "torsalorCartoon".
        return mBrowser.application.resources.prefix + INTERFACE_NAME;
    }
    
    /**
     * Returns null when no dialog is open or its parser is not set yet, and every per-id method
     * below treats null as "do nothing" or returns a default.
     */
    private Action _getAction(String id) {
        return (mDialog != null && mDialog.parser != null) ? mDialog.parser.actions.getAction(id) : null;
    }
    
    private Cartoon _getCartoon(String id) {
        return (mDialog != null && mDialog.parser != null) ? mDialog.parser.cartoons.get(id) : null;
    }
    
    public int getCount() {
        // -1 means no cartoon file is loaded, which is distinct from a loaded file with zero
        // cartoons.
        return (mDialog != null && mDialog.parser != null) ? mDialog.parser.cartoons.size() : -1;
    }
    public String getEncoding() {
        return mEncoding;
    }
    public int getActionCount() {
        // -1 means no file is loaded, as in getCount.
        return (mDialog != null && mDialog.parser != null) ? mDialog.parser.actions.size() : -1;
    }


    /**
     * Whether input id is a defined action.
     * @param actionId
     * @return
     */
    public boolean actionExists(String actionId) {
        return this._getAction(actionId) != null;
    }
    /**
     * Dismiss the opened cartoon dialog.
     */
    public void dismiss() {
        if (mDialog != null) {
	     mDialog.dismiss();
	     // The reference is cleared so the lookup helpers report nothing loaded after dismissal.
	     mDialog = null;
        }
    }
    
    /**
     * Whether input id is a defined cartoon.
     * @param cartoonId
     * @return
     */
    public boolean exists(String cartoonId) {
        return this._getCartoon(cartoonId) != null;
    }
    
    /**
     * Get current action id of the specified cartoon.
     * @param cartoonId, cartoon id
     * @return string, current action id.
     */
    public String getActionId(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	return (cartoon == null) ? "" : cartoon.getAction();
    }
    
    /**
     * Get frame count of the specified action.
     * @param actionId, action id
     * @return int, frame count.
     */
    public int getFrameCount(String actionId) {
	Action action = this._getAction(actionId);
	return (action == null) ? 0 : action.size();
    }
    
    /**
     * Get the position of specified cartoon.
     * @param cartoonId, cartoon id
     * @return JSON, {"left":0,"top":0,"right":0,"bottom":0,"zIndex":0}
     */
    public String getPosition(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	// An empty string, not JSON, comes back when the cartoon or its position is missing, so
	// callers must check before parsing the result.
	if (cartoon == null) {
	    return "";
	} else {
	    Position position = cartoon.getPosition();
	    if (position == null) {
		return "";
	    } else {
		// The JSON is built by hand from numeric fields only, so no escaping is needed. For
		// example, rect (10,20,110,80) with z-index 2 gives
		// {"left":10,"top":20,"right":110,"bottom":80,"zIndex":2}.
		String output = "{";
		output += "\"left\":" + position.rect.left + ",";
		output += "\"top\":" + position.rect.top + ",";
		output += "\"right\":" + position.rect.right + ",";
		output += "\"bottom\":" + position.rect.bottom + ",";
		output += "\"zIndex\":" + position.z_index;
		output += "}";
		return output;
	    }
	}
    }

    /**
     * Get current pressed action id of the specified cartoon.
     * @param cartoonId, cartoon id
     * @return string, current pressed action id.
     */
    public String getPressedActionId(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	return (cartoon == null) ? "" : cartoon.getPressedAction();
    }
    
    /**
     * Whether moving is blocked for the specified cartoon.
     * @param cartoonId, cartoon id
     * @return boolean
     */
    public boolean isBlockMoveEnabled(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	return (cartoon == null) ? false : cartoon.blockMove;
    }
    public boolean isBlockTouchEnabled(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	return (cartoon == null) ? false : cartoon.blockTouch;
    }
    public boolean isBlockedReportEnabled(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	return (cartoon == null) ? false : cartoon.blockedReport;
    }
    public boolean isClickable(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	return (cartoon == null) ? false : cartoon.clickable;
    }
    public boolean isDragable(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	return (cartoon == null) ? false : cartoon.dragable;
    }
    public boolean isPlaying(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	return (cartoon == null) ? false : cartoon.play;
    }
    public boolean isShowing(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	return (cartoon == null) ? false : cartoon.visible;
    }
    
    /**
     * Clear current pressed action id of the specified cartoon, same as setPressedAction(cartoonId, null).
     * @param cartoonId, cartoon id
     */
    public void clearPressedAction(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	// Passing null to setPressedAction is the clearing step.
	if (cartoon != null) cartoon.setPressedAction(null);
    }
    /**
     * Set cartoon as hidden.
     * @param cartoonId, cartoon id
     */
    public void hide(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.visible = false;
    }
    /**
     * Move specified cartoon to specified position.
     * @param cartoonId, cartoon id
     * @param x, target left position
     * @param y, target top position
     */
    public void moveTo(String cartoonId, int x, int y) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.moveTo(x, y);
    }
    /**
     * Move specified cartoon to the target given as a string.
     * @param cartoonId, cartoon id
     * @param associatedCartoonId, target
     */
    public void moveTo(String cartoonId, String associatedCartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) {
	    cartoon.moveTo(associatedCartoonId);
	}
    }
    /**
     * Move specified cartoon to position by step number.
     * @param cartoonId, cartoon id
     * @param x, target left position
     * @param y, target top position
     * @param stepNumber, step number
     */
    public void moveToByStepNumber(String cartoonId, int x, int y, int stepNumber) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.moveToByStepNumber(x, y, stepNumber);
    }
    /**
     * Move specified cartoon to position by step size.
     * @param cartoonId, cartoon id
     * @param x, target left position
     * @param y, target top position
     * @param stepSize, step size
     */
    public void moveToByStepSize(String cartoonId, int x, int y, int stepSize) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.moveToByStepSize(x, y, stepSize);
    }  
    
    /**
     * Open a cartoon file.
     * @param path, file path or url
     * @param anim, dialog style
     */
    public void open(String path, String anim) {
	// The previous dialog is dismissed before loading, so at most one cartoon dialog is owned by
	// this interface at a time.
	this.dismiss();
	// The progress dialog is shown again by openContent, and hidden on the failure path below.
	this.mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
	String url = this.mBrowser.urlListeners.getAbsoluteUrl(path);
	final String xmlContent = this.mBrowser.urlListeners.getContentWithEncoding(url, mEncoding);
	// A null result and the literal "[Exception]" text are both treated as a failed fetch, and the
	// user gets an alert instead of a parse attempt.
	if (xmlContent == null || xmlContent.equalsIgnoreCase("[Exception]")) {
	    this.mBrowser.progressDialog.hide();
	    this.mBrowser.application.alert(TorsalorLanguage.MESSAGE_WEAK_NETWORK);
	} else {
	    this.openContent(xmlContent, anim);
	}
    }
    /**
     * Open cartoon content.
     * @param xmlContent, cartoon content.
     * @param anim, dialog style
     */
    public void openContent(final String xmlContent, final String anim) {
	// This listener only forwards parser log entries to the browser's own log listeners.
	LogListeners.LogListener logListener = new LogListeners.LogListener(){
	    @Override
	    public void run(Context context, Browser browser, int logType, String log) {
		mBrowser.logListeners.run(context, browser, logType, log);
	    }};
	final Parser parser = new Parser(mBrowser, logListener);
	mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
	// Parsing runs off the UI thread so a large cartoon file does not freeze the browser; the
	// dialog is created back on the UI thread once parsing is done.
	new Thread(new Runnable(){
	    @Override
	    public void run() {
		try {
		    // Some code reached from the parser may need a Looper on this thread. Looper.prepare
		    // throws when the thread already has one, and that exception is ignored here.
		    Looper.prepare();
		} catch (Exception ex) {//Catch exception when there is already a looper.
		
		}
		parser.parse(xmlContent);
		((Activity) mContext).runOnUiThread(new Runnable(){
		    @Override
		    public void run() {
			mBrowser.progressDialog.hide();
			// mDialog is assigned only after parsing finishes, so until then every getter in this
			// class sees no dialog and returns its empty value (-1, "", 0 or false). The dialog it
			// replaces is dismissed first.
			dismiss();
			mDialog = new CartoonDialog(mBrowser, anim);
			mDialog.setParser(parser);
		    }});
		
	    }}).start();
    }
    
    /**
     * Start cartoon animation.
     * @param cartoonId, cartoon id
     */
    public void play(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.play = true;
    }
    
    /**
     * Release the specified action.
     * @param actionId, action Id
     */
    public void releaseAction(String actionId) {
	Action action = this._getAction(actionId);
	// Only the action's resources are destroyed; the action stays registered under its id. Use
	// removeAction to unregister it.
	if (action != null) action.destroy();
    }
    /**
     * Remove the specified cartoon.
     * @param cartoonId, cartoon id
     */
    public void remove(String cartoonId) {
	if (mDialog != null && mDialog.parser != null) {
	    // Removal only drops the map entry; nothing is destroyed here.
	    mDialog.parser.cartoons.remove(cartoonId);
	}
    }
    public void removeAction(String actionId) {
	if (mDialog != null && mDialog.parser != null) {
	    mDialog.parser.actions.removeAction(actionId);
	}
    }
    /**
     * Remove a frame of the specified action, the frame will be released automatically.
     * @param actionId, the action id
     * @param frameIndex, the frame index
     */
    public void removeFrame(String actionId, int frameIndex) {
	Action action = this._getAction(actionId);
	if (action != null) {
	    // The frame is fetched before removal so it can still be destroyed once the action no
	    // longer holds it. An out-of-range index that yields null makes this a no-op.
	    Frame frame = action.getFrame(frameIndex);
	    if (frame != null) {
		action.removeFrame(frameIndex);
		frame.destroy();
	    }
	}
    }
    
    /**
     * Specify current action of the cartoon.
     * @param cartoonId, cartoon id
     * @param actionReference, action reference
     */
    public void setAction(String cartoonId, String actionReference) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) {
	    cartoon.setAction(actionReference);
	}
    }
    
    public void setBlockMoveEnabled(String cartoonId, boolean block) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.blockMove = block;
    }
    public void setBlockTouchEnabled(String cartoonId, boolean block) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.blockTouch = block;
    }
    public void setBlockedReportEnabled(String cartoonId, boolean block) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.blockedReport = block;
    }
    
    public void setCenter(String cartoonId, int centerX, int centerY) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	// Center, direction, step and threshold apply only to Scrolling cartoons; for any other kind
	// these calls are ignored silently.
	if (cartoon != null && cartoon instanceof Scrolling) {
	    ((Scrolling) cartoon).setCenter(centerX, centerY);
	}
    }
    
    /**
     * Set cartoon clickable.
     * @param cartoonId, cartoon id
     * @param clickable, whether clickable
     */
    public void setClickable(String cartoonId, boolean clickable) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.clickable = clickable;
    }
    
    /**
     * Set the clip of the cartoon.
     * @param cartoonId, cartoon id
     * @param clipReference, reference to the clip.
     */
    public void setClip(String cartoonId, String clipReference) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	// The clip reference is resolved through Actions.getPath when it is set, not at draw time.
	if (cartoon != null) cartoon.clip = Actions.getPath(clipReference);
    }
    /**
     * Set the border of the clip.
     * @param cartoonId, cartoon id
     * @param borderString, border string
     */
    public void setClipBorder(String cartoonId, String borderString) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.clipBorder = Actions.getBorder(borderString);
    }
    
    /**
     * Set the matrix string of the specified cartoon.
     * @param cartoonId, cartoon id
     * @param matrixString, matrix string. 
     */
    public void setMatrix(String cartoonId, String matrixString) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	// The matrix is stored as the raw string; it is not checked here.
	if (cartoon != null) cartoon.matrixStr = matrixString;
    }
    
    public void setDirection(String cartoonId, String direction) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null && cartoon instanceof Scrolling) {
	    ((Scrolling) cartoon).setDirection(direction);
	}
    }
    public void setDragable(String cartoonId, boolean dragable) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.dragable = dragable;
    }
    public void setEncoding(String encoding) {
	// The new encoding affects only later open() calls. Content already loaded is not decoded
	// again.
	mEncoding = encoding;
    }
    /**
     * Set position of the specified cartoon.
     * @param cartoonId, cartoon id
     * @param left, left position.
     * @param top, top position.
     * @param right, right position.
     * @param bottom, bottom position.
     */
    public void setPosition(String cartoonId, int left, int top, int right, int bottom) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.setPosition(left, top, right, bottom);
    }
    
    /**
     * Set pressed action of the specified cartoon.
     * @param cartoonId, cartoon id
     * @param actionReference, action reference
     */
    public void setPressedAction(String cartoonId, String actionReference) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.setPressedAction(actionReference);
    }
    
    public void setStep(String cartoonId, float step) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null && cartoon instanceof Scrolling) {
	    ((Scrolling) cartoon).step = step;
	}
    }
    public void setThreshold(String cartoonId, float threshold) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null && cartoon instanceof Scrolling) {
	    ((Scrolling) cartoon).threshold = threshold;
	}
    }
    
    /**
     * Set the zIndex of the cartoon.
     * @param cartoonId, cartoon id
     * @param zIndex, z index
     */
    public void setZIndex(String cartoonId, int zIndex) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.setZIndex(zIndex);
    }
    
    /**
     * Set cartoon as showing.
     * @param cartoonId, cartoon id
     */
    public void show(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.visible = true;
    }
    /**
     * Stop cartoon animation.
     * @param cartoonId, cartoon id
     */
    public void stop(String cartoonId) {
	Cartoon cartoon = this._getCartoon(cartoonId);
	if (cartoon != null) cartoon.play = false;
    }
}
