package torsalor.activity;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;

import java.util.List;

import torsalor.core.browser.Browser;

class ProvidersListingThread extends Thread {
	
    private final String url;
    private final Browser browser;

    ProvidersListingThread(String url, Browser browser) {
        this.url = url;
        this.browser = browser;
    }
    
    public void run() {
    	String result = "<HTML><HEAD><TITLE>"+ TextUtils.htmlEncode(String.valueOf(url)) +"</TITLE></HEAD>";
        result += "<BODY style='margin:0px;background-color:black;color:white;'>";
        result += "<table width=100% cellspacing=0 style='color:white;font-size:14px;'>";
        final PackageManager packageManager = browser.getContext().getPackageManager();
        // A null process name means the result is not limited to the providers of a single
        // process.
        final List<ProviderInfo> infoList = packageManager.queryContentProviders(null, 0,0);
        // A null list leaves the table empty, but the page is still built and loaded.
        if (infoList != null) {
	        for (ProviderInfo info: infoList) {
	        	result += "<tr><td onclick=\"window.open('apps://"+info.packageName+"');\" style='border-bottom:1px solid #222222; padding:10 5 10 5;'>";
	        	result += "<div style='font-size:16px;'><b>"+TextUtils.htmlEncode(String.valueOf(info.loadLabel(packageManager)))+"</b></div>";
	        	result += "<div><b>name:</b>"+ info.name +"</div>";
	        	result += "<div><b>packageName:</b>"+ info.packageName +"</div>";
	        	result += "<div><b>processName:</b>"+ TextUtils.htmlEncode(String.valueOf(info.processName)) +"</div>";
	        	result += "<div><b>authority:</b>"+ TextUtils.htmlEncode(String.valueOf(info.authority)) +"</div>";
	        	result += "<div><b>readPermission:</b>"+ TextUtils.htmlEncode(String.valueOf(info.readPermission)) +"</div>";
	        	result += "<div><b>writePermission:</b>"+ TextUtils.htmlEncode(String.valueOf(info.writePermission)) +"</div>";
	        	result += "<div><b>enabled:</b>"+ (info.enabled?"true":"false") +"</div>";
	        	result += "<div><b>exported:</b>"+ (info.exported?"true":"false") +"</div>";
	        	result += "</td></tr>";
	        }
        }
        result += "</table>";
		result += "</BODY>";
		result += "</HTML>";
		browser.progressDialog.hide();
	    browser.function.loadHTMLWithoutHistory(result);
    }
    
}
