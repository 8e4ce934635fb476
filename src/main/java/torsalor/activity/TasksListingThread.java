package torsalor.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import torsalor.core.browser.Browser;

class TasksListingThread extends Thread {
	
    private final String url;
    private final Browser browser;

    TasksListingThread(String url, Browser browser) {
        this.url = url;
        this.browser = browser;
    }
    
    public void run() {
    	String result = "<HTML><HEAD><TITLE>"+TextUtils.htmlEncode(String.valueOf(url))+"</TITLE></HEAD>";
        result += "<BODY style='margin:0px;background-color:black;color:white;'>"; 
        result += "<table width=100% cellspacing=0 style='color:white;font-size:14px;'>";
        final ActivityManager activityManager = (ActivityManager) browser.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // At most 999 tasks are returned.
        for (ActivityManager.RunningTaskInfo taskInfo : activityManager.getRunningTasks(999)) {
        	result += "<tr><td onclick=\"window.open('apps://"+taskInfo.topActivity.getPackageName()+"');\" style='border-bottom:1px solid #222222; padding:10 5 10 5;'>";
        	result += "<div style='font-size:16px;'><b>"+taskInfo.topActivity.getPackageName()+"</b></div>";
        	result += "<div><b>id:</b>"+taskInfo.id+"</div>";
        	result += "<div><b>numActivities:</b>"+taskInfo.numActivities+"</div>";
        	result += "<div><b>numRunning:</b>"+taskInfo.numRunning+"</div>";
        	// description may be null; String.valueOf turns it into the text null before encoding.
        	result += "<div><b>description:</b>"+TextUtils.htmlEncode(String.valueOf(taskInfo.description))+"</div>";
        	result += "<div><b>baseActivity:</b>";
        	// Bracketed labels separate the three name forms inside one div.
        	result += "[packageName]"+taskInfo.baseActivity.getPackageName();
        	result += "[className]"+taskInfo.baseActivity.getClassName();
        	result += "[shortClassName]"+taskInfo.baseActivity.getShortClassName();
        	result += "</div>";
        	result += "<div><b>topActivity:</b>";
        	result += "[packageName]"+taskInfo.topActivity.getPackageName();
        	result += "[className]"+taskInfo.topActivity.getClassName();
        	result += "[shortClassName]"+taskInfo.topActivity.getShortClassName();
        	result += "</div>";
        	result += "</td></tr>";
        }
		result += "</table>";
		result += "</BODY>";
		result += "</HTML>";
		browser.progressDialog.hide();
	    browser.function.loadHTMLWithoutHistory(result);
    }
    
}
