package com.melvodex.ultraconnect.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melvodex.ultraconnect.customviews.VideoEnabledWebChromeClient;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class BTWebviewActivity extends NavigationDrawerActivity {
    private WebView webView;
    private BTWebviewActivity mContext;
    private String title;

    private String TAG = BTWebviewActivity.class.getSimpleName();

    /**
     * This is the base for relative page names and also the prefix that isInsideAssetFolder
     * requires.
     */
    private String htmlFilesUri = "file:///android_asset/bt_wizards/";

    @SuppressLint("SetJavaScriptEnabled") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalData.getGlobalData().setLocale(this);
        setContentView(R.layout.activity_bt_faqs);
        mActivity = this;
        mContext = this;

        findViewById(R.id.menu_back).setOnClickListener(v -> finish());

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // These settings let the bundled pages, loaded from file URLs, read other asset files.
        // They exist only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        webView.setWebViewClient(new WebViewClientImpl());

        webView.setWebChromeClient(new VideoEnabledWebChromeClient(mContext));

        readIntentData(getIntent());
    }

    private String urlByAppendingPathComponent(String sourceName) {
        String urlString = htmlFilesUri + sourceName;
        urlString += "?lang=" + GlobalData.toLanguageTag(mActivity) + "&device=" + "android";
        return urlString;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Checked on every resume, so a change to the global inspect setting takes effect the
            // next time the screen returns. The call only exists from API 19.
            WebView.setWebContentsDebuggingEnabled(GlobalData.getGlobalData().isWebviewInspect());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Trace.d(TAG, ">>inside onNewIntent()...");
        // A running instance reloads with the new intent's title and source.
        readIntentData(intent);
    }

    private void readIntentData(Intent intent) {
        if (intent == null)
            return;

        title = intent.getStringExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_TITLE");
        String file = intent.getStringExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_SOURCE");
        // With no source, the title is still stored, but the action bar and the page are left as
        // they were.
        if (TextUtils.isEmpty(file))
            return;

        // FAQ and news-detail pages pass true to setActionBar, and all other pages pass false.
        if (file.contains("bt_general_faqs.htm") || file.contains("bt_app_faqs.htm") || file.contains("bt_news_details.htm")) {
            setActionBar(title, true);
        } else {
            setActionBar(title, false);
        }

        // Training-video and product pages follow the device's rotation.
        if (file.contains("bt_training_videos.html") || file.contains("bt_products.html"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Sources starting with "http" (including "https") load as given; everything else becomes
        // an asset URL and must pass the folder check.
        if (!file.startsWith("http")) {
            file = urlByAppendingPathComponent(file);
            if (!isInsideAssetFolder(file)) {
                Trace.d(TAG, ">>page outside of wizard folder not loaded: " + file);
                return;
            }
        }
        webView.loadUrl(file);
    }

    private boolean isInsideAssetFolder(String urlString) {
        if (urlString == null || !urlString.startsWith(htmlFilesUri))
            return false;
        Uri uri = Uri.parse(urlString);
        String path = uri.getPath();
        String basePath = Uri.parse(htmlFilesUri).getPath();
        return path != null && basePath != null && path.startsWith(basePath)
                && !uri.getPathSegments().contains("..");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Utility.getInstance().clearWebView(webView);
    }

    @Override
    protected void applyRedcareBrandChanges() {
        int colorId = R.color.bt_default_tint_color;
        changeViewBg4BT(findViewById(R.id.titleLayout), getResources().getColor(colorId));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while the WebView has history, and only then falls
        // through to the normal behaviour.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
    * Web related classes and methods - override classes and methods can be exercised here...
    * */

    private class WebViewClientImpl extends WebViewClient {
        /**
         * API 21 and later deliver a request object, while older versions deliver a plain string;
         * both paths go through overrideUrlLoading.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Trace.e(TAG, "##shouldOverrideUrlLoading[LOLLIPOP] # URL: " + request.getUrl().toString());
            return overrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            Trace.i(TAG, "##shouldOverrideUrlLoading # URL: " + urlString);
            return overrideUrlLoading(view, urlString);
        }

        private boolean overrideUrlLoading(WebView view, String urlString) {
            // view.getUrl() is the page that made the call, not the link target.
            if (urlString.startsWith("native")) {
                // native calls are only taken from the bundled wizard pages
                if (!isInsideAssetFolder(view.getUrl())) {
                    Trace.d(TAG, ">>native call ignored from page: " + view.getUrl());
                    return true;
                }
                // skip the "native://" prefix
                String nextMethodAndPageName = urlString.substring(9);
                Trace.d(TAG, ">>nextMethodAndPageName: " + nextMethodAndPageName);
                String[] parts = nextMethodAndPageName.split("/");
                if (parts.length > 0) {
                    Trace.d(TAG, ">>method to call: " + parts[0]);
                    try {
                        // getMethod finds only public methods, including inherited ones, that take
                        // a single ArrayList. If no such method exists, the exception is caught
                        // below and the link is still consumed.
                        Method m = BTWebviewActivity.class.getMethod(parts[0].trim(), ArrayList.class);
                        ArrayList<String> params = new ArrayList<>();
                        if (parts.length > 1) { // iterate and create params for method call...
                            for (int i = 1; i < parts.length; i++)
                                params.add(parts[i].trim());
                            Trace.d(TAG, ">>method to call # params: " + params);
                        }
                        m.invoke(mContext, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Returning true stops the WebView from trying to load the native link itself.
                    return true;
                }
            } else {
                if (urlString.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
                    startLinkActivity(intent);
                    return true;
                } else if (urlString.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlString));
                    startLinkActivity(intent);
                    return true;
                } else {
                    if (urlString.startsWith("redirect:")) {
                        // Only add_site is handled here; other redirect links fall through to
                        // return false and are left to the WebView.
                        if (urlString.contains("redirect://add_site")) {
                            Intent intent = new Intent(mActivity, SiteAddEditActivity.class);
                            intent.putExtra("action", "add");
                            startActivity(intent);
                            return true;
                        }

                    } else if ((urlString.startsWith("https:") || urlString.startsWith("http:"))) {
                        // Web links open in another app instead of inside this WebView.
                        startLinkActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
                        return true;
                    } else if ((urlString.startsWith("file:"))) {
                        // Any file link, asset pages included, is passed to loadPDF instead of
                        // being loaded in place.
                        loadPDF(urlString);
                        return true;
                    }
                }
            }

            // false lets the WebView load the URL itself.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            String pageTitle = view.getTitle();
            // The page's own title is used only when the intent gave no title.
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(pageTitle))
                updateActionBarTitle(pageTitle);
        }
    }

    // A phone, mail or web link with no app installed to open it shows a message.
    private void startLinkActivity(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mActivity, "Whoops - no application installed in your device to open this link...", Toast.LENGTH_LONG).show();
        }
    }

    private void loadPDF(String url) {
        if (TextUtils.isEmpty(url))
            return;

        try {
            String baseUrlPath = "https://www.support-site.example/assets/documents/installation-support/";
            baseUrlPath = baseUrlPath + url.substring(url.lastIndexOf("/") + 1);
            Trace.d(TAG, ">>loading PDF from support web url: " + baseUrlPath);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrlPath)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mActivity, "Whoops - no application installed in your device to view PDF file...", Toast.LENGTH_LONG).show();
        }
    }
}
