package com.melvodex.ultraconnect.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BTHomeActivity extends NavigationDrawerActivity {

    private static final String TAG = BTHomeActivity.class.getSimpleName();
    private WebView mWebView;
    private BTHomeActivity mContext;
    private GlobalData globalData = GlobalData.getGlobalData();
    private Database db;
    private TableSite tableSite;
    private String htmlFilesUri = "file:///android_asset/bt_wizards/";
    private String pageName = "bt_home.html";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);
        setContentView(R.layout.activity_bt_faqs);
        mContext = this;
        mActivity = this;
        setActionBar(getString(R.string.bt_menu_home), false);
        // The site table is opened once here and read again on every prepareSitesInfo call.
        db = Database.getDatabase(BTHomeActivity.this);
        tableSite = db.openTableSite();
        initViews();
        setupWebView();
        // Loading waits until setupWebView has installed the clients, so the first page load
        // already goes through CustomWebViewClient.
        String url = urlByAppendingPathComponent(pageName);
        Trace.e(TAG, ">>load page# url: " + url);
        mWebView.loadUrl(url);
    }

    private void initViews() {
        mWebView = findViewById(R.id.webView);
    }

    private String urlByAppendingPathComponent(String file) {
        return htmlFilesUri + file + "?lang=" + GlobalData.toLanguageTag(mActivity) + "&device=android";
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // The cache is cleared before the first load, so each new activity starts without cached
        // resources.
        mWebView.clearCache(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        // Hardware layers are used from KitKat onward, and software rendering on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        webSettings.setAllowContentAccess(true);
        final WebAppInterface appInterface = new WebAppInterface(this);
        mWebView.addJavascriptInterface(appInterface, "ANDROID");
        CustomWebViewClient client = new CustomWebViewClient();
        mWebView.setWebViewClient(client);
        CustomWebChromeClient chromeClient = new CustomWebChromeClient();
        mWebView.setWebChromeClient(chromeClient);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Trace.d(TAG, ">>inside onResume()...");
        // Site data is pushed again on every resume, so the page gets the current table contents
        // after the user returns from site list or edit screens.
        Utility.getInstance().callJavaScript(mWebView, "setSitesInfo", prepareSitesInfo().toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(GlobalData.getGlobalData().isWebviewInspect());
        }
    }

    /**
     * Builds {userProfileType, countAllSites, sitesForHome}. With exactly one site, that site is
     * always listed; with several, only those whose isShowOnHome() is 1 are listed; with none,
     * sitesForHome is an empty array. If something throws partway, the partly filled object is
     * still returned.
     */
    private JSONObject prepareSitesInfo() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            ArrayList<Site> siteList = tableSite.getAllSitesList();
            Trace.d(TAG, ">>all sites length: " + siteList.size());
            jsonObject.put("userProfileType", globalData.getSharedBool("BTUserProfileType", false));
            jsonObject.put("countAllSites", siteList.size());
            JSONArray jsonArray = new JSONArray();
            if (siteList.size() == 1) {
                Site site = siteList.get(0);
                JSONObject siteDataJson = getSiteAsJson(site);
                jsonArray.put(siteDataJson);
            } else if (siteList.size() > 1) {
                for (Site site : siteList) {
                    if (site.isShowOnHome() == 1) {
                        JSONObject siteDataJson = getSiteAsJson(site);
                        jsonArray.put(siteDataJson);
                    }
                }
            }
            jsonObject.put("sitesForHome", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Each field put is wrapped in the try, so a failure leaves the earlier fields in place and
     * returns the object.
     */
    private JSONObject getSiteAsJson(Site site) {
        JSONObject json = new JSONObject();
        try {
            json.put("siteId", site.getId());
            json.put("siteName", site.getSiteName());
            json.put("siteDesc", site.getSiteDescription());
            json.put("siteSerialNo", site.getSerialNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    private class WebAppInterface {
        public WebAppInterface(Activity activity) {
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        private final String TAG = CustomWebViewClient.class.getSimpleName();

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 21+ overload only turns the request into a string and shares the legacy
            // overload's logic.
            final String url = request.getUrl().toString();
            Trace.e(TAG, ">>shouldOverrideUrlLoading[LOLLIPOP] # URL: " + url);
            return overrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Trace.i(TAG, ">>shouldOverrideUrlLoading # URL: " + url);
            return overrideUrlLoading(view, url);
        }

        /**
         * Returns true when the URL is handled natively and the WebView must not navigate; returns
         * false so the WebView loads any other scheme, such as file: pages, itself.
         */
        private boolean overrideUrlLoading(WebView view, String url) {
            if (url.startsWith("https:") || url.startsWith("http:")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                return true;
            } else if (url.startsWith("native")) {
                // "native://methodName/param1/param2..." invokes the named public method on this activity
                String nextMethodAndPageName = url.substring("native://".length());
                Trace.d(TAG, ">>nextMethodAndPageName: " + nextMethodAndPageName);
                String[] params = nextMethodAndPageName.split("/");
                String currentUrl = view.getUrl();
                // Native calls are acted on only while the WebView is showing a page under
                // htmlFilesUri; from any other page the link is swallowed.
                if (currentUrl == null || !currentUrl.startsWith(htmlFilesUri)) {
                    Trace.e(TAG, ">>native call ignored from page: " + currentUrl);
                    return true;
                }
                if (params.length > 0) {
                    Trace.d(TAG, ">>method to call: " + params[0]);
                    try {
                        // getMethod also finds public inherited methods, which the declaring-class
                        // check below turns away, so only methods written in BTHomeActivity can
                        // run.
                        Method method = BTHomeActivity.class.getMethod(params[0].trim(), ArrayList.class);
                        if (method.getDeclaringClass() != BTHomeActivity.class) {
                            Trace.e(TAG, ">>method not available: " + params[0]);
                            return true;
                        }
                        ArrayList<String> param = new ArrayList<>();
                        if (params.length > 1) {
                            for (int ii = 1; ii < params.length; ii++) {
                                param.add(params[ii].trim());
                            }
                            Trace.d(TAG, ">>method to call # params: " + param);
                        }
                        // Reflection failures such as an unknown name are caught and logged, and
                        // the URL still counts as handled.
                        method.invoke(mContext, param);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(mContext, "Whoops - no application installed in your device to open this link...", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Trace.i(TAG, ">>onPageStarted # URL: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Trace.i(TAG, ">>onPageFinished # URL: " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Trace.e(TAG, ">>onReceivedError # Error: " + description);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            final String desc = error.getDescription().toString();
            final String url = request.getUrl().toString();
            final int errorCode = error.getErrorCode();
            // The API 23+ overload pulls out code, description and URL and forwards them, so both
            // overloads log the same way.
            onReceivedError(view, errorCode, desc, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            final boolean didCrash = detail.didCrash();
            Trace.e(TAG, ">>onRenderProcessGone: " + didCrash);
            return super.onRenderProcessGone(view, detail);
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {

        private final String TAG = CustomWebChromeClient.class.getSimpleName();

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = String.format(Locale.getDefault(), ">>onConsoleMessage: %s @ %d: %s",
                    consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
            Trace.e(TAG, message);
            // Returning true marks the console message as handled after it has been written to the
            // log.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            String logString = String.format(Locale.getDefault(), ">>onJsAlert: %s || %s || %s", url, message, result);
            Trace.e(TAG, logString);
            return super.onJsAlert(view, url, message, result);
        }
    }

    @Override
    protected void applyRedcareBrandChanges() {
        // Hides the title bar layout when this branding hook is applied.
        View layout = findViewById(R.id.titleLayout);
        layout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is cleaned up through Utility after the base class has finished its own
        // teardown.
        Utility.getInstance().clearWebView(mWebView);
    }

    /**
     * Expected params = [Page source]
     */
    public void loadpage(ArrayList<String> params) {
        // Expects one parameter, the page source; a null or empty list starts nothing. It opens
        // BTWebviewActivity with an empty title and then sends a local broadcast with the LOGOUT
        // action.
        Trace.d(TAG, ">>loadpage # param:" + params);
        mActivity.runOnUiThread(() -> {
            if (params == null) return;
            if (params.size() < 1) return;
            String pageSource = params.get(0);
            Trace.d(TAG, ">>loadpage # pageSource: " + pageSource);
            Intent intent = new Intent(mActivity, BTWebviewActivity.class);
            intent.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_TITLE", "");
            intent.putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_SOURCE", pageSource);
            startActivity(intent);
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.melvodex.ultraconnect.LOGOUT"));
        });
    }

    /**
     * Lets the page ask for a fresh copy of the same JSON that onResume sends.
     */
    public void getSitesInfo(ArrayList<String> params) {
        Trace.d(TAG, ">>get site info # params: " + params);
        mContext.runOnUiThread(() -> {
            Utility.getInstance().callJavaScript(mWebView, "setSitesInfo", prepareSitesInfo().toString());
        });
    }

    /**
     * Parameters are ignored; it opens the site list and then sends the same local LOGOUT
     * broadcast as loadpage.
     */
    public void manageAllSites(ArrayList<String> params) {
        Trace.d(TAG, ">>manageAllSites - navigate to site list screen # params: " + params);
        mContext.runOnUiThread(() -> {
        Intent intent = new Intent(mContext, SiteListActivity.class);
        mContext.startActivity(intent);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.melvodex.ultraconnect.LOGOUT"));
        });
    }

    /**
     * The first parameter is parsed as the site id and sent with action "edit"; a null or empty
     * list starts nothing.
     */
    public void editSiteInfo(ArrayList<String> params) {
        Trace.d(TAG, ">>editSiteInfo - navigate to site edit screen # params: " + params);
        mContext.runOnUiThread(() -> {
        if (params != null && params.size() > 0) {
            Intent intent = new Intent(mContext, SiteAddEditActivity.class);
            intent.putExtra("id", Long.parseLong(params.get(0)));
            intent.putExtra("action", "edit");
            mContext.startActivity(intent);
        }
        });
    }

    /**
     * The first parameter is parsed as the site id for WebViewActivity; a null or empty list
     * starts nothing.
     */
    public void viewSite(ArrayList<String> params) {
        Trace.d(TAG, ">>viewSite - navigate to site dashboard screen # params: " + params);
        mContext.runOnUiThread(() -> {
        if (params != null && params.size() > 0) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("id", Long.parseLong(params.get(0)));
            mContext.startActivity(intent);
        }
        });
    }

}
