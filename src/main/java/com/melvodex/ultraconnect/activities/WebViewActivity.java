package com.melvodex.ultraconnect.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvodex.ultraconnect.asynctasks.LogoutUserTask;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.global.UltraApp;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shows the legacy (pre-HTML5) panel web pages: https://<legacyServer><legacyWebPath>, sent with
 * the panel session in the X-UHS-Session header. The in-site menu hands over server and session
 * ("legacySession", "legacyServer", "isCalledFromMenu"); the calling screen keeps owning that
 * session. Otherwise ("id" only, or the 404 fallback of WebAppWebViewActivity) this screen logs in
 * to the site itself, asking for the PIN first when it has none or "requirePinForLogin" is 1, and
 * logs its session out when it is left.
 */
public class WebViewActivity extends BaseActivity {
    private static final String TAG = WebViewActivity.class.getSimpleName();

    /** Page shown when no legacyWebPath is given: the panel's start page. */
    private static final String DEFAULT_WEB_PATH = "/";
    static final int GET_PIN_REQUEST = 1;

    private GlobalData globalData = GlobalData.getGlobalData();
    private WebView webView;
    private Site site;
    private String panelPin, legacySession, legacyServer, legacyWebPath, legacyWebKey;
    private boolean isCalledFromMenu;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        long siteId = intent.getLongExtra("id", -1);
        panelPin = intent.getStringExtra("panelPin");
        legacySession = intent.getStringExtra("legacySession");
        legacyServer = intent.getStringExtra("legacyServer");
        legacyWebPath = intent.getStringExtra("legacyWebPath");
        legacyWebKey = intent.getStringExtra("legacyWebKey");
        isCalledFromMenu = intent.getBooleanExtra("isCalledFromMenu", false);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The panel sends a failed login back to login.htm with the reason in "message".
                String message = url != null && url.contains("login.htm") ? Uri.parse(url).getQueryParameter("message") : null;
                if (!TextUtils.isEmpty(message)) {
                    Utility.getInstance().showAlert(mActivity, message, true);
                }
            }
        });

        if (!TextUtils.isEmpty(legacyServer) && !TextUtils.isEmpty(legacySession)) {
            loadLegacyPage();
            return;
        }

        site = siteId == -1 ? null : Database.getDatabase(this).openTableSite().getSiteInformation(siteId);
        if (site == null) {
            Trace.e(TAG, "No site for id " + siteId);
            Utility.getInstance().showAlert(mActivity, getString(R.string.err_bad_response), true);
            return;
        }
        if (panelPin == null) {
            panelPin = site.getPanelPin();
        }
        if (TextUtils.isEmpty(panelPin) || intent.getIntExtra("requirePinForLogin", site.getRequirePinForLogin()) == 1) {
            Intent pinIntent = new Intent(this, GetSitePinActivity.class);
            pinIntent.putExtra("id", siteId);
            startActivityForResult(pinIntent, GET_PIN_REQUEST);
        } else {
            new LegacyLoginTask().execute();
        }
    }

    private void loadLegacyPage() {
        Uri.Builder uri = Uri.parse("https://" + legacyServer
                + (TextUtils.isEmpty(legacyWebPath) ? DEFAULT_WEB_PATH : legacyWebPath)).buildUpon();
        if (!TextUtils.isEmpty(legacyWebKey)) {
            uri.appendQueryParameter("webkey", legacyWebKey);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("X-UHS-Session", legacySession);
        Trace.d(TAG, "Loading legacy page " + uri);
        webView.loadUrl(uri.build().toString(), headers);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GET_PIN_REQUEST) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                panelPin = data.getData().getPath().replace("/", "");
                new LegacyLoginTask().execute();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        sendLogout();
        super.onBackPressed();
    }

    /**
     * Leaves the page and logs out the session this screen opened; a session handed in by the
     * menu is logged out by the screen that owns it.
     */
    public void sendLogout() {
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
        if (!isCalledFromMenu && !TextUtils.isEmpty(legacyServer) && !TextUtils.isEmpty(legacySession)) {
            new LogoutUserTask(this, legacyServer, legacySession).execute();
            legacySession = null;
        }
    }

    /**
     * relay.json for relay server and webkey, then the panel login. Legacy panels lack the status
     * capability that APIManager.loginSite requires, so the login goes through queryPanelStatus.
     */
    private class LegacyLoginTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            Utility.getInstance().displayBusyDialog(mActivity);
        }

        @Override
        protected String doInBackground(Void... params) {
            String relay = APIManager.post_relay(globalData.getxServer_URL(), globalData.getAppVersionName(),
                    site.getSerialNumber(), site.getPasscode(), globalData.getLanguageTag());
            String server = APIManager.getValue(relay, "relay_server");
            String webkey = APIManager.getValue(relay, "webkey");
            if (TextUtils.isEmpty(server) || TextUtils.isEmpty(webkey)) {
                return relay;
            }
            String login = APIManager.queryPanelStatus(server, site.getSerialNumber(), site.getPanelUsername(), panelPin, webkey);
            legacySession = APIManager.getValue(login, "session");
            legacyServer = server;
            return login;
        }

        @Override
        protected void onPostExecute(String result) {
            Utility.getInstance().dismissBusyDialog();
            if (TextUtils.isEmpty(legacySession)) {
                String error = APIManager.getError(result, null);
                Utility.getInstance().showAlert(mActivity, TextUtils.isEmpty(error) ? getString(R.string.err_bad_response) : error, true);
            } else {
                loadLegacyPage();
            }
        }
    }

    public static String readStream(InputStream in) {
        return WebAppWebViewActivity.readStream(in);
    }

    public static String getDateString() {
        return WebAppWebViewActivity.getDateString();
    }

    /**
     * Request signature: Base64 HMAC-SHA256 of date, uri and id (joined by newlines), keyed with
     * the app's API key (R.string.apikey). Null when it cannot be made.
     */
    public static String getSignature(String date, String uri, String id) {
        try {
            String key = UltraApp.getAppInstance().getString(R.string.apikey);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            byte[] signature = mac.doFinal((date + "\n" + uri + "\n" + id).getBytes("UTF-8"));
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            Trace.e(TAG, "Failed to sign " + uri, e);
            return null;
        }
    }
}
