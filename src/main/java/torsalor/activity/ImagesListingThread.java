/*
 * Builds an HTML page listing the device's external image files and passes it to the browser. run
 * queries the media store for _id and _data, highest _id first, and writes each result as one
 * table row. The progress dialog is shown before the query and hidden just before the page is
 * loaded, so it stays up while the page is built.
 */
package torsalor.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;

class ImagesListingThread extends Thread {
	
    private final String url;
    private final Browser browser;

    ImagesListingThread(String url, Browser browser) {
        this.url = url;
        this.browser = browser;
    }
    
    public void run() {
    	// String.valueOf turns a null url into the text null, so encoding the title does not
    	// throw.
    	String result = "<HTML><HEAD><TITLE>"+ TextUtils.htmlEncode(String.valueOf(url)) +"</TITLE></HEAD>";
        result += "<BODY style='margin:0px;background-color:black;color:white;'>";
        final ContentResolver contentResolver = browser.getContext().getContentResolver();
        browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(Uri.parse("content://media/external/images/media"), new String[] { "_id","_data" }, null, null, "_id desc");
        } catch (Exception e) {
            // Without storage permission the query throws; the page then shows no rows.
            browser.exception(url, e);
        }
		result += "<table width=100% cellspacing=0 style='color:white;font-size:16px;'>";
		// An empty or missing cursor gets a single message row instead of an empty table.
		if (cursor == null || cursor.getCount() == 0) {result += "<tr><td style='padding:10px;'>No image found.</td></tr>";}
		for (int i=0; cursor != null && i<cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			result += "<tr><td onclick=\"" + browser.function.getInterfaceName() + ".go('"+"content://media/external/images/media"+"/"+cursor.getInt(0)+"');\" style='border-bottom:1px solid #222222; padding:10 5 10 5;word-break:break-all;'>" + TextUtils.htmlEncode(String.valueOf(cursor.getString(1))) + "</td></tr>";
		}
		if (cursor != null) cursor.close();
		result += "</table>";
		result += "</BODY>";
		result += "</HTML>";
		browser.progressDialog.hide();
	    browser.function.loadHTMLWithoutHistory(result);
    }
    
}
