/*
 * Exposes StatService event logging to page scripts, with each call forwarded using the context of
 * the browser the interface was made for.
 */
package torsalor.baidu;

import android.content.Context;

import com.baidu.mobstat.StatService;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;

public class TorsalorBaiduStatistic implements JavascriptInterface {

    public static final String INTERFACE_NAME = "BaiduStatistic";

    private final Browser mBrowser;
    private final Context mContext;

    public TorsalorBaiduStatistic(Browser browser) {
        mBrowser = browser;
        mContext = mBrowser.getContext();
    }

    @Override
    public String getInterfaceName() {
        return mBrowser.application.resources.prefix + INTERFACE_NAME;
    }

    @Override
    public JavascriptInterface getInheritInterface(Browser browser) {
        return this;
    }

    @Override
    public JavascriptInterface getNewInterface(Browser browser) {
        // The new instance is bound to the given browser's context; getInheritInterface shares
        // this one instead.
        return new TorsalorBaiduStatistic(browser);
    }

    public void onEvent(String eid, String label) {
        StatService.onEvent(mContext, eid, label);
    }

    /**
     * Same as the two-argument form, with acc also passed through to StatService.
     */
    public void onEvent(String eid, String label, int acc) {
        StatService.onEvent(mContext, eid, label, acc);
    }

}
