package torsalor.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import torsalor.core.browser.Browser;

class ServicesListingThread extends Thread {
	
    private final String url;
    private final Browser browser;

    ServicesListingThread(String url, Browser browser) {
        this.url = url;
        this.browser = browser;
    }
    
    public void run() {
    	String result = "<HTML><HEAD><TITLE>" + TextUtils.htmlEncode(String.valueOf(url)) + "</TITLE></HEAD>";
        result += "<BODY style='margin:0px;background-color:black;color:white;'>";
        result += "<table width=100% cellspacing=0 style='color:white;font-size:14px;'>";
        final ActivityManager activityManager = (ActivityManager) browser.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // At most 999 services are returned; an empty list gives an empty table.
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(999)) {
        	result += "<tr><td onclick=\"window.open('apps://"+serviceInfo.service.getPackageName()+"');\" style='border-bottom:1px solid #222222; padding:10 5 10 5;'>";
        	// String.valueOf turns a null process into the text null before encoding.
        	result += "<div style='font-size:16px;'><b>"+TextUtils.htmlEncode(String.valueOf(serviceInfo.process))+"</b></div>";
        	result += "<div><b>pid:</b>"+serviceInfo.pid+"</div>";
        	// activeSince and lastActivityTime are printed as raw numbers, with no date
        	// formatting.
        	result += "<div><b>activeSince:</b>"+serviceInfo.activeSince+"</div>";
        	result += "<div><b>restarting:</b>"+serviceInfo.restarting+"</div>";
        	result += "<div><b>clientCount:</b>"+serviceInfo.clientCount+"</div>";
        	result += "<div><b>crashCount:</b>"+serviceInfo.crashCount+"</div>";
        	result += "<div><b>lastActivityTime:</b>"+serviceInfo.lastActivityTime+"</div>";
        	// clientPackage is added by plain concatenation, so a null value prints as the text
        	// null.
        	result += "<div><b>clientPackage:</b>"+serviceInfo.clientPackage+"</div>";
        	result += "<div><b>uid:</b>"+serviceInfo.uid+"</div>";
        	result += "<div><b>foreground:</b>"+(serviceInfo.foreground?"true":"false")+"</div>";
        	result += "<div><b>started:</b>"+(serviceInfo.started?"true":"false")+"</div>";
        	result += "<div><b>packageName:</b>"+serviceInfo.service.getPackageName()+"</div>";
        	result += "<div><b>className:</b>"+serviceInfo.service.getClassName()+"</div>";
        	result += "</td></tr>";
        }
		result += "</table>";
		result += "</BODY>";
		result += "</HTML>";
		browser.progressDialog.hide();
	    browser.function.loadHTMLWithoutHistory(result);
    }
    
}
