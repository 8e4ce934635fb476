/*
 * Exposes cloud storage operations to page scripts running in a Browser, using an app key and
 * secret read from string resources or set later through setKeyAndSecret. login opens a popup
 * window on the OAuth authorize page and waits for a finished page load whose URL carries an
 * access token; _parseToken stores it and runs the ready event. Later REST calls append that token
 * to endpoint URLs and return the response body as text, mostly through _get. download and upload
 * run the network work on a new thread while the calling thread polls the shared volatile
 * syncResult every 100 ms.
 */
package torsalor.baidu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptInterface;
import torsalor.core.browser.clazz.LoadingProgressListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.transportation.SecureHttpClient;
import torsalor.dialog.PopupWindow;

public class TorsalorBaiduPCS implements JavascriptInterface {

    public static final String INTERFACE_NAME = "BaiduPCS";
    public static final String STRING_NAME = "百度云存储";
    public static final String URL_VERIFY = "https://openapi.baidu.com/oauth/2.0/authorize";
    /**
     * Registered with the browser's event list in the constructor and run by _parseToken once a
     * token has been stored.
     */
    public static final String EVENT_BAIDUPCSREADY = "onBaiduPCSReady";

    private final Browser mBrowser;
    private final Context mContext;
    /**
     * mAccessToken stays null until _parseToken succeeds and is reset by logout; isReady and the
     * token checks in _get, download and upload all test it.
     */
    private String mKey, mSecret, mAccessToken = null;

    public TorsalorBaiduPCS(Browser browser) {
        mBrowser = browser;
        mContext = mBrowser.getContext();
        mBrowser.eventList.add(EVENT_BAIDUPCSREADY);
        //To retrieve keys from resource string.
        Resources resources = browser.getContext().getResources();
        String packageName = browser.getContext().getPackageName();
        // getIdentifier returns 0 when no string resource has that name, so the key or secret is
        // left null instead of failing.
        int resId = resources.getIdentifier("BaiduPCSKey", "string", packageName);
        mKey = resId == 0 ? null : resources.getString(resId);
        resId = resources.getIdentifier("BaiduPCSSecret", "string", packageName);
        mSecret = resId == 0 ? null : resources.getString(resId);
        mAccessToken = null;
    }

    public void setKeyAndSecret(String key, String secret) {
        mKey = key;
        mSecret = secret;
    }

    /**
     * Values are concatenated as they are, so an unset field appears as the text null inside
     * quotes, e.g. "accessToken":"null" before login.
     */
    public String getKeyAndSecret() {
        return "{\"key\":\"" + mKey + "\",\"secret\":\"" + mSecret + "\",\"accessToken\":\"" + mAccessToken + "\"}";
    }

    /**
     * Shared GET helper for the REST methods: with no token it reports an exception and returns ""
     * without any network call; otherwise it shows the progress dialog until SecureHttpClient
     * returns the body.
     */
    private String _get(String url) {
        if (mAccessToken == null) {
            mBrowser.exception(this.getInterfaceName() + "._checkToken", "Access token is null.");
            return "";
        }
        mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_WAITING_FOR_SERVER);
        SecureHttpClient httpClient = new SecureHttpClient(mBrowser);
        String result = httpClient.get(url);
        mBrowser.progressDialog.hide();
        return result;
    }

    /**
     * Takes the text after the first "access_token=" and cuts it at the next "&". For example,
     * "...#access_token=ab%2Bc&expires_in=3600" gives "ab%2Bc", which decodes to "ab+c".
     */
    private boolean _parseToken(String url) {
        if (url == null || !url.contains("access_token=")) {
            return false;
        }
        String token = url.split("access_token=")[1];
        if (token.contains("&")) {
            token = token.substring(0, token.indexOf("&"));
        }
        mAccessToken = URLDecoder.decode(token);
        // The event runs only after mAccessToken is set, so handlers already see isReady() as
        // true.
        mBrowser.eventList.run(EVENT_BAIDUPCSREADY);
        return true;
    }

    public void login() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = URL_VERIFY;
                    // response_type=token asks for the token to be returned directly in the
                    // redirect URL, which the load listener below then reads.
                    url += "?response_type=token";
                    url += "&client_id=" + mKey;
                    url += "&redirect_uri=oob";
                    url += "&scope=basic,netdisk";
                    url += "&display=mobile";
                    final PopupWindow verifierWindow = new PopupWindow(mBrowser, "BaiduPCSVerifierWindow", url, "window-cancelable:false;", null);
                    // Error dialogs are turned off for page loads inside the verifier window.
                    verifierWindow.mChild.allowErrorDialog = false;
                    verifierWindow.mChild.progressListeners.add(new LoadingProgressListeners.LoadingProgressListener() {
                        @Override
                        public void run(Context context, Browser browser, int progress) {
                            // Checked on each completed load; once the redirect URL holds a token,
                            // loading stops and the window closes, so no further loads reach this
                            // listener.
                            if (progress == 100 && _parseToken(browser.getUrl())) {
                                verifierWindow.mChild.stopLoading();
                                verifierWindow.dismiss();
                            }
                        }
                    });
                    //To add a cancel button
                    Button button = new Button(mBrowser.getContext());
                    button.setText(android.R.string.cancel);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            verifierWindow.dismiss();
                        } //To close the verifier window when user presses the button.
                    });
                    // The cancel button fills the bottom bar's width with a fixed height of 70 and
                    // weight 1.
                    button.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            70, 1f));
                    verifierWindow.mBottomLayout.setOrientation(LinearLayout.HORIZONTAL);
                    verifierWindow.mBottomLayout.setPadding(0, 5, 0, 0);
                    verifierWindow.mBottomLayout.addView(button);
                    // Started only after the load listener and the cancel button are attached.
                    verifierWindow.start();
                } catch (Exception e) {
                    mBrowser.exception(getInterfaceName(), e);
                }
            }
        });
    }

    public boolean isReady() {
        return (mAccessToken != null);
    }

    public void logout() {
        // Clears WebView cookies for every site, not just this service, so the next login shows
        // the sign-in page again instead of reusing a session.
        CookieManager.getInstance().removeAllCookie();
        mAccessToken = null;
    }

    /**
     * Each REST method below adds the token as it is and encodes path values with Uri.encode; the
     * result is the raw response text from _get.
     */
    public String quota() {
        String url = "https://pcs.baidu.com/rest/2.0/pcs/quota?method=info";
        url += "&access_token=" + mAccessToken;
        return _get(url);
    }

    public String meta(String path) {
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?method=meta";
        url += "&access_token=" + mAccessToken;
        url += "&path=" + Uri.encode(path);
        return _get(url);
    }

    public String list(String path, int type, boolean asc) {
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?method=list";
        url += "&access_token=" + mAccessToken;
        url += "&path=" + Uri.encode(path);
        String by = "name";
        // type 2 sorts by time, 3 by size, and any other value by name. For example, list("/a", 2,
        // false) adds "&by=time&order=desc".
        if (type == 2) by = "time";
        else if (type == 3) by = "size";
        url += "&by=" + by;
        String order = asc ? "asc" : "desc";
        url += "&order=" + order;
        return _get(url);
    }

    public String mkdir(String path) {
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?method=mkdir";
        url += "&access_token=" + mAccessToken;
        url += "&path=" + Uri.encode(path);
        return _get(url);
    }

    public String search(String path, String wd, boolean recursive) {
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?method=search";
        url += "&access_token=" + mAccessToken;
        url += "&path=" + Uri.encode(path);
        url += "&wd=" + Uri.encode(wd);
        url += "&re=" + (recursive ? "1" : "0");
        return _get(url);
    }

    public String move(String from, String to) {
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?method=move";
        url += "&access_token=" + mAccessToken;
        url += "&from=" + Uri.encode(from);
        url += "&to=" + Uri.encode(to);
        return _get(url);
    }

    public String copy(String from, String to) {
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?method=copy";
        url += "&access_token=" + mAccessToken;
        url += "&from=" + Uri.encode(from);
        url += "&to=" + Uri.encode(to);
        return _get(url);
    }

    /**
     * Maps to the service's delete method.
     */
    public String remove(String path) {
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?method=delete";
        url += "&access_token=" + mAccessToken;
        url += "&path=" + Uri.encode(path);
        return _get(url);
    }

    /**
     * Returns "" after an HTTP 200 response has been written to the local file, the response body
     * for any other status, and "[Exception]" when there is no token or the request throws.
     */
    public String download(String path, String file) {
        if (mAccessToken == null) {
            mBrowser.exception(this.getInterfaceName() + "._checkToken", "Access token is null.");
            return "[Exception]";
        }
        if (file.toLowerCase().startsWith("file://")) {
            file = file.substring(7);
        }
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?method=download";
        url += "&access_token=" + mAccessToken;
        url += "&path=" + Uri.encode(path);
        final String finalUrl = url;
        final String localFile = file;
        // Reset before the worker starts so the wait loop below blocks until this call's worker
        // stores a result.
        syncResult = null;
        mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_DOWNLOAD + "......");
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new SecureHttpClient(mBrowser).getNewHttpClient(mContext, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
                    HttpGet httpGet = new HttpGet(finalUrl);
                    HttpResponse response = httpClient.execute(httpGet);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // The stream is closed in finally even when writeTo throws; that exception
                        // then reaches the catch below.
                        FileOutputStream fos = new FileOutputStream(localFile);
                        try {
                            response.getEntity().writeTo(fos);
                        } finally {
                            fos.close();
                        }
                        mBrowser.progressDialog.hide();
                        syncResult = "";
                    } else {
                        mBrowser.progressDialog.hide();
                        syncResult = EntityUtils.toString(response.getEntity());
                    }
                } catch (Exception e) {
                    mBrowser.progressDialog.hide();
                    mBrowser.exception(getInterfaceName(), e);
                    syncResult = "[Exception]";
                }
            }
        }.start();
        // The calling thread sleeps in 100 ms steps and ignores interrupts; the loop ends only
        // once the worker assigns syncResult, which each of its branches does.
        while (syncResult == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        mBrowser.progressDialog.hide();
        return syncResult;
    }

    /**
     * volatile so that a value written by the worker thread becomes visible to the thread polling
     * in download or upload; both methods share this field.
     */
    private volatile String syncResult = null;

    /**
     * Returns the server's response body, or "" if the upload throws; "[Exception]" only when
     * there is no token.
     */
    public String upload(String path, String file) {
        if (mAccessToken == null) {
            mBrowser.exception(this.getInterfaceName() + "._checkToken", "Access token is null.");
            return "[Exception]";
        }
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?method=upload";
        url += "&access_token=" + mAccessToken;
        url += "&path=" + Uri.encode(path);
        final String finalUrl = url;
        final String fileName = file.substring(file.lastIndexOf("/") + 1);
        final String filePath = (file.toLowerCase().startsWith("file://")) ? file.substring(7) : file;
        mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_UPLOAD + "......");
        syncResult = null;
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(finalUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(DEFAULT_TIMEOUT);
                    conn.setReadTimeout(DEFAULT_TIMEOUT);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    // The boundary "*****" must match the "--*****" opening and "--*****--"
                    // closing lines written around the file part.
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
                    conn.connect();
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes("--*****\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"; \r\n");
                    dos.writeBytes("\r\n");
                    File hostFile = new File(filePath);
                    long fileSize = hostFile.length();
                    FileInputStream fis = new FileInputStream(hostFile);
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    int uploaded = 0;
                    int uploadedPercent = 0;
                    while ((length = fis.read(buffer)) > 0) {
                        dos.write(buffer, 0, length);
                        uploaded += length;
                        // The product is computed as a long to avoid int overflow. For example,
                        // 512 bytes sent of 2048 gives 25%. An empty file never enters this loop,
                        // so no division happens.
                        uploadedPercent = (int) (uploaded * 100L / fileSize);
                        mBrowser.progressDialog.show(TorsalorLanguage.PROGRESS_UPLOAD
                                + "......" + uploadedPercent + "%");
                    }
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--*****--\r\n");
                    fis.close();
                    dos.flush();
                    dos.close();
                    // Response lines are joined with no line breaks between them.
                    InputStream is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);
                    String result = "";
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    is.close();
                    conn.disconnect();
                    mBrowser.progressDialog.hide();
                    syncResult = result;
                } catch (Exception e) {
                    mBrowser.progressDialog.hide();
                    // The reported message is the exception text followed by the request URL in
                    // brackets.
                    mBrowser.exception(getInterfaceName() + ".upload", e.getLocalizedMessage() + "[" + finalUrl + "]");
                    syncResult = "";
                }
            }
        }.start();
        while (syncResult == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        mBrowser.progressDialog.hide();
        return syncResult;
    }

    /**
     * Milliseconds, used as both the connect and read timeouts in upload and passed twice to
     * getNewHttpClient in download.
     */
    public static final int DEFAULT_TIMEOUT = 20000;

    @Override
    public String getInterfaceName() {
        // The exposed name is the application's resource prefix followed by "BaiduPCS".
        return mBrowser.application.resources.prefix + INTERFACE_NAME;
    }

    @Override
    public JavascriptInterface getInheritInterface(Browser browser) {
        // Returns this same instance, so its token and key are shared with the given browser.
        return this;
    }

    @Override
    public JavascriptInterface getNewInterface(Browser browser) {
        // A new instance is bound to the given browser, reads the key and secret from resources
        // again, and starts without a token.
        return new TorsalorBaiduPCS(browser);
    }


}
