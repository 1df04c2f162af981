/*
 * Hosts the site's HTML5 web app in a WebView and connects it to native login, camera playback and
 * credential sharing. onCreate reads the site row and asks for a PIN if one is needed.
 * ObtainLoginSession then gets the relay webauth reply, and LoginTask logs in, stores sessionValue
 * and loads the app URL. The page calls back through the AndroidBridge JavascriptInterface methods
 * and through alert() messages, whose prefixes CustomWebChromeClient chains into menu building and
 * camera HTML injection. Camera requests go through post_cameras and HttpPost to
 * processWebAuthServerResponse, which injects image and button HTML or starts live or clip
 * playback. webAuthValue, sessionValue, mRelayServer and mWebKey are filled in by the login tasks
 * and read by all of these paths.
 */
package com.melvodex.ultraconnect.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvodex.ultraconnect.adapters.ChoiceAdapter;
import com.melvodex.ultraconnect.aescipher.AESCipher;
import com.melvodex.ultraconnect.aescipher.CipherTextIv;
import com.melvodex.ultraconnect.asynctasks.LogoutUserTask;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSetting;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.models.Tabs;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.DownloadVideoFromURL;
import com.melvodex.ultraconnect.utils.F82TokenManager;
import com.melvodex.ultraconnect.utils.ThermostatType;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultraconnect.utils.VideoDownloadResponder;
import com.melvodex.ultrasyncplus.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Besides hosting the page, the activity is the VideoDownloadResponder for DownloadVideoFromURL.
 * That makes onPreExecute, onProgressUpdate, onPostExecute and getClipAppFile below download
 * callbacks, not hooks of the activity's own tasks.
 */
public class WebAppWebViewActivity extends BaseActivity implements VideoDownloadResponder {
    private final String LFCY_TAG = "LFCY_WebAppWebView";
    private static final String WV_TAG = "WebAppWebViewActivity";

    private GlobalData globalData = GlobalData.getGlobalData();

    /**
     * Camera entries from the page's getCameras reply. After filtering in onJsAlert this array
     * lines up index for index with clipsArrObj, and processWebAuthServerResponse reads both with
     * the index of the matching cameras.json entry.
     */
    private JSONArray camerasArrObj;
    /**
     * The cameras array of the latest cameras.json reply, in the order the MACs were posted. Each
     * entry carries either a cproxy host, with optional live_med data, or an error object.
     */
    private JSONArray camerasCproxyArrObj;
    private JSONArray clipsArrObj;
    private WebView webView;
    /**
     * Written by onPageStarted and LoginTask on the UI thread, but read by isAppPage from
     * JavascriptInterface calls, which WebView runs on its own background thread; volatile makes
     * the latest URL visible there.
     */
    private volatile String mPageUrl;
    private Database db;
    private TableSetting tableSetting;
    public ProgressDialog pDialog;
    private ProgressBar mProgressBar;
    private Animation fadeIn;
    /**
     * Holds whichever of ObtainLoginSession or DownloadVideoFromURL was started last. The Cancel
     * button built in onCreateDialog cancels the task held here, so once a clip download starts it
     * replaces the login task as the cancel target.
     */
    private AsyncTask downloadTask;
    private boolean isLocal, isStop;
    /**
     * Clip URL and cache file name of the last clip request. getClipAppFile and
     * startPlaybackActivity read them, so they must be set before playVideoClip runs.
     */
    private String mClipOnlineUrl, mClipFileName;
    private boolean mIsNewWebappAvailable;
    private ChoiceAdapter mchoiceAdapter;

    /**
     * Set once modifymenu has filled the tabs. It blocks a second build and switches setUpWebView
     * from requesting menu names to revealing the finished page.
     */
    private boolean flag_isMenu;
    private FrameLayout framevisible, frameSite;
    private RelativeLayout relativeMain;
    private ListView lv_choice;
    private TextView tvSiteName;
    private TextView tvSiteMenu;

    private ArrayList<Tabs> validIcons;
    /**
     * Filled from the page's getMenuNames, getMenuIcons and getMenu alert replies. modifymenu
     * reads all three arrays with the same index x, so item x's name, icon and enabled flag ("1")
     * must share a position.
     */
    private String[] mIconNames = {};
    private String[] mIcons = {};
    private String[] mMenu = {};
    private ImageView menuButton;

    private boolean advMenuEnabled;
    private boolean isNormalUser;
    private boolean historyEnabled;
    private boolean settingsEnabled;
    private boolean lightsLocksThermostatsEnabled;
    private boolean camerasEnabled;
    private boolean jsHistoryEnabled;
    private boolean jsUserEnabled;
    private boolean supportWifiAPI;
    private boolean supportCameraSync;

    /**
     * MAC and clip ref of the current playback request. The process methods and the cameras.json
     * reply path read these fields rather than passing them through every call.
     */
    private String mRequestedMac, mRequestedClip;

    /**
     * Relay host and web key from the webauth reply. mWebKey goes into cameras.json posts and
     * camera image URLs, and mRelayServer must be set for sendLogout to call LogoutUserTask.
     */
    private String mRelayServer;
    private String mWebKey;

    String siteName, serialNumber, passcode, panelUsername, panelPin, ctsAccessToken, ctsTokenType, modeImage;
    int requirePinForLogin;

    /**
     * flag_isFirstLoad turns on when menu names arrive and makes an empty body report a session
     * timeout. flag_choice tracks whether the More list is open.
     */
    private boolean flag_isFirstLoad, flag_choice;
    private AlertDialog mAlertDialog;
    private AlertDialog.Builder mDialogBuilder;

    private boolean shouldClearWebViewOnLogout;

    /**
     * Port put after the cproxy host in the RTSP live URLs that RetrieveOtpTask builds.
     */
    private static final int
            RTSP_TOKEN_PORT = 8054;

    /**
     * Request codes for onActivityResult: the PIN screen and the native menu screen.
     */
    static final int
            GET_PIN_REQUEST  = 1,
            GET_MENU_REQUEST = 2;

    /**
     * Tags that tell HttpPost.onPostExecute which parser to run. A tag matching neither RELAY nor
     * WEBAUTH ends in the bad-response alert.
     */
    public static final String
            RELAY = "RELAY",
            WEBAUTH = "WEBAUTH",
            LOGIN = "LOGIN";

    /**
     * Dialog ids for showDialog and onCreateDialog: a horizontal download bar and an
     * authenticating spinner.
     */
    public static final int progress_bar_type = 0,
            spinner_type = 1;

    /**
     * Set by RetrieveOtpTask when the live player starts and cleared in onRestart. While it is
     * true, shouldOverrideUrlLoading swallows every navigation from the page.
     */
    private boolean mLiveStreaming;
    private boolean betaFeatures;

    private Button tab1, tab2, tab3, tab4, tabMore;

    /**
     * Site row id from the launching intent. -1 means none was passed, and onCreate then sets
     * nothing up.
     */
    private long mSiteId = -1;

    boolean launchedFromNotification = false;

    private BroadcastReceiver updateSiteDataReceiver;
    /**
     * mResumeJS is a gotoTab script queued by a menu result and run once at the next resume.
     * mAppUrl is the loaded web-app URL; it stays empty until LoginTask sets it, and isAppPage
     * matches page URLs against it.
     */
    private String mResumeJS = "", mAppUrl = "";
    /**
     * Original menu index of the selected tab (its tag), which onResume submits again.
     */
    private int mIndex = 0;
    private int selectedSiteIndex = -1;
    /**
     * The webauth reply and the panel session reply. Both stay null until login finishes, and the
     * menu button and prepareSiteData do nothing until both are set.
     */
    private JSONObject webAuthValue = null, sessionValue;

    private Handler mHandler = new Handler();

    static {
        // Registers the BouncyCastle JCE provider once, when the class loads, before any instance
        // uses the crypto helpers.
        Security.addProvider(new BouncyCastleProvider());
    }

    @SuppressLint ("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.d(LFCY_TAG, "onCreate: enter");
        super.onCreate(savedInstanceState);
        mActivity = this;

        globalData.setLocale(this);

        setContentView(R.layout.activity_new_web_view);

        // Each extra is optional. A missing id leaves mSiteId at -1, which skips all of the setup
        // below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("id")) {
                mSiteId = extras.getLong("id");
            }
            if (extras.containsKey("notificationEvents")) {
                launchedFromNotification = extras.getBoolean("notificationEvents");
            }
            if (extras.containsKey("KEY_SELECTED_SITE_INDEX")) {
                selectedSiteIndex = extras.getInt("KEY_SELECTED_SITE_INDEX", -1);
            }
        }

        // With no id, no views, WebView or receiver are set up, so the activity stays blank.
        if (mSiteId == -1) {
            Trace.e(LFCY_TAG, "The site id is invalid, return...");
        } else {
            db = Database.getDatabase(this);

            TableSite tableSite = db.openTableSite();
            tableSetting = db.openTableSetting();

            // The beta flag reaches the web app as beta in the static site data.
            betaFeatures = tableSetting.getBetaFeaturesStatus();

            // When the row is missing, the site fields stay null and requirePinForLogin stays 0,
            // so shouldAskForPin opens the PIN screen because panelPin is null.
            Site site = tableSite.getSiteInformation(mSiteId);
            if(site != null) {
                siteName = site.getSiteName();
                serialNumber = site.getSerialNumber();
                passcode = site.getPasscode();
                panelUsername = site.getPanelUsername();
                panelPin = site.getPanelPin();
                requirePinForLogin = site.getRequirePinForLogin();
                ctsAccessToken = site.getCtsAccessToken();
                ctsTokenType = site.getCtsEnabledThermostat();
                
                // Cache background image
                globalData.cacheDefaultBgImage(mActivity, site, selectedSiteIndex);
                modeImage = site.getModeImage();
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            menuButton = (ImageView) findViewById(R.id.web_menu);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The native menu needs both login replies, so taps before LoginTask finishes
                    // are ignored.
                    if(webAuthValue != null && sessionValue != null) {
                        Intent intent = new Intent(WebAppWebViewActivity.this, MenuActivity.class);
                        intent.putExtra("menuMode", "web");
                        intent.putExtra("siteID", mSiteId);
                        intent.putExtra("panelPin", panelPin);
                        
                        try {
                            // The session's menu array is read by position: 0 advanced, 1 normal
                            // user, 2 history, 3 settings, 4 lights/locks/thermostats, 5 cameras.
                            // optInt gives 0 for a missing position, so a short array turns those
                            // flags off.
                            JSONArray menuArr = sessionValue.getJSONArray("menu");
                            advMenuEnabled = menuArr.optInt(0) == 1;
                            isNormalUser = menuArr.optInt(1) == 1;
                            historyEnabled = menuArr.optInt(2) == 1;
                            settingsEnabled = menuArr.optInt(3) == 1;
                            lightsLocksThermostatsEnabled = menuArr.optInt(4) == 1;
                            camerasEnabled = menuArr.optInt(5) == 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        intent.putExtra("MENU_BITS_ADV", advMenuEnabled);
                        intent.putExtra("MENU_BITS_USER", isNormalUser);
                        intent.putExtra("MENU_BITS_HISTORY", historyEnabled);
                        intent.putExtra("MENU_BITS_SETTING", settingsEnabled);
                        intent.putExtra("MENU_LIGHTS_LOCKS_THERMOSTATS", lightsLocksThermostatsEnabled);
                        intent.putExtra("MENU_CAMERAS", camerasEnabled);
                        // The JS and Wi-Fi/camera-sync flags come from the capability versions
                        // that LoginTask checked.
                        intent.putExtra("MENU_BITS_HISTORY_JS", jsHistoryEnabled);
                        intent.putExtra("MENU_BITS_USER_JS", jsUserEnabled);
                        
                        intent.putExtra("MENU_SUPPORT_WIFI_API", supportWifiAPI);
                        intent.putExtra("MENU_SUPPORT_CAMERA_SYNC", supportCameraSync);
                        
                        try {
                            // The relay host, session id and web key go to the menu as legacy
                            // extras. optString yields an empty string for any absent key.
                            String server = webAuthValue.optString("relay_server");
                            String sess = sessionValue.optString("session");
                            intent.putExtra("legacyServer", server);
                            intent.putExtra("legacySession", sess);
                            intent.putExtra("legacyWebKey", mWebKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The chosen entry comes back as a result code in onActivityResult, which
                        // turns it into a queued gotoTab script.
                        startActivityForResult(intent, GET_MENU_REQUEST);
                    }
                }
            });

            // A template dialog. showAlertString and onReceivedError later rebuild mAlertDialog
            // from this builder with their own message and OK handler.
            mDialogBuilder = new AlertDialog.Builder(this);
            mDialogBuilder.setTitle(R.string.app_name);
            mDialogBuilder.setMessage("");
            mDialogBuilder.setPositiveButton(R.string.ok_button, null);
            mAlertDialog = mDialogBuilder.create();

            // This call comes after the first create, so that first dialog keeps the default
            // cancelable setting, while dialogs later built from mDialogBuilder can't be dismissed
            // with Back.
            mDialogBuilder.setCancelable(false);

            tab1 = (Button) findViewById(R.id.tab1);
            tab2 = (Button) findViewById(R.id.tab2);
            tab3 = (Button) findViewById(R.id.tab3);
            tab4 = (Button) findViewById(R.id.tab4);
            tabMore = (Button) findViewById(R.id.tab_more);
            framevisible = (FrameLayout) findViewById(R.id.frame_visible);
            frameSite = (FrameLayout) findViewById(R.id.frame_site);
            lv_choice = (ListView) findViewById(R.id.lv_choice);
            tvSiteMenu = (TextView) findViewById(R.id.tv_site_menu);

            addListenerReturnButton();
            addListenerTab1();
            addListenerTab2();
            addListenerTab3();
            addListenerTab4();
            addListenerTabMore();

            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            mLiveStreaming = false;
            
            // A half-second fade that setUpWebView uses to reveal the page. Its start hides the
            // splash frame and the progress bar.
            fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setDuration(500);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    frameSite.setVisibility(View.GONE);
                    mProgressBar.setProgress(100);
                    mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            
            CookieManager.getInstance().setAcceptCookie(true);
            // setupWebView must run before any login task, because LoginTask.onPostExecute and the
            // bridge callbacks use webView.
            setupWebView();

            // Login starts only when online. Offline, the no-connection alert is shown, and its OK
            // closes the activity.
            if (globalData.isOnline(mActivity)) {
                runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    public void run() {
                        // When a PIN is needed, login waits for onActivityResult, which starts
                        // ObtainLoginSession once the PIN screen returns the PIN.
                        if (!shouldAskForPin()) {
                            downloadTask = new ObtainLoginSession().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  "");
                        }
                    }
                });
            } else {
                showAlert(R.string.err_no_connection, true);
            }

            // A local broadcast of this action pushes fresh site data into the page. The receiver
            // is built in the constructor and unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(updateSiteDataReceiver,
                    new IntentFilter("com.melvodex.ultraconnect.UPDATE_SITEDATA"));
        }
    }

    /**
     * A PIN prompt is needed when no PIN is stored or requirePinForLogin is 1. This method starts
     * the PIN screen itself as a side effect, so a caller that gets true must not start login.
     */
    private boolean shouldAskForPin() {
        boolean askForPin = false;
        if (null == panelPin || panelPin.isEmpty() || requirePinForLogin == 1) {
            askForPin = true;

            Intent pinScreenIntent = new Intent(this, GetSitePinActivity.class);
            pinScreenIntent.putExtra("id", mSiteId);
            startActivityForResult(pinScreenIntent, GET_PIN_REQUEST);
        }
        return askForPin;
    }

    /**
     * The receiver is created in the constructor so the field is ready before onCreate registers
     * it. On each broadcast it rebuilds the site JSON and passes it to the page's siteData
     * function, quoted as a JS string literal.
     */
    public WebAppWebViewActivity() {
        updateSiteDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Trace.e(LFCY_TAG, "##Updating site data to webapp...");
                if (null != webView) {
                    String loginSiteData = prepareSiteData();
                    Trace.d(LFCY_TAG, "##loginSiteData prepared");
                    // prepareSiteData returns an empty string before login or when the current
                    // page isn't the app page, so siteData then receives an empty string.
                    webView.loadUrl("javascript:siteData(" + JSONObject.quote(loginSiteData) + ")");
                }
            }
        };
    }

    public void handleMenuAction(String action) {
        // Nothing
    }

    /**
     * Bridge entry that the page calls as AndroidBridge.playLive. The overloads differ by argument
     * count; this full form passes every value through unchanged. Like the other bridge methods,
     * it runs on WebView's background thread.
     */
    @JavascriptInterface
    public void playLive(final String MAC, final String ip, final String vkey,
                         final String cproxy, final String liveHighPath, final String liveMedPath,
                         final String supportAudioOutput, final String camIndex, final String ckey) {

        Trace.d(LFCY_TAG, "playLive:" + MAC + "; ip:" + ip + "; vkey:" + vkey + "; cproxy:" + cproxy
                + "; liveHighPath:" + liveHighPath + "; liveMedPath:" + liveMedPath + "; supportAudioOutput:" + supportAudioOutput
                + "; camIndex:" + camIndex + "; ckey:" + ckey);
        mRequestedMac = MAC;

        processPlayLiveRequest(MAC, ip, vkey, cproxy, liveHighPath, liveMedPath, supportAudioOutput, camIndex, ckey);
    }

    /**
     * Six-argument form: no audio flag, no config key, and camera index "0", which RetrieveOtpTask
     * turns into an index extra of 1.
     */
    @JavascriptInterface
    public void playLive(final String MAC, final String ip, final String vkey,
                         final String cproxy, final String liveHighPath, final String liveMedPath) {

        Trace.d(LFCY_TAG, "playLive:" + MAC + "; ip:" + ip + "; vkey:" + vkey + "; cproxy:" + cproxy
                + "; liveHighPath:" + liveHighPath + "; liveMedPath:" + liveMedPath);
        mRequestedMac = MAC;

        processPlayLiveRequest(MAC, ip, vkey, cproxy,
            liveHighPath, liveMedPath, null, "0", null);
    }
    
    /**
     * Four-argument form: root paths for both streams and an empty camera index, which gives the
     * player an index extra of 0.
     */
    @JavascriptInterface
    public void playLive(final String MAC, final String ip, final String vkey, final String cproxy) {

        Trace.d(LFCY_TAG, "playLive:" + MAC + "; ip:" + ip + "; vkey:" + vkey + "; cproxy:" + cproxy);
        mRequestedMac = MAC;

        processPlayLiveRequest(MAC, ip, vkey, cproxy, "/", "/", null, "", null);
    }
    
    /**
     * Two-argument form. With no vkey or cproxy, processPlayLiveRequest first looks up the camera
     * proxy through post_cameras.
     */
    @JavascriptInterface
    public void playLive(final String MAC, final String ip) {

        Trace.d(LFCY_TAG, "playLive: " + MAC + "; ip:" + ip);
        mRequestedMac = MAC;

        processPlayLiveRequest(MAC, ip, null, null, "/", "/", null, "0", null);
    }

    /**
     * Live playback needs a web key and a camera proxy host. Without them, the MAC is posted to
     * cameras.json with playLive set, and processWebAuthServerResponse calls back here with
     * mWebKey and the first camera's cproxy. With them, RetrieveOtpTask fetches a one-time code
     * from the proxy and starts the player. The URLs use mRequestedMac, so callers must set it
     * first.
     */
    private void processPlayLiveRequest(final String MAC, final String ip, final String vkey, final String cproxy,
                                        final String liveHighPath, final String liveMedPath, 
                                        final String supportAudioOutput, final String camIndex,
                                        final String ckey) {
        if (TextUtils.isEmpty(vkey) || TextUtils.isEmpty(cproxy)) {
            post_cameras(mRequestedMac, false, true);
        } else {
            // Retrieve and go to play live screen
            try {
                String otpUrl = "https://" + cproxy + "/cproxy/1.0/otp"
                        + "?MAC=" + mRequestedMac
                        + "&webkey=" + vkey
                        + "&id=" + serialNumber
                        + "&lang=" + GlobalData.toLanguageTag(this);
                new RetrieveOtpTask(MAC, vkey, cproxy, liveHighPath, liveMedPath,
                                    supportAudioOutput, camIndex, ckey).execute(otpUrl);
            } catch (Exception e) {
                Trace.d(WV_TAG, "live streaming prepare exception: " + e.getMessage());
            }
        }
    }

    /**
     * Clip request with key and proxy already known. The ip argument is logged but takes no part
     * in building the URL.
     */
    @JavascriptInterface
    public void playClip(final String MAC, final String ip, final String file, final String vkey, final String cproxy) {
        Trace.d(LFCY_TAG, "playClip:" + MAC + "; ip:" + ip + "; file:" + file + "; vkey:" + vkey + "; cproxy:" + cproxy);
        mRequestedMac = MAC;
        mRequestedClip = file;

        processPlayClipRequest(MAC, ip, file, vkey, cproxy);
    }

    /**
     * Three-argument clip request. With no key or proxy, it goes through the cameras.json lookup
     * first.
     */
    @JavascriptInterface
    public void playClip(final String MAC, final String ip, final String file) {
        Trace.d(LFCY_TAG, "playClip: " + MAC + "; ip: " + ip + "; file:" + file);
        mRequestedMac = MAC;
        mRequestedClip = file;

        processPlayClipRequest(MAC, ip, file, null, null);
    }

    /**
     * Works like processPlayLiveRequest. Without a key and proxy, the MAC is posted with playVideo
     * set, and processWebAuthServerResponse returns here with both. With them, the clip URL is
     * built, pointed at the html5 clip endpoint and handed to playVideoClip, which reuses a cached
     * file or downloads it.
     */
    private void processPlayClipRequest(final String MAC, final String ip, final String file, String vkey, String cproxy) {        
        if (TextUtils.isEmpty(vkey) || TextUtils.isEmpty(cproxy)) {
            post_cameras(mRequestedMac, true, false);
        } else {
            mClipOnlineUrl = "https://" + cproxy + "/cproxy/1.0/clip"
                    + "?MAC=" + mRequestedMac
                    + "&ref=" + mRequestedClip
                    + "&webkey=" + vkey
                    + "&id=" + serialNumber
                    + "&lang=" + GlobalData.toLanguageTag(this);
            // The replace turns .../cproxy/1.0/clip?... into .../cproxy/1.0/html5/clip?... and
            // keeps the query unchanged.
            mClipOnlineUrl = mClipOnlineUrl.replace("/cproxy/1.0/clip", "/cproxy/1.0/html5/clip");
            // The cache name is the MAC, a dash and the clip ref, so MAC "M1" and ref "c9" give
            // "M1-c9" inside the app's data folder.
            mClipFileName = mRequestedMac + "-" + mRequestedClip;

            playVideoClip(mClipOnlineUrl);
        }
    }

    /**
     * Only the app's own page may receive the token. The work moves to the UI thread because
     * bridge calls run off it and webView.loadUrl must run on it.
     */
    @JavascriptInterface
    public void requestCarrierToken() {
        Trace.d(LFCY_TAG, "requestCarrierToken...");
        if (!isAppPage()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A token that is stale or about to expire is refreshed first;
                // RefreshCarrierTokenTask then passes the new token to carrierToken itself.
                if(!F82TokenManager.getInstance().isCarrierTokenFresh(mSiteId)) {
                    Trace.d(LFCY_TAG, "About to expire carrier token, perform refresh...");

                    // Fetch the refresh token and perform refresh
                    new RefreshCarrierTokenTask(mSiteId).execute();
                } else {
                    Trace.d(LFCY_TAG, "Carrier toke in fresh, pass it to web-app...");
                    String ttype = getTokenType();
                    // For this type, the page also gets the stored user name, read fresh from the
                    // site row. Other types get only the token and the type.
                    if (ttype.equalsIgnoreCase("cor5c7c")) {
                        TableSite tableSite = db.openTableSite();
                        Site site = tableSite.getSiteInformation(mSiteId);
                        webView.loadUrl("javascript:carrierToken('" + ctsAccessToken + "', '" + ttype + "', '" + site.getCtsUserName() + "')");
                    } else {
                        webView.loadUrl("javascript:carrierToken('" + ctsAccessToken + "', '" + ttype + "')");
                    }
                }
            }
        });
    }

    /**
     * Maps the site's stored thermostat type, compared without regard to case against each
     * ThermostatType string, to the type name that carrierToken expects. An empty or unmatched
     * value keeps the initial default.
     */
    private String getTokenType() {
        String ttype = "ecobee3";
        if (!TextUtils.isEmpty(ctsTokenType)) {
            if (ctsTokenType.equalsIgnoreCase(ThermostatType.CARRIER.getStringValue())) {
                ttype = "cor";
            } else if (ctsTokenType.equalsIgnoreCase(ThermostatType.BRYANT.getStringValue())) {
                ttype = "housewise";
            } else if (ctsTokenType.equalsIgnoreCase(ThermostatType.ECOBEE.getStringValue())) {
                ttype = "ecobee3";
            } else if (ctsTokenType.equalsIgnoreCase(ThermostatType.INFINITY.getStringValue())) {
                ttype = "infinity";
            } else if (ctsTokenType.equalsIgnoreCase(ThermostatType.EVOLUTION.getStringValue())) {
                ttype = "evolution";
            } else if (ctsTokenType.equalsIgnoreCase(ThermostatType.COR_5C_7C.getStringValue())) {
                ttype = "cor5c7c";
            }
        }

        return ttype;
    }

    /**
     * Puts the page's text on the system clipboard as plain text under a fixed label.
     */
    @JavascriptInterface
    public void copyToClipboard(String args) {
        Trace.d(LFCY_TAG,"copyToClipboard# args:" + args);

        ClipboardManager clipboard =
                (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("alexa_cb_user_label", args);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * The page sends the user's details as JSON; the site name is added, and
     * CacheUserCredentialsTask encrypts, uploads and shares them. Input that isn't a JSON object
     * is logged and dropped, with no message to the user.
     */
    @JavascriptInterface
    public void emailUserDetails(String userDetails) {
        Trace.d(LFCY_TAG, "<>emailUserDetails");
        try {
            JSONObject userDetailsJson = new JSONObject(userDetails);
            userDetailsJson.put("SiteName", siteName);
            userDetails = userDetailsJson.toString();

            CacheUserCredentialsTask cacheCredTask = new CacheUserCredentialsTask(userDetails);
            cacheCredTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the page pull the same JSON that the update broadcast pushes. It is empty before login
     * and on any page other than the app page.
     */
    @JavascriptInterface
    public String getSiteInfo() {
        Trace.d(LFCY_TAG, "getSiteInfo...");

        return prepareSiteData();
    }

    /**
     * Builds the JSON the web app starts from. webauth_rsp and panel_rsp are the two raw login
     * replies, storage is a fixed value, and static carries site, panel login, client and language
     * values. A JSONException leaves the object partly filled, and it is still returned.
     */
    private String prepareSiteData() {
        Trace.d(WV_TAG, "## isLocal: " + isLocal);
        String result = "";

        if (null != webAuthValue && null != sessionValue && isAppPage()) {
            JSONObject json = new JSONObject();

            try {
                JSONObject strgData = new JSONObject();
                strgData.put("favourites","none");

                JSONObject staticData = new JSONObject();
                staticData.put("webauth_url", globalData.getxServer_URL());
                staticData.put("id", serialNumber);
                staticData.put("name", siteName);
                staticData.put("lgpin", panelPin);
                staticData.put("lgname", panelUsername);
                staticData.put("passcode", passcode);
                // carrier is true when a non-empty access token is stored.
                staticData.put("carrier", (TextUtils.isEmpty(ctsAccessToken) || ctsAccessToken.length() <= 0)
                        ? false : true);
                
                staticData.put("lang", globalData.getLanguageTag());
                staticData.put("localFiles", isLocal);
                staticData.put("x-client-id",GlobalData.clientDeviceID());
                staticData.put("x-app-ver",globalData.getAppVersion());
                staticData.put("x-api-key",getString(R.string.apikey));

                if(!TextUtils.isEmpty(modeImage)) {
                    if(modeImage.startsWith("default://")) {
                        String bgimg = modeImage.replace("default://", "");
                        staticData.put("bgimg", bgimg);
                    } else if (modeImage.startsWith("preset://")) {
                        String bgimg = modeImage.replace("preset://", "");
                        // Keeps only the part before the first #.
                        if(bgimg.contains("#")) {
                            String parts[] = bgimg.split("#");
                            if(parts != null && parts.length > 0) {
                                bgimg = parts[0];
                            }
                        }
                        staticData.put("bgimg", bgimg);
                    }
                }
                
                staticData.put("beta", betaFeatures);
                
                json.put("webauth_rsp", webAuthValue);
                json.put("panel_rsp", sessionValue);
                json.put("storage", strgData);
                json.put("static", staticData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            result = json.toString();
        }

        return result;
    }

    // The app's own pages: its assets and the web app it loads (mAppUrl); any other page gets no site data
    private boolean isAppPage() {
        String page = mPageUrl;
        return page != null && (page.startsWith("file:///android_asset/") || (!mAppUrl.isEmpty() && page.startsWith(mAppUrl)));
    }

    @SuppressLint ("SetJavaScriptEnabled")
    private void setupWebView() {
        // Configures the WebView once, from onCreate. It turns on JavaScript and DOM storage,
        // allows file access for the bundled page, and sets a wide viewport with zoom but no
        // on-screen controls. It then adds the AndroidBridge object and the two clients that route
        // errors, links and alert messages back to this activity.
        webView = (WebView) findViewById(R.id.wv_site);
        
        // Clearing the cache, disk files included, makes each open fetch the web app again.
        webView.clearCache(true);
        
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // These two setters exist only from API 16, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Exposes this activity's @JavascriptInterface methods to page script as
        // window.AndroidBridge.
        webView.addJavascriptInterface(this, "AndroidBridge");

        webView.setVisibility(View.VISIBLE);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            // Runs on a WebView background thread for every request. A login.htm URL with message=
            // carries an error from the login page; the text after message= is URL-decoded and
            // shown, and its OK closes the activity. The request itself still goes ahead. Example:
            // ...login.htm?message=Bad%20PIN shows "Bad PIN".
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Trace.d(LFCY_TAG, "InterceptRequest - url: " + url);
                if(!TextUtils.isEmpty(url) && url.contains("login.htm") && url.contains("message=")) {
                    // Everything after message=, including any later parameters, becomes the
                    // message text.
                    final String errorMessage = url.trim().substring(url.indexOf("message=") + "message=".length());

                    if(!TextUtils.isEmpty(errorMessage)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showAlertString(URLDecoder.decode(errorMessage, "UTF-8"), true);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }

            // From API 21 WebView calls this overload instead, so it forwards the URL to the
            // string version to keep the login-message check.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                shouldInterceptRequest(view, request.getUrl().toString());
                return super.shouldInterceptRequest(view, request);
            }

            // Catches the placeholder links that processWebAuthServerResponse injects. Returning
            // true stops WebView from navigating to them.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Trace.i(WV_TAG, "Processing webview url click...");
                boolean handled = false;
                // Shares its monitor, the WebView, with onBackPressed and with the player start in
                // RetrieveOtpTask.
                synchronized (view) {
                    // While the live player is open, every link is swallowed, so another tap can't
                    // start a second stream until onRestart clears the flag.
                    if (mLiveStreaming) {
                        handled = true;
                    } else {
                        // Clip link: MAC and ref come from the query. With no key or proxy, the
                        // request goes through cameras.json before playback.
                        if (url.contains("/intercept/clip?")) {
                            Uri uri = Uri.parse(url);
                            mRequestedMac = uri.getQueryParameter("MAC");
                            mRequestedClip = uri.getQueryParameter("ref");
                            processPlayClipRequest(mRequestedMac, null, mRequestedClip, null, null);
                            handled = true;
                        }

                        // Live link: path, audio flag, camera number and config key are read. With
                        // null key and proxy, the request first goes to cameras.json, and the
                        // follow-up call from processWebAuthServerResponse uses root paths, no
                        // audio flag and index "0".
                        if (url.contains("/intercept/live?")) {
                            Uri uri = Uri.parse(url);
                            mRequestedMac = uri.getQueryParameter("MAC");
                            String requestedPath = uri.getQueryParameter("path");
                            String supportAudioOutput = uri.getQueryParameter("audio_output");
                            String cam_num = uri.getQueryParameter("cam_num");
                            String ckey = uri.getQueryParameter("ckey");

                            processPlayLiveRequest(mRequestedMac, null, null, null, requestedPath, requestedPath, supportAudioOutput, cam_num, ckey);
                            handled = true;
                        }
                    }

                    return handled;
                }
            }

            // Records the URL being loaded, so isAppPage knows which page bridge calls come from.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Trace.i(WV_TAG, "onPageStarted # URL: " + url);
                mPageUrl = url;
            }

            // Hides the progress bar. The splash frame is shown only when the view is activated.
            public void onPageFinished(WebView view, String url) {
                Trace.i(WV_TAG, "Finished loading URL: " + url);
                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(ProgressBar.GONE);
                }

                if (view.isActivated()) {
                    frameSite.setVisibility(View.VISIBLE);
                }

                super.onPageFinished(view, url);
            }

            // Shows one error dialog at a time; if mAlertDialog is already showing, the error is
            // only logged. Disconnected and timed-out errors are replaced by the no-connection
            // text, and their OK blanks the page and leaves through onBackPressed. For other
            // errors, OK just closes the dialog.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Trace.e(WV_TAG, "onReceivedError: errorCode:" + errorCode + " | description: " + description
                        + " | failingUrl: " + failingUrl);
                if (!isFinishing()) {
                    boolean shouldExit = false;

                    if (!TextUtils.isEmpty(description)
                            && (description.contains("ERR_INTERNET_DISCONNECTED") || description.contains("ERR_TIMED_OUT"))) {
                        description = getString(R.string.err_no_connection);
                        shouldExit = true;
                    }

                    if (mAlertDialog != null && !mAlertDialog.isShowing()) {
                        mDialogBuilder.setTitle(R.string.app_name);
                        mDialogBuilder.setMessage(description);
                        final boolean finalShouldExit = shouldExit;

                        mDialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertDialog.dismiss();
                                if (finalShouldExit) {
                                    flag_isFirstLoad = false;
                                    webView.loadUrl("about:blank");
                                    onBackPressed();
                                }
                            }
                        });

                        mAlertDialog = mDialogBuilder.create();
                        mAlertDialog.show();
                    }
                }
            }

            // API 23 overload. Only main-frame failures are forwarded, so a failing image or
            // script inside the page raises no dialog.
            @TargetApi(Build.VERSION_CODES.M) @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                if (req.isForMainFrame()) {
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Default handling cancels the load on certificate errors
                super.onReceivedSslError(view, handler, error);
            }
        });

        // The chrome client handles console output and the alert() message protocol, in
        // CustomWebChromeClient.
        webView.setWebChromeClient(new CustomWebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content follows a global setting; the call exists only from
            // API 19.
            WebView.setWebContentsDebuggingEnabled(globalData.isWebviewInspect());
        }
    }

    /**
     * Builds one javascript: URL that calls methodName with params inside try/catch, so errors go
     * to the page console. Strings are wrapped in single quotes; other values use toString.
     * Example: "f" with "x" and 2 gives
     * javascript:try{f('x',2)}catch(error){console.error(error.message);}.
     */
    private void callJavaScript(WebView view, String methodName, Object... params) {
        final StringBuilder argsBuilder = new StringBuilder();
        argsBuilder.append("javascript:try{")
                .append(methodName).append("(");

        String delimiter = "";
        for (Object param: params) {
            argsBuilder
                    .append(delimiter);

            delimiter = ",";
            if (param instanceof String) {
                argsBuilder.append("'");
            }
            argsBuilder.append(param);
            if (param instanceof String) {
                argsBuilder.append("'");
            }
        }
        argsBuilder.append(")}catch(error){console.error(error.message);}");

        String call = argsBuilder.toString();
        Trace.i(WV_TAG, "callJavaScript: call=" + call);
        view.loadUrl(call);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Trace.d(LFCY_TAG, "onConfigurationChanged: enter");
        super.onConfigurationChanged(newConfig);
    }

    /*
    * This is a Custom WebChromeClient Subclass for extra feature we want to perform for JS alert
    */
    class CustomWebChromeClient extends WebChromeClient {

        /**
         * A dialog and builder of its own, separate from the activity's, used for page alerts that
         * aren't protocol messages.
         */
        private AlertDialog alertDialog;
        private AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WebAppWebViewActivity.this);

        /**
         * Logs every console line at error level. Returning true tells WebView the message was
         * handled, so it does no logging of its own.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Trace.e("CustomWebChromeClient", String.format(Locale.getDefault(),
                    "##onConsoleMessage: %s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId()));
            return true;
        }

        /**
         * The page talks to native code through alert(). Each known prefix is answered by
         * confirming the alert and, often, by asking the page for the next value, which forms two
         * chains. Menu chain: getMenuNames, getMenu, getMenuIcons, then modifymenu. Camera chain:
         * bodycontent, setAppMode, video, getClips, getCameras, then post_cameras. Unknown text is
         * shown as a normal dialog. Returning true in every case keeps WebView from showing its
         * own dialog.
         */
        @Override
        public boolean onJsAlert(final WebView view, String url, String message, final JsResult result) {
            Trace.e("CustomWebChromeClient", String
                    .format(Locale.getDefault(), "##onJsAlert: %s || %s || %s", url, message, result));

            // Same login-error check as in shouldInterceptRequest; the alert is confirmed at once
            // and the message is shown natively.
            if(!TextUtils.isEmpty(url) && url.contains("login.htm") && url.contains("message=")) {
                final String errorMessage = url.trim().substring(url.indexOf("message=") + "message=".length());

                if(!TextUtils.isEmpty(errorMessage)) {
                    // Confirming releases the page script, which is blocked until the alert gets a
                    // result.
                    result.confirm();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showAlertString(URLDecoder.decode(errorMessage, "UTF-8"), true);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return true;
                }
            }

            // A reply such as getMenuNames:["Home","Lights"]. Quotes and brackets are stripped and
            // the rest is split on commas, so a name that contains a comma becomes two entries.
            if (message.startsWith("getMenuNames:")) {
                result.confirm();
                // From here on, an empty body counts as a session timeout.
                flag_isFirstLoad = true;
                Trace.d(WV_TAG, "onJsAlert: getMenuNames: [" + message + "]");
                message = message.replace("getMenuNames:", "");
                message = message.replace("\"", "");
                message = message.replace("[", "");
                message = message.replace("]", "");
                Trace.d(WV_TAG, "onJsAlert: getMenuNames: replaced to [" + message + "]");
                mIconNames = message.split(",");
                // Asks the page for the enabled flags next; its reply arrives as a getMenu: alert.
                view.loadUrl("javascript:alert('getMenu:' + getMenu());");

            } else if (message.startsWith("setAppMode:")) {
                // Asks for the ct element's HTML, which comes back as a video: alert, and runs
                // setUpWebView in the meantime.
                result.confirm();
                view.loadUrl("javascript:alert('video:' + document.getElementById('ct').innerHTML);");

                setUpWebView();

            } else if (message.startsWith("video:")) {
                // The video: content isn't read; it only triggers the clips request.
                result.confirm();
                view.loadUrl("javascript:alert('getClips:' + getClips());");

            } else if (message.startsWith("getClips:")) {
                result.confirm();
                message = message.replace("getClips:", "");
                try {
                    // Expects {"clips":[...]}. A parse failure ends the chain here with no
                    // message.
                    JSONObject clipsObj = new JSONObject(message);
                    clipsArrObj = clipsObj.getJSONArray("clips");
                    view.loadUrl("javascript:alert('getCameras:' + getCameras());");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (message.startsWith("getCameras:")) {
                result.confirm();
                message = message.replace("getCameras:", "");
                // Received camera details from web-app. Convert it to array
                // and fetch proxy server details and update the page
                try {
                    JSONObject camerasObj = new JSONObject(message);
                    camerasArrObj = camerasObj.getJSONArray("cameras");
                    ArrayList<JSONObject> camerasList = new ArrayList<>();
                    ArrayList<JSONObject> clipsList = new ArrayList<>();

                    String cameraMacList;
                    StringBuilder macAddressesBuilder = new StringBuilder();
                    // Nothing is posted when both arrays are empty or their lengths differ,
                    // because later lookups pair camera i with clip i.
                    if (camerasArrObj.length() <= 0 && clipsArrObj.length() == 0 ||
                            camerasArrObj.length() != clipsArrObj.length()) {
                        Trace.d(WV_TAG, "Error parsing JSON: cameras or clips array count invalid");
                    } else  {
                        // Create camera MAC list (comma separated)
                        JSONObject camera;
                        // Cameras without a MAC are dropped together with the clip at the same
                        // index, which keeps the two arrays aligned. The MACs are joined with
                        // commas: MACs A, null and B give "A,B," and the trailing comma is cut
                        // below.
                        for (int i = 0; i < camerasArrObj.length(); i++) {
                            camera = camerasArrObj.optJSONObject(i);

                            if(!camera.isNull("MAC")) {
                                String mac = camera.getString("MAC");
                                if(mac != null && mac.length() > 0) {
                                    macAddressesBuilder.append(mac + ",");
                                    camerasList.add(camera);
                                    clipsList.add(clipsArrObj.optJSONObject(i));
                                }
                            }
                        }

                        // The filtered lists replace the originals, so index i in each refers to
                        // the camera of the i-th posted MAC.
                        camerasArrObj = new JSONArray(camerasList);
                        clipsArrObj = new JSONArray(clipsList);

                        cameraMacList = null;
                        // Removes the trailing comma. An empty builder leaves the list null, and
                        // nothing is posted.
                        if (macAddressesBuilder.length() > 1) {
                            cameraMacList = macAddressesBuilder.deleteCharAt(macAddressesBuilder.length() - 1).toString();
                        }

                        if (cameraMacList != null && cameraMacList.length() > 0) {
                            post_cameras(cameraMacList, false, false);
                        }
                    }

                } catch (JSONException e) {
                    Trace.e(WV_TAG, "Error parsing JSON: " + e);
                    e.printStackTrace();
                }
            } else if (message.startsWith("banner:")) {
                // banner:none means the banner is hidden and the page can be revealed. Any other
                // display value is checked again one second later, and this repeats until the
                // banner hides.
                result.confirm();

                if (message.equals("banner:none")) {
                    setUpWebView();
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.loadUrl("javascript:alert('banner:' +      document.getElementById('ban').style.display)");
                        }
                    }, 1000);
                }

            } else if (message.startsWith("getMenu:")) {
                // A reply such as getMenu:[1,0,1]. The brackets are removed with escaped regexes,
                // the values are split into mMenu, and the icons are requested next.
                result.confirm();

                Trace.d(WV_TAG, "onJsAlert: getMenu: [" + message + "]");
                message = message.replace("getMenu:", "");
                message = message.replaceAll("\\[", "");
                message = message.replaceAll("\\]", "");
                Trace.d(WV_TAG, "onJsAlert: getMenu: replaced to [" + message + "]");
                mMenu = message.split(",");
                view.loadUrl("javascript:alert('getMenuIcons:' + getMenuIcons());");

            } else if (message.startsWith("getMenuIcons:")) {
                // The last menu reply; once the icons are stored, modifymenu builds the tabs.
                result.confirm();
                Trace.d(WV_TAG, "onJsAlert: getMenuIcons: [" + message + "]");
                message = message.replace("getMenuIcons:", "");
                message = message.replace("\"", "");
                message = message.replace("[", "");
                message = message.replace("]", "");
                Trace.d(WV_TAG, "onJsAlert: getMenuIcons: replaced to [" + message + "]");
                mIcons = message.split(",");

                modifymenu();
            } else if (message.startsWith("bodycontent:")) {
                // The body text decides the next step. Empty means a lost session, reported only
                // after menu setup has begun. A page-not-available text means a timeout. Any other
                // text either reports a wrong PIN or continues with setAppMode.
                result.confirm();

                message = message.replace("bodycontent:", "");
                Trace.i(WV_TAG, "##body message: " + message);
                if (message.equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (flag_isFirstLoad) {
                                showAlert(R.string.err_session_timeout, true);
                            }
                        }
                    });
                } else {
                    if (message.contains("Web page not available")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(R.string.err_connection_timeout, true);
                            }
                        });
                    } else {
                        // If the login.cgi script is present we were sent back
                        // to the login screen, so the pin was incorrect.
                        if (message.contains("/login.cgi")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The page is blanked before the wrong-PIN alert, whose OK
                                    // closes the activity.
                                    webView.loadUrl("about:blank");
                                    showAlert(R.string.err_wrong_pin, true);

                                }
                            });
                        } else {
                            view.loadUrl("javascript:alert('setAppMode:' + setAppMode());");
                        }
                    }
                }

            } else {
                // Plain page alerts are shown natively with an OK button, and the script stays
                // blocked until OK confirms the result. While the activity is finishing, no dialog
                // is shown and the result stays unconfirmed.
                if (!isFinishing()) {
                    dialogBuilder.setTitle(R.string.app_name);
                    dialogBuilder.setMessage(message);

                    dialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            result.confirm();
                        }
                    });

                    alertDialog = dialogBuilder.create();
                    alertDialog.show();
                }
            }

            return true;
        }
    }

    private String describe(Object obj) {
        return obj instanceof KeyPair ? describeKeyPair((KeyPair) obj) : obj.toString();
    }

    private String describeKeyPair(KeyPair kp) {
        return describe("privateKey=" + kp.getPrivate() + " publicKey=" + kp.getPublic());
    }

    /**
     * Builds the bottom tabs from the parallel menu arrays; flag_isMenu stops it from running
     * twice. Each enabled item (flag "1") becomes a Tabs entry tagged with its original index.
     * With more than four, the first four fill the tabs and the rest go to the More list; with
     * four or fewer, the unused tabs and More are hidden. It ends by selecting the first tab and
     * calling setUpWebView, which now reveals the page because flag_isMenu is set.
     */
    private void modifymenu() {
        if (flag_isMenu == false) {
            final int cnt = countEnabledMenus();
            int x = 0;
            validIcons = new ArrayList<Tabs>();
            // Example: mMenu ["1","0","1","1","1","1"] gives five entries tagged 0, 2, 3, 4 and 5.
            // Tags 0, 2, 3 and 4 fill the tabs, and tag 5 goes to More.
            for (x = 0; x < mMenu.length; x++) {
                if (mMenu[x].trim().equals("1")) {
                    Tabs tb = new Tabs();
                    tb.setIcon(mIcons[x]);
                    tb.setText(mIconNames[x]);
                    tb.setTag(x);
                    validIcons.add(tb);
                }
            }

            if (cnt > 4) {
                for (x = 0; x < 4; x++) {
                    // Icon names are looked up as drawable resource names. An unknown name yields
                    // 0 and falls back to the circle drawable.
                    int resID = getDrawable(validIcons.get(x).getIcon());
                    if(resID == 0) {
                        resID = getDrawable("circle");
                    }
                    setupTab(validIcons.get(x).getText(), resID, x, validIcons.get(x).getTag());
                }
                ArrayList<Tabs> moreTabs = new ArrayList<Tabs>();
                for (x = 4; x < validIcons.size(); x++) {
                    Tabs tb = new Tabs();
                    tb.setIcon(validIcons.get(x).getIcon());
                    tb.setText(validIcons.get(x).getText());
                    tb.setTag(validIcons.get(x).getTag());
                    moreTabs.add(tb);
                }
                mchoiceAdapter = new ChoiceAdapter(this, moreTabs);
                lv_choice.setAdapter(mchoiceAdapter);
            } else {
                // cnt equals validIcons.size() here, so each tab left visible gets an item.
                hideTab(cnt);
                for (int i = 0; i < validIcons.size(); i++) {
                    int resID = getDrawable(validIcons.get(i).getIcon());
                    if(resID == 0) {
                        resID = getDrawable("circle");
                    }
                    setupTab(validIcons.get(i).getText(), resID, i, validIcons.get(i).getTag());
                }
            }

            flag_isMenu = true;
            // validIcons.get(0) needs at least one enabled item.
            tvSiteMenu.setText(validIcons.get(0).getText());
            tab1.setBackgroundResource(R.drawable.tab_bg_selected);

            setUpWebView();
        }
    }

    /**
     * Hides the More tab and every tab past cnt: cnt 2 leaves tab1 and tab2 visible. For cnt 0 or
     * 4, only More is hidden.
     */
    private void hideTab(int cnt) {

        tabMore.setVisibility(View.GONE);
        if (cnt == 1) {
            tab2.setVisibility(View.GONE);
            tab3.setVisibility(View.GONE);
            tab4.setVisibility(View.GONE);
        } else if (cnt == 2) {
            tab3.setVisibility(View.GONE);
            tab4.setVisibility(View.GONE);
        } else if (cnt == 3) {
            tab4.setVisibility(View.GONE);
        }
    }

    /**
     * Counts "1" flags after trimming, so " 1" from a list with spaces after the commas still
     * counts.
     */
    private int countEnabledMenus() {
        int cnt = 0;
        for (String flag : mMenu) {
            if (flag.trim().equals("1")) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Positions 0 to 3 map to tab1 to tab4. The tag holds the menu index that submitMenu receives,
     * which can differ from the position.
     */
    private void setupTab(String text, int icon, int position, int tag) {

        if (position == 0) {

            tab1.setTag(tag);
            tab1.setText(text);
            tab1.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);

        } else if (position == 1) {

            tab2.setTag(tag);
            tab2.setText(text);
            tab2.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        } else if (position == 2) {
            tab3.setTag(tag);
            tab3.setText(text);
            tab3.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        } else if (position == 3) {
            tab4.setTag(tag);
            tab4.setText(text);
            tab4.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        }
    }

    /**
     * UTC timestamp in the form yyyyMMddTHHmmssZ, used as the signed date for cameras.json.
     * Calendar.MONTH starts at 0, hence the +1, and every part except the year is padded to two
     * digits, so 9:05:03 becomes "090503".
     */
    public static String getDateString() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return c.get(Calendar.YEAR)
                + String.format("%02d", c.get(Calendar.MONTH) + 1)
                + String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + "T"
                + String.format("%02d", c.get(Calendar.HOUR_OF_DAY))
                + String.format("%02d", c.get(Calendar.MINUTE))
                + String.format("%02d", c.get(Calendar.SECOND)) + "Z";
    }



    /**
     * Reads the stream as text in the platform charset and joins the lines without separators, so
     * lines "a" and "b" become "ab". On IOException it returns what was read so far. Once the
     * reader exists, it is closed in the finally block, and closing it also closes the stream.
     */
    public static String readStream(InputStream in) {

        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    /**
     * Parses a relay reply. A response that contains the text "error" is read as an object whose
     * error value, either an object or a JSON string, holds a message, and that message is shown.
     * Otherwise relay_server and webkey are stored, and if either is empty the bad-response alert
     * appears. Every alert here closes the activity on OK.
     */
    private void processRelayServerResponse(String response) {
        if (response.contains("error")) {
            final String error;
            try {
                JSONObject responseObj = new JSONObject(response);
                JSONObject errorObj = new JSONObject(responseObj.getString("error"));
                error = errorObj.getString("message");
            } catch (JSONException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(R.string.err_processing_err1, true);
                    }
                });
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertString(error, true);
                }
            });
        } else {
            JSONObject relayObj;
            try {
                relayObj = new JSONObject(response);
            } catch (JSONException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(R.string.err_processing_err2, true);
                    }
                });
                return;
            }

            mRelayServer = relayObj.optString("relay_server");
            mWebKey = relayObj.optString("webkey");

            Trace.d(WV_TAG, "Relay server [" + mRelayServer + "]");
            if (mRelayServer.equals("") || mWebKey.equals("")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(R.string.err_bad_response, true);
                    }
                });
            }
        }
    }

    /**
     * Handles the cameras.json reply in one of three ways. For a clip request, the first entry's
     * cproxy goes to processPlayClipRequest. For a live request, it goes to processPlayLiveRequest
     * with root paths and camera index "0". Otherwise, each entry i replaces the page element
     * img(i+1) with either its error text or a camera image plus Latest Clip and Live Stream
     * buttons. It runs on the UI thread, called from HttpPost.onPostExecute.
     */
    private void processWebAuthServerResponse(String response, final boolean playVideo,
                                              final boolean playLive) {
        try {
            JSONObject camerasObj = new JSONObject(response);
            // A reply without a cameras array stops here, with an alert that closes the activity.
            camerasCproxyArrObj = camerasObj.getJSONArray("cameras");

        } catch (JSONException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(R.string.err_processing_err3, true);
                }
            });
            return;
        }

        // Handle the clip play here
        if (playVideo) {
            try {
                // Only the first entry is used, because a clip request posts a single MAC. An
                // entry with an error shows the no-relay alert.
                if (camerasCproxyArrObj != null && camerasCproxyArrObj.length() > 0 &&
                        camerasCproxyArrObj.getJSONObject(0).isNull("error")) {
                    String cproxy = camerasCproxyArrObj.getJSONObject(0).getString("cproxy");
                    processPlayClipRequest(mRequestedMac, null, mRequestedClip, mWebKey, cproxy);
                } else {
                    showAlert(R.string.err_no_relay_server, true);
                }
            } catch (JSONException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(R.string.err_processing_err4, true);
                    }
                });
                return;
            }

        } else if (playLive) {
            try {
                // Any failure here, including an empty array or an error entry with no cproxy,
                // shows an alert that keeps the activity open.
                String cproxy = camerasCproxyArrObj.getJSONObject(0).getString("cproxy");
                processPlayLiveRequest(mRequestedMac, null, mWebKey, cproxy, "/", "/", null, "0", null);
            } catch (Exception e) {
                Trace.d(WV_TAG, "live streaming prepare exception: " + e.getMessage());
                showAlert(R.string.err_processing_err4, false);
            }
        } else {
            try {
                String imgClipHTML, imgHTML, imgClipLiveHTML;
                JSONObject cameraCproxyObj;
                JSONObject cameraObj;
                JSONObject clipObj;
                for (int i = 0; i < camerasCproxyArrObj.length(); i++) {
                    cameraCproxyObj = camerasCproxyArrObj.getJSONObject(i);
                    // Element ids start at 1: entry 0 updates img1.
                    final String imgID = "img" + (i + 1);

                    // Check for error image
                    if (!cameraCproxyObj.isNull("error")) {
                        // Error exists
                        final String message = cameraCproxyObj.getJSONObject("error").getString("message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String newHtml = "<BR /><p>" + message + "</p><BR />";
                                String element = "document.getElementById('" + imgID + "')";
                                // The script polls every 10 ms until the element exists, then
                                // clears its timer and replaces the element's outerHTML.
                                // JSONObject.quote turns the error text into a valid JS string.
                                webView.loadUrl("javascript: "
                                        + " var timer" + imgID + " = setInterval( function() {"
                                        + "     if (" + element + " == void(0)) return;"
                                        + "    clearInterval(timer" + imgID + ");"
                                        + "    document.getElementById('" + imgID + "')"
                                        + ".outerHTML=" + JSONObject.quote(newHtml) + ";"
                                        + "  }, 10);");
                            }
                        });
                    } else {
                        // Depends on camerasArrObj and clipsArrObj from the getCameras step being
                        // in the same order as this reply.
                        cameraObj = camerasArrObj.getJSONObject(i);
                        clipObj = clipsArrObj.getJSONObject(i);

                        // The image comes from the camera proxy, with MAC, channel, web key and
                        // serial, at a fixed size of 274 by 200.
                        imgHTML = "<img id=\"" + imgID + "\" "
                                + "src=\"https://"
                                + cameraCproxyObj.getString("cproxy") + "/cproxy/1.0/image"
                                + "?MAC=" + cameraObj.getString("MAC")
                                + "&ch=" + cameraObj.getString("ch")
                                + "&webkey=" + mWebKey
                                + "&id=" + serialNumber
                                + "\" width=\"" + 274 + "\" height=\"" + 200 + "\" />";

                        imgClipHTML = imgHTML;
                        // The clip link uses the placeholder host and /intercept/clip? path that
                        // shouldOverrideUrlLoading catches; file, title and time are URL-encoded.
                        // A camera with no clip gets a grey button with no link.
                        if (!clipObj.isNull("file")) {
                            // Clip exists
                            imgClipHTML += "<a href=\"http://dummy/intercept/clip?"
                                    + "index=" + i
                                    + "&MAC=" + cameraObj.getString("MAC")
                                    + "&ref=" + URLEncoder.encode(clipObj.getString("file"), "utf-8")
                                    + "&title=" + URLEncoder.encode(clipObj.getString("title"), "utf-8")
                                    + "&time=" + URLEncoder.encode(clipObj.getString("time"), "utf-8")
                                    + "\">"
                                    + "<button type=\"button\" class=\"bg-blu\">Latest Clip</button>"
                                    + "</a>";
                        } else {
                            // No clip
                            imgClipHTML += "<button type=\"button\" class=\"bg-gry\">Latest Clip</button>";
                        }

                        String path = null;
                        // live_med holds a string with => separators, turned into JSON by swapping
                        // each => for a colon, so {"path"=>"/p"} becomes {"path":"/p"}. A path
                        // found there enables the Live Stream link.
                        if (cameraCproxyObj.has("live_med")) {
                            String liveS = cameraCproxyObj.getString("live_med");
                            JSONObject livejson = new JSONObject(liveS.replaceAll("=>", ":"));
                            if (livejson.has("path")) {
                                path = livejson.getString("path");
                            }
                        }

                        imgClipLiveHTML = imgClipHTML;
                        // The live link carries the stream path, which shouldOverrideUrlLoading
                        // reads back as path.
                        if (path != null) {
                            imgClipLiveHTML += "&nbsp;&nbsp;&nbsp;"
                                    + "<a href=\"http://dummy/intercept/live?"
                                    + "index=" + (i + 1)
                                    + "&MAC=" + cameraObj.getString("MAC")
                                    + "&path=" + path
                                    + "\">"
                                    + "<button type=\"button\" class=\"bg-blu\">Live Stream</button>"
                                    + "</a>";
                        } else {
                            // No live stream path
                            imgClipLiveHTML += "&nbsp;&nbsp;&nbsp;<button type=\\\"button\\\" class=\\\"bg-gry\\\">Live Stream</button>";
                        }
                        final String cameraHtml = imgClipLiveHTML;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String element = "document.getElementById('" + imgID + "')";


                                // The same polling replace as in the error branch, with the camera
                                // HTML inserted as a single-quoted JS string.
                                webView.loadUrl("javascript:  var timer" + imgID + " = setInterval( function() {"
                                        + "     if (" + element + " == void(0)) return;"
                                        + "    clearInterval(timer" + imgID + ");"
                                        + "    document.getElementById('" + imgID + "')"
                                        + ".outerHTML='" + cameraHtml + "';"
                                        + "  }, 10);");
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(R.string.err_processing_err4, true);
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // PIN screen result. The PIN comes back as the path of the result URI with the slashes
        // removed, so path /4321 gives 4321. requirePinForLogin is set to 0 and login starts the
        // same way as in onCreate; cancelling the PIN screen closes the activity.
        if (requestCode == GET_PIN_REQUEST) {
            if (resultCode == RESULT_OK) {
                Uri pinUri = data.getData();
                panelPin = pinUri.getPath().replace("/", "");
                requirePinForLogin = 0;
                if (globalData.isOnline(mActivity)) {
                    runOnUiThread(new Runnable() {
                        @SuppressLint("NewApi")
                        public void run() {
                            downloadTask = new ObtainLoginSession().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                        }
                    });
                } else {
                    showAlert(R.string.err_no_connection, true);
                }
            } else {
                finish();
            }

        } else if (requestCode == GET_MENU_REQUEST) {
            // Menu screen result. 7 closes the activity. The codes below queue a gotoTab script
            // that onResume runs when this activity comes back to the front; unknown codes do
            // nothing.
            if (resultCode == 7) {
                finish();
            } else if (resultCode == 1){                    // Overview
                mResumeJS = "javascript:gotoTab('overview');";
            } else if (resultCode == 2){                    // Lights
                mResumeJS = "javascript:gotoTab('lights');";
            } else if (resultCode == 3){                    // Thermostat
                mResumeJS = "javascript:gotoTab('thermostat');";
            } else if (resultCode == 4){                    // Camera
                mResumeJS = "javascript:gotoTab('camera');";
            } else if (resultCode == 5){                    // Locks
                mResumeJS = "javascript:gotoTab('locks');";
            } else if (resultCode == 6){                    // Sensors
                mResumeJS = "javascript:gotoTab('sensors');";
            } else if (resultCode == 1000) {                // History
                mResumeJS = "javascript:gotoTab('history');";
            } else if (resultCode == 1001) {                // Users
                mResumeJS = "javascript:gotoTab('users');";
            } else if (resultCode == 1002) {                // Change PIN
                mResumeJS = "javascript:gotoTab('changePIN');";
            } else if (resultCode == 1003) {                // Alexa
                mResumeJS = "javascript:gotoTab('alexa');";
            }
        }
    }

    @Override
    protected void onDestroy() {
        Trace.d(LFCY_TAG, "onDestroy: enter");
        super.onDestroy();
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateSiteDataReceiver);
    }

    @Override
    protected void onStop() {
        Trace.d(LFCY_TAG, "onStop: enter");
        super.onStop();
        // JavaScript is switched off while the activity is hidden, and switched back on in
        // onRestart and onResume.
        webView.getSettings().setJavaScriptEnabled(false);
    }

    @Override
    protected void onRestart() {
        Trace.d(LFCY_TAG, "onRestart: enter");
        super.onRestart();
        webView.getSettings().setJavaScriptEnabled(true);
        // Coming back from the player ends the live-streaming block on page links.
        mLiveStreaming = false;
    }

    @Override
    protected void onPause() {
        Trace.d(LFCY_TAG, "onPause: enter");
        super.onPause();
        webView.getSettings().setJavaScriptEnabled(false);
        // Records that the page was paused, so onResume selects the current tab again.
        isStop = true;
    }

    @SuppressLint ("SetJavaScriptEnabled")
    @Override
    protected void onResume() {
        Trace.d(LFCY_TAG, "onResume: enter");
        super.onResume();
        webView.getSettings().setJavaScriptEnabled(true);
        // After a pause, with the menu built, the page is hidden and told to show tab mIndex
        // again; a queued gotoTab script then runs once and is cleared. On the first resume isStop
        // is false, so nothing is resent.
        if (isStop) {
            if (flag_isMenu) {
                isStop = false;
                webView.setVisibility(View.INVISIBLE);

                tvSiteMenu.setText(validIcons.get(mIndex).getText());
                String script = "javascript:submitMenu(" + mIndex + ");";
                webView.loadUrl(script);
            }

            if (mResumeJS.length() > 0) {
                webView.loadUrl(mResumeJS);
                mResumeJS = "";
            }
        }
    }

    /**
     * Resource id of the drawable named png in this package, or 0 when there is none.
     */
    private int getDrawable(String png) {
        return getResources().getIdentifier(png, "drawable", getPackageName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnCode = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            returnCode = true;
        } else if (item.getItemId() == mIconNames.length + 1) {
            returnCode = super.onOptionsItemSelected(item);
        } else {
            String script = "javascript:submitMenu(" + item.getItemId() + ");";
            webView.loadUrl(script);
        }
        return returnCode;
    }

    /**
     * Called from the alert chain several times. It does nothing while the page is blank. Before
     * the menu exists it starts the menu chain; after that, it enables the tabs and fades the page
     * in.
     */
    private void setUpWebView() {
        webView.setVisibility(View.VISIBLE);
        // LoginTask sets mPageUrl before loading, so it is set by the time the chain runs.
        if (!mPageUrl.equals("about:blank")) {
            if (!flag_isMenu) { // First display the menu icons
                webView.loadUrl("javascript:alert('getMenuNames:' + getMenuNames());");
            } else {
                // Done with setup, enable buttons and dismiss progress bars
                enableButtons(true);

                frameSite.setVisibility(View.GONE);

                mProgressBar.setProgress(100);
                mProgressBar.setVisibility(View.GONE);

                webView.startAnimation(fadeIn);
            }
        }
    }

    @Override
    public void onStart() {
        Trace.d(LFCY_TAG, "onStart: enter");
        super.onStart();
    }

    public void setValue(int progress) {
        mProgressBar.setProgress(progress);
    }

    private void showAlert(int msg, final boolean exitOnDismiss) {
        showAlertString(getResources().getString(msg), exitOnDismiss);
    }

    /**
     * Does its work on the UI thread, so it and showAlert can be called from background callbacks.
     * With exitOnDismiss set, OK blanks the page and leaves through onBackPressed, which also logs
     * out. Nothing is shown once the activity is finishing.
     */
    private void showAlertString(final String msg, final boolean exitOnDismiss) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mDialogBuilder.setTitle(R.string.app_name);
                    mDialogBuilder.setMessage(msg);
                    mDialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertDialog.dismiss();
                            if (exitOnDismiss) {
                                flag_isFirstLoad = false;
                                webView.loadUrl("about:blank");
                                onBackPressed();
                            }
                        }
                    });

                    mAlertDialog = mDialogBuilder.create();
                    mAlertDialog.show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Trace.d(LFCY_TAG, "onBackPressed: enter");
        
        // Logs out while holding the WebView's monitor, then lets the default back handling finish
        // the activity.
        synchronized (webView) {
            sendLogout();
        }
        super.onBackPressed();
    }

    private void enableButtons(boolean enable) {
        tab1.setEnabled(enable);
        tab2.setEnabled(enable);
        tab3.setEnabled(enable);
        tab4.setEnabled(enable);
        tabMore.setEnabled(enable);
    }

    /**
     * Managed dialog for showDialog: a horizontal bar for downloads or a spinner while
     * authenticating. It can't be dismissed except with Cancel, which also cancels downloadTask.
     * While the activity is finishing, no new dialog is made and the earlier pDialog is returned.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (!isFinishing()) {
            pDialog = new ProgressDialog(this);
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);

            if (id == progress_bar_type) {
                pDialog.setMessage(getString(R.string.downloading));
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else {
                pDialog.setMessage(getString(R.string.authenticating));
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            pDialog.setCancelable(false);

            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    downloadTask.cancel(true);
                }
            });

            pDialog.show();
        }
        return pDialog;
    }

    /**
     * Start callback of DownloadVideoFromURL: shows the spinner with its progress reset.
     */
    @Override
    public void onPreExecute() {
        showDialog(spinner_type);
        pDialog.setMessage(getApplicationContext().getResources().getString(R.string.authenticating));
        pDialog.setProgress(0);
    }

    /**
     * Progress callback. When showSpinnerDialog is set, the spinner is replaced by the bar dialog.
     * percent must be a decimal string such as "42", since parseInt throws on anything else.
     */
    @Override
    public void onProgressUpdate(String percent, boolean showSpinnerDialog) {
        if (showSpinnerDialog) {
            dismissDialog(spinner_type);
            showDialog(progress_bar_type);
        }
        pDialog.setMessage(getApplicationContext().getString(R.string.downloading));
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setProgress(Integer.parseInt(percent));
    }

    /**
     * Final callback: dismisses the spinner when showSpinnerDialog is set, otherwise the bar. A
     * null path starts no playback.
     */
    @Override
    public void onPostExecute(String filePath, boolean showSpinnerDialog) {
        dismissDialog(showSpinnerDialog ? spinner_type : progress_bar_type);
        if (null != filePath) {
            startPlaybackActivity(filePath);
        }
    }

    public String getClipOnlineUrl() {
        return mClipOnlineUrl;
    }

    /**
     * Opens the player for a local clip file, passing the online URL and file name along with the
     * path.
     */
    public void startPlaybackActivity(String videoPath) {
        Intent intent = new Intent(this, VLCMediaPlayerActivity.class);
        Bundle b = new Bundle();
        b.putLong("id", mSiteId);
        b.putString("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH", videoPath);
        b.putString("com.melvodex.ultrasyncplus.CLIP_URL", getClipOnlineUrl());
        b.putString("com.melvodex.ultrasyncplus.CLIP_FILE_NAME", mClipFileName);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Cache location of the current clip: the app's private data folder joined with mClipFileName.
     */
    @Override
    public String getClipAppFile() {
        return getApplicationInfo().dataDir + File.separator + mClipFileName;
    }

    /**
     * Reuses a cached clip when it is fresh and large enough; otherwise it deletes the file and
     * starts DownloadVideoFromURL, whose callbacks above show progress and then start playback.
     * Example: a 40 KB file written ten minutes ago fails the size test, so it is deleted and
     * fetched again.
     */
    private void playVideoClip(String onlineUrl) {
        String saveTo = getClipAppFile();
        Trace.d(WV_TAG, "##Clip saved to: " + saveTo);
        File f = new File(saveTo);
        if (f.exists()) {
            // Check to see if the cached clip exists and is current
            double fileSizeInBytes = f.length();
            Trace.d(WV_TAG, "##fileSizeInBytes: " + fileSizeInBytes + " || 50KB: " + (50 * 1024));
            long curr_time = System.currentTimeMillis();
            // Age in milliseconds since the file was last modified; the limit 3600 * 1000 * 2
            // equals 7,200,000 ms.
            long diff_time = curr_time - f.lastModified();

            // Reuse the cached clip if it is at most two hours old and larger than 50 KB
            if (diff_time <= (3600 * 1000 * 2) && fileSizeInBytes > 50 * 1024) {
                // File is valid, start playback
                Trace.e(WV_TAG, "##Playback the cached clip.");
                startPlaybackActivity(saveTo);
                return;
            } else {
                // Delete the stale cached clip
                boolean isDeleted = f.delete();
                Trace.d(WV_TAG, "##cache clip - isDeleted: " + isDeleted);
                // Fall down to downloads below
            }
        }

        // Clip needs downloading
        final String srcPath = onlineUrl;
        // executeOnExecutor runs the download on the shared thread pool, so it doesn't wait behind
        // AsyncTasks that run one at a time.
        runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                downloadTask = new DownloadVideoFromURL(WebAppWebViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, srcPath);
            }
        });
    }

    private void addListenerReturnButton() {
    }

    /**
     * Each tab listener highlights its own tab, closes the More list, hides the page and sends
     * submitMenu with the tab's tag, which setupTab stored as the menu index; mIndex keeps that
     * index for onResume.
     */
    private void addListenerTab1() {
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab1.setBackgroundResource(R.drawable.tab_bg_selected);
                tab2.setBackgroundResource(R.drawable.tab_bg_selector);
                tab3.setBackgroundResource(R.drawable.tab_bg_selector);
                tab4.setBackgroundResource(R.drawable.tab_bg_selector);
                tabMore.setBackgroundResource(R.drawable.tab_bg_selector);
                flag_choice = false;
                // The tag must hold the integer set by setupTab before the tab is tapped.
                mIndex = Integer.parseInt(tab1.getTag().toString());
                tvSiteMenu.setText(tab1.getText().toString());
                if (relativeMain != null)
                    relativeMain.setBackgroundResource(R.drawable.tab_bg_selector);

                framevisible.setVisibility(View.GONE);
                webView.clearAnimation();
                webView.setVisibility(View.INVISIBLE);
                final String script = "javascript:submitMenu(" + tab1.getTag().toString() + ");";
                webView.loadUrl(script);
            }
        });
    }

    private void addListenerTab2() {
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab1.setBackgroundResource(R.drawable.tab_bg_selector);
                tab2.setBackgroundResource(R.drawable.tab_bg_selected);
                tab3.setBackgroundResource(R.drawable.tab_bg_selector);
                tab4.setBackgroundResource(R.drawable.tab_bg_selector);
                tabMore.setBackgroundResource(R.drawable.tab_bg_selector);
                flag_choice = false;
                mIndex = Integer.parseInt(tab2.getTag().toString());
                tvSiteMenu.setText(tab2.getText().toString());
                if (relativeMain != null)
                    relativeMain.setBackgroundResource(R.drawable.tab_bg_selector);
                framevisible.setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                webView.clearAnimation();
                String script = "javascript:submitMenu(" + tab2.getTag().toString() + ");";
                webView.loadUrl(script);
            }
        });
    }

    private void addListenerTab3() {
        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab1.setBackgroundResource(R.drawable.tab_bg_selector);
                tab2.setBackgroundResource(R.drawable.tab_bg_selector);
                tab3.setBackgroundResource(R.drawable.tab_bg_selected);
                tab4.setBackgroundResource(R.drawable.tab_bg_selector);
                tabMore.setBackgroundResource(R.drawable.tab_bg_selector);
                flag_choice = false;
                mIndex = Integer.parseInt(tab3.getTag().toString());
                tvSiteMenu.setText(tab3.getText().toString());
                if (relativeMain != null)
                    relativeMain.setBackgroundResource(R.drawable.tab_bg_selector);
                framevisible.setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                webView.clearAnimation();
                String script = "javascript:submitMenu(" + tab3.getTag().toString() + ");";
                webView.loadUrl(script);
            }
        });
    }

    private void addListenerTab4() {
        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab1.setBackgroundResource(R.drawable.tab_bg_selector);
                tab2.setBackgroundResource(R.drawable.tab_bg_selector);
                tab3.setBackgroundResource(R.drawable.tab_bg_selector);
                tab4.setBackgroundResource(R.drawable.tab_bg_selected);
                tabMore.setBackgroundResource(R.drawable.tab_bg_selector);
                flag_choice = false;
                mIndex = Integer.parseInt(tab4.getTag().toString());
                tvSiteMenu.setText(tab4.getText().toString());
                if (relativeMain != null)
                    relativeMain.setBackgroundResource(R.drawable.tab_bg_selector);
                framevisible.setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                webView.clearAnimation();
                String script = "javascript:submitMenu(" + tab4.getTag().toString() + ");";
                webView.loadUrl(script);
            }
        });
    }

    /**
     * Toggles the list of menu items that come after the fourth.
     */
    private void addListenerTabMore() {
        tabMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flag_choice) {
                    framevisible.setVisibility(View.VISIBLE);
                    flag_choice = true;
                } else {
                    framevisible.setVisibility(View.GONE);
                    flag_choice = false;
                }
            }
        });
    }

    /**
     * Tells the page to log out with submitMenu(999). When a session id and relay host are known,
     * it also sends the logout call through LogoutUserTask.
     */
    public void sendLogout() {
        flag_isFirstLoad = false;

        shouldClearWebViewOnLogout = true;

        webView.loadUrl("javascript:submitMenu(999);");

        if (null != sessionValue && sessionValue.has("session") && !TextUtils.isEmpty(mRelayServer)) {
            String session = sessionValue.optString("session");
            new LogoutUserTask(this, mRelayServer, session).execute();
        }
    }

    /**
     * Splits the branch string into four #-separated parts. If all four are present and non-empty,
     * the whole string is cached; otherwise the cached dealer values, info and logo path are
     * cleared. An empty string changes nothing. Example: "a#b#c" lacks the serial part, so it
     * clears instead of caching.
     */
    private void cacheDealerDetails(Site site) {
        String branchIdStr = APIManager.getInstance().getBranchIdStr(site);
        if (!TextUtils.isEmpty(branchIdStr) && branchIdStr.trim().length() > 0) {
            // Expected format: branchId#brandId#relayServer#serialNumber
            String[] parts = branchIdStr.split("#");
            String branchId = null;
            String brandId = null;
            String relayServer = null;
            String siteSerial = null;
            if (parts != null) {
                if (parts.length > 0) {
                    branchId = parts[0];
                }
                if (parts.length > 1) {
                    brandId = parts[1];
                }
                if (parts.length > 2) {
                    relayServer = parts[2];
                }
                if (parts.length > 3) {
                    siteSerial = parts[3];
                }
            }

            if (!TextUtils.isEmpty(branchId) && !TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(relayServer)
                    && !TextUtils.isEmpty(siteSerial)) {
                GlobalData.getGlobalData().cacheDealerValues(branchIdStr);
            } else {
                GlobalData.getGlobalData().clearDealerValues();
                GlobalData.getGlobalData().clearDealerInfo();
                GlobalData.getGlobalData().clearDealerLogoPath();
            }
        }
    }

    /**
     * Posts form data to a URL in the background and routes the reply by server tag. execute takes
     * the body first and the URL second.
     */
    private class HttpPost extends AsyncTask<String, Integer, String> {

        private boolean mPlay, mLive;
        private String mServer;

        public HttpPost(String server, boolean play, boolean live) {
            mServer = server;
            mPlay = play;
            mLive = live;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... param) {

            Trace.d("HttpPoster", "get session infor");

            String postData;
            final String postUrl;
            postData = param[0];
            postUrl = param[1];

            return APIManager.post(postData, postUrl);
        }


        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * Any error APIManager finds in the reply is shown and closes the activity on OK.
         * Otherwise RELAY replies go to processRelayServerResponse, and WEBAUTH replies go to
         * processWebAuthServerResponse with the play flags given to the constructor.
         */
        protected void onPostExecute(final String res) {
            String error = APIManager.getError(res, getString(R.string.err_bad_response));
            if (error != null) {
                showAlertString(error, true);
            } else if (mServer.equals(RELAY)) {
                processRelayServerResponse(res);
            } else if (mServer.equals(WEBAUTH)) {
                processWebAuthServerResponse(res, mPlay, mLive);
            } else {
                showAlertString(getString(R.string.err_bad_response), true);
            }
        }
    }

    /**
     * Asks the server for proxy details of the given comma-separated MACs. The request is signed
     * over date, path and serial, and playVideo and playLive decide which branch handles the
     * reply.
     */
    void post_cameras(String cameraMacList, boolean playVideo, boolean playLive) {
        Trace.d(WV_TAG, "posting to cameras.json");
        String path = "/xquery/1.0/cameras.json";
        Uri.Builder b;
        String url;
        String lang = GlobalData.toLanguageTag(this);

        String xserver = globalData.getxServer_URL();

        url = xserver + path + "?lang=" + lang;

        String date = getDateString();

        // WebViewActivity computes the signature over the same date that is sent in the body, so
        // both must come from this single getDateString call.
        String signature = WebViewActivity.getSignature(date, path, serialNumber);
        if (signature == null) {
            showAlert(R.string.err_internal_err2, true);
        }

        // Uri.Builder percent-encodes each value, and getEncodedQuery yields the form body; MACs A
        // and B are sent as cameras=A%2CB.
        b = new Uri.Builder().appendQueryParameter("apptype", "android-ultraconnect")
                .appendQueryParameter("appver", globalData.getAppVersionName())
                .appendQueryParameter("id", serialNumber)
                .appendQueryParameter("webkey", mWebKey)
                .appendQueryParameter("cameras", cameraMacList)
                .appendQueryParameter("signature", signature).appendQueryParameter("lang", lang).appendQueryParameter("date", date);

        String query = b.build().getEncodedQuery();
        new HttpPost(WEBAUTH, playVideo, playLive).execute(query, url);
    }

    /**
     * Second login step. It signs in to the site with the webauth reply and PIN, fetches the raw
     * session, and on success loads the web app.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {
        Site site;
        String webAuthValueS;

        public LoginTask(Site site, String webAuthValueS) {
            this.site = site;
            this.webAuthValueS = webAuthValueS;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            // The session reply replaces the login reply only when login had no error and the
            // session call returned text. Otherwise the login reply itself goes to onPostExecute.
            String loginSiteResponse = APIManager.getInstance().loginSite(site, webAuthValueS, panelPin);
            String loginSiteError = APIManager.getError(loginSiteResponse, null);

            if (!TextUtils.isEmpty(loginSiteResponse) && TextUtils.isEmpty(loginSiteError)) {
                Trace.d(LFCY_TAG, ">>LoginTask - proceed to display overview screen...");
                String loginSessionResponse = APIManager.getInstance().getSessionRaw(site);
                if(!TextUtils.isEmpty(loginSessionResponse)) {
                    loginSiteResponse = loginSessionResponse;
                }
            } else {
                Trace.d(LFCY_TAG, ">>LoginTask - empty/invalid login response, quit...");
            }

            return loginSiteResponse;
        }

        // True if the "major.minor.patch" version string is at least ver (major*1000000 + minor*1000 + patch)
        boolean eqAndGreaterThan(String sver, long ver) {
            Boolean ret = false;
            if(!TextUtils.isEmpty(sver)) {
                String[] sa = sver.split("\\.");
                if (sa.length >= 3) {
                    // Example: "3.0.0" gives 3000000 and passes a 3000000 threshold, while
                    // "2.999.999" gives 2999999 and fails. A string with fewer than three parts
                    // gives false; a non-numeric part throws, and the caller catches that.
                    long iv = Integer.parseInt(sa[0]) * 1000000 + Integer.parseInt(sa[1]) * 1000 + Integer.parseInt(sa[2]);
                    ret = (iv >= ver);
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(final String loginSessionResponse) {
            super.onPostExecute(loginSessionResponse);

            // Dealer values are cached from the site before the reply is checked.
            cacheDealerDetails(site);

            if (!TextUtils.isEmpty(loginSessionResponse)) {
                try {
                    sessionValue = new JSONObject(loginSessionResponse);

                    if (sessionValue.has("error")) {
                        JSONObject errObj = sessionValue.getJSONObject("error");
                        // Error code 404 sends the user to the older WebViewActivity with the same
                        // site and PIN, and closes this one. Other errors are shown, and closing
                        // their alert closes the activity.
                        if (errObj.optInt("code") == 404) {
                            final Intent i = new Intent(mActivity, WebViewActivity.class);
                            i.putExtra("id", mSiteId);
                            i.putExtra("panelPin", panelPin);
                            i.putExtra("requirePinForLogin", requirePinForLogin);
                            mActivity.startActivity(i);
                            finish();
                        } else {
                            String error = APIManager.getError(loginSessionResponse, getString(R.string.err_bad_response));
                            showAlertString(error, true);
                        }
                    } else {

                        jsUserEnabled = false;
                        jsHistoryEnabled = false;
                        supportWifiAPI = false;
                        supportCameraSync = false;
                        try {
                            // Each capability entry gives a version per panel API, and each flag
                            // needs its API at or above the threshold; Wi-Fi support needs both
                            // PUT and GET at 3.0.0. If capabilities is absent, the exception is
                            // caught and the flags not yet set stay false.
                            jsUserEnabled = eqAndGreaterThan(sessionValue.getJSONObject("capabilities").optString("POST /user/api/panel/user"), 3000000);
                            jsHistoryEnabled = eqAndGreaterThan(sessionValue.getJSONObject("capabilities").optString("GET /user/api/panel/events"), 1000000);
                            supportWifiAPI = eqAndGreaterThan(sessionValue.getJSONObject("capabilities").optString("PUT /user/api/panel/wifi"), 3000000);
                            supportWifiAPI = supportWifiAPI && eqAndGreaterThan(sessionValue.getJSONObject("capabilities").optString("GET /user/api/panel/wifi"), 3000000);
                            supportCameraSync = eqAndGreaterThan(sessionValue.getJSONObject("capabilities").optString("POST /user/api/panel/cameras"), 1000000);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        String h5app = globalData.getHtml5AppUrl();
                        if(TextUtils.isEmpty(h5app)) {
                            h5app = "file:///android_asset/www/index.html";
                        }
                        isLocal = h5app.startsWith("file://");
                        Trace.d(WV_TAG, "## h5app: " + h5app + " | isLocal: " + isLocal);
                        String urlStr;
                        if(isLocal) {
                            urlStr = h5app;
                        } else if(h5app.startsWith("http") || h5app.startsWith("https")) {
                            urlStr = h5app;
                        } else {
                            urlStr = String.format("https://xrelay.example/ultraApp/%1$s/", h5app);
                        }
                        Trace.d(WV_TAG, "## urlStr: " + urlStr);

                        // Load website
                        mAppUrl = urlStr;
                        // Setting mPageUrl before loadUrl lets isAppPage accept bridge calls made
                        // before onPageStarted fires for this load.
                        mPageUrl = urlStr;
                        webView.loadUrl(urlStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlert(R.string.err_processing_err2, true);
                }
            } else {
                showAlert(R.string.err_processing_err2, true);
            }
        }
    }

    /**
     * First login step. It reads the site row and gets the webauth reply, reusing webAuthValue if
     * an earlier run stored it, then hands the reply to LoginTask.
     */
    private class ObtainLoginSession extends AsyncTask<String, Void, String> {
        String TAG = ObtainLoginSession.class.getSimpleName();
        Site site;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Trace.d(TAG, "onCancelled: Obtain login...");
        }

        @Override
        protected String doInBackground(String... params) {
            Database db = Database.getDatabase(WebAppWebViewActivity.this);
            TableSite tableSite = db.openTableSite();
            site = tableSite.getSiteInformation(mSiteId);
            String webAuthValueS;
            // Read here on a pool thread; webAuthValue is written only in onPostExecute, on the UI
            // thread.
            if(webAuthValue == null) {
                String xServer = globalData.getxServer_URL();
                String id = site.getSerialNumber();
                String passcode = site.getPasscode();
                String lang = GlobalData.toLanguageTag(WebAppWebViewActivity.this);
                webAuthValueS = APIManager.post_relay(xServer, globalData.getAppVersionName(), id, passcode, lang);
            } else {
                webAuthValueS = webAuthValue.toString();
            }

            return webAuthValueS;
        }

        @Override
        protected void onPostExecute(String webAuthValueS) {
            super.onPostExecute(webAuthValueS);

            String error = APIManager.getError(webAuthValueS, getString(R.string.err_bad_response));
            if (error != null) {
                showAlertString(error, true);
            } else {
                try {
                    webAuthValue = new JSONObject(webAuthValueS);

                    mRelayServer = webAuthValue.optString("relay_server");
                    mWebKey = webAuthValue.optString("webkey");

                    Trace.d(TAG, "Relay server [" + mRelayServer + "]");
                    // Both relay_server and webkey must be present before the session login
                    // starts; if either is missing, the bad-response alert is shown.
                    if (TextUtils.isEmpty(mRelayServer) || TextUtils.isEmpty(mWebKey)) {
                        showAlert(R.string.err_bad_response, true);
                    } else {
                        new LoginTask(site, webAuthValueS).execute(); // Launch the overview screen
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Trace.d(TAG, "Error processing relay server response");
                    showAlert(R.string.err_processing_err2, true);
                }
            }
        }
    }

    /**
     * Refreshes the site's carrier token in the background and passes the new token to the page's
     * carrierToken. It then saves the access token, refresh token, user name and expiry to the
     * site row. The progress bar stays visible while the task runs.
     */
    private class RefreshCarrierTokenTask extends AsyncTask<Void, Integer, String> {
        private String TAG = RefreshCarrierTokenTask.class.getSimpleName();
        private long siteId;
        private Database db;
        private TableSite tableSite;
        private Site site;

        public RefreshCarrierTokenTask(long siteId) {
            this.siteId = siteId;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (null != mProgressBar && mProgressBar.getVisibility() == View.GONE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            db = Database.getDatabase(WebAppWebViewActivity.this);
            tableSite = db.openTableSite();
            site = tableSite.getSiteInformation(siteId);

            return F82TokenManager.getInstance().refreshCarrierToken(site);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (null != mProgressBar && mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
            }
            Trace.i(TAG, "refresh token response received");
            String defaultErrorMessage = getString(R.string.err_bad_response);
            String error = APIManager.getError(result, defaultErrorMessage);
            if (error == null) {
                try {
                    JSONObject res = new JSONObject(result);
                    String accessToken = res.optString("access_token");
                    String refreshToken = res.optString("refresh_token");
                    int expiresIn = res.optInt("expires_in");
                    String userName = res.optString("userName");

                    // Both tokens must be present; otherwise nothing is sent or saved and no alert
                    // is shown.
                    if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
                        ctsAccessToken = accessToken;
                        String ttype = getTokenType();
                        if (ttype.equalsIgnoreCase("cor5c7c")) {
                            webView.loadUrl("javascript:carrierToken('" + ctsAccessToken + "', '" + ttype + "', '" + userName + "')");
                        } else {
                            webView.loadUrl("javascript:carrierToken('" + ctsAccessToken + "', '" + ttype + "')");
                        }

                        // Save the token to database
                        if (null != tableSite && null != site) {
                            site.setCtsAccessToken(accessToken);
                            site.setCtsRefreshToken(refreshToken);
                            site.setCtsUserName(TextUtils.isEmpty(userName) ? "": userName);

                            Calendar expireTokenCal = Calendar.getInstance(Locale.getDefault());
                            // Expiry is now plus expires_in seconds, stored in epoch milliseconds:
                            // 3600 gives a time one hour ahead.
                            expireTokenCal.add(Calendar.MILLISECOND, expiresIn * 1000);
                            site.setCtsTokenExpiresIn(expireTokenCal.getTimeInMillis());
                            tableSite.update(site);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showAlertString(error, false);
            }
        }
    }

    /**
     * Fetches a one-time code from the camera proxy and starts the player with the RTSP URL plus
     * that code. SD or HD is chosen from the site's saved list of HD cameras.
     */
    private class RetrieveOtpTask extends AsyncTask<String, Void, String> {
        private final String TAG = RetrieveOtpTask.class.getSimpleName();
        private String otpUrl;
        private String MAC, vkey, cproxy, liveHighPath, liveMedPath, liveStreamUrlHD, liveStreamUrlSD,
                supportAudioOutput, camIndex, ckey;

        public RetrieveOtpTask(String MAC, String vkey, String cproxy, String liveHighPath, String liveMedPath,
                String supportAudioOutput, String camIndex, String ckey) {
            this.MAC = MAC;
            this.vkey = vkey;
            this.cproxy = cproxy;
            this.liveHighPath = liveHighPath;
            this.liveMedPath = liveMedPath;
            this.supportAudioOutput = supportAudioOutput;
            this.camIndex = camIndex;
            this.ckey = ckey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            liveStreamUrlSD = "rtsp://" + cproxy + ":" + RTSP_TOKEN_PORT + liveMedPath + "?otp=";
            liveStreamUrlHD = "rtsp://" + cproxy + ":" + RTSP_TOKEN_PORT + liveHighPath + "?otp=";
        }

        @Override
        protected String doInBackground(String... params) {
            otpUrl = params[0];
            return APIManager.get(null, otpUrl);
        }

        @Override
        protected void onPostExecute(String otp) {
            // A reply that looks like JSON is checked for an error first; any other non-empty text
            // is taken as the code itself.
            if (TextUtils.isEmpty(otp)) {
                showAlert(R.string.err_processing_err4, false);
            } else {
                if(!TextUtils.isEmpty(otp) && otp.trim().startsWith("{")) {
                    String defaultErrorMessage = getString(R.string.err_processing_err4);
                    String error = APIManager.getError(otp, defaultErrorMessage);
                    if(error != null) {
                        showAlertString(error, false);
                        return;
                    }
                }

                // Two-way audio socket URL. It is kept only when the camera reports audio output
                // as "1" or "true"; otherwise the player receives null.
                String twaURL = String.format("wss://%1$s/cproxy/1.0/twa?MAC=%2$s&webkey=%3$s&id=%4$s&lang=%5$s",
                                cproxy, MAC, vkey, serialNumber, globalData.getLanguageTag());

                boolean supportAudioOut = false;
                if(!TextUtils.isEmpty(supportAudioOutput) && (supportAudioOutput.trim().equalsIgnoreCase("1")
                        || supportAudioOutput.trim().equalsIgnoreCase("true"))) {
                    supportAudioOut = true;
                }
    
                if(!supportAudioOut) {
                    twaURL = null;
                }

                // Sets mLiveStreaming and starts the player while holding the WebView monitor that
                // shouldOverrideUrlLoading also takes.
                synchronized (webView) {
                    Database db = Database.getDatabase(WebAppWebViewActivity.this);
                    TableSite tableSite = db.openTableSite();
                    String macsFromDB  = tableSite.getHdCameraMacs(mSiteId);
                    Trace.d(TAG, ">>macsFromDB:" + macsFromDB);
                    boolean needHD = false;
                    if(!TextUtils.isEmpty(macsFromDB)) {
                        // HD is chosen when the saved list contains the MAC followed by a pipe:
                        // list "A|B|" with MAC "B" selects HD.
                        needHD = macsFromDB.contains(MAC + "|");
                    }
                    Trace.d(TAG, ">>shouldStreamInHD: " + needHD);

                    JSONObject twaBundleJson = null;
                    JSONObject sdHdBundle = null;
                    mLiveStreaming = true;
                    Trace.d(TAG, ">>>supportAudioOut: " + supportAudioOut + " | twaURL: " + twaURL);
                    try {
                        twaBundleJson = new JSONObject();
                        twaBundleJson.put("twa_url", twaURL);
                        twaBundleJson.put("support_audio_output", supportAudioOut);
                        
                        sdHdBundle = new JSONObject();
                        sdHdBundle.put("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH_SD", liveStreamUrlSD);
                        sdHdBundle.put("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH_HD", liveStreamUrlHD);
                        
                        sdHdBundle.put("com.melvodex.ultrasyncplus.RETRIEVE_OTP_URL", otpUrl);
                        sdHdBundle.put("com.melvodex.ultrasyncplus.CAMERA_MAC", MAC);
                        sdHdBundle.put("com.melvodex.ultrasyncplus.CPROXY", cproxy);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(WebAppWebViewActivity.this, VLCMediaPlayerActivity.class);
                    Bundle b = new Bundle();
                    b.putLong("id", mSiteId);
                    // The player gets the chosen URL with the code appended, plus a JSON bundle
                    // with both SD and HD bases, the OTP URL, the MAC and the proxy.
                    b.putString("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH", needHD ? (liveStreamUrlHD + otp) : (liveStreamUrlSD + otp));
                    b.putString("com.melvodex.ultrasyncplus.TWA_BUNDLE", twaBundleJson != null ? twaBundleJson.toString() : null);
                    b.putString("com.melvodex.ultrasyncplus.SD_HD_BUNDLE", sdHdBundle != null ? sdHdBundle.toString() : null);
                    // The camera index becomes 1-based: "0" gives 1, and an empty or non-digit
                    // value gives 0.
                    b.putInt("com.melvodex.ultrasyncplus.CAMERA_INDEX", (!TextUtils.isEmpty(camIndex) && TextUtils.isDigitsOnly(camIndex)) ? (Integer.parseInt(camIndex) + 1) : 0);
                    b.putString("com.melvodex.ultrasyncplus.CONFIG_KEY", ckey);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            }
        }
    }
    
    /**
     * Encrypts the user's details with a new AES key and IV and uploads the ciphertext for this
     * site and user. It then shares, by email or SMS, a deep link carrying the encrypted serial
     * number, the key, the IV and the encrypted credential URL. A busy dialog covers the whole
     * run.
     */
    private class CacheUserCredentialsTask extends AsyncTask<Void, Void, String> {
        private String userDetails;
        private byte[] commonIV;
        private String base64Key;
        private String userDetIvB64;
        private SecretKey secretKey;
        private AESCipher aesCipher = AESCipher.getInstance();

        public CacheUserCredentialsTask(String userDetails) {
            this.userDetails = userDetails;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.getInstance().displayBusyDialog(mActivity);
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            try {
                String userID = APIManager.getValue(userDetails, "UserID");
                long mUserID = 0;
                
                // UserID is cut to its last three digits, so "12345" gives 345; a missing or
                // non-numeric ID sends 0.
                if (!TextUtils.isEmpty(userID) && TextUtils.isDigitsOnly(userID)) {
                    mUserID = Long.parseLong(userID) % 1000;
                }
                
                // Key and IV are created per task and kept in fields so that onPostExecute can
                // encrypt the serial number and URL with them.
                secretKey = aesCipher.generateKey();
                commonIV = aesCipher.generateIv();
                base64Key = aesCipher.encodeToBase64String(secretKey.getEncoded());

                CipherTextIv userDetCipher = aesCipher.encryptString(commonIV, userDetails, secretKey);
                String userDetCipherTextB64 = userDetCipher.getBase64CipherText();
                userDetIvB64 = userDetCipher.getBase64IV();
                Trace.d(LFCY_TAG, "<>userDetailsCipher text: " + userDetCipherTextB64);
                Trace.d(LFCY_TAG, "<>userDetailsCipher IV: " + userDetIvB64);
                response = APIManager.cacheUserCredentials(mSiteId, mUserID, userDetCipherTextB64);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Utility.getInstance().dismissBusyDialog();

            // An error in the upload reply is shown without closing the activity; otherwise the
            // share text is built.
            String error = APIManager.getError(response, getString(R.string.error_cache_cred));
            if (error != null) {
                showAlertString(error, false);
            } else {
                try {
                    String serialNo = APIManager.getValue(userDetails, "SerialNumber");
                    CipherTextIv serialNoCipher = aesCipher.encryptString(commonIV, serialNo, secretKey);
                    String snoCipherTextB64 = serialNoCipher.getBase64CipherText();
                    String snoIvB64 = serialNoCipher.getBase64IV();

                    Trace.d(LFCY_TAG, "<>snoCipherText: " + snoCipherTextB64);
                    Trace.d(LFCY_TAG, "<>snoIvB64: " + snoIvB64);

                    String credUrl = APIManager.getValue(response, "url");
                    CipherTextIv credUrlCipher = aesCipher.encryptString(commonIV, credUrl, secretKey);
                    String credUrlCipherTextB64 = credUrlCipher.getBase64CipherText();
                    String credUrlIvB64 = credUrlCipher.getBase64IV();

                    Trace.d(LFCY_TAG, "<>credUrlCipherTextB64: " + credUrlCipherTextB64);
                    Trace.d(LFCY_TAG, "<>credUrlIvB64: " + credUrlIvB64);

                    // Base64 padding and line breaks are removed so each value fits in a query
                    // parameter; appendQueryParameter encodes whatever remains.
                    String deepLinkUrl = Uri.parse(GlobalData.DEEP_LINK_URL).buildUpon()
                            .appendQueryParameter("s", snoCipherTextB64.replace("=", "").replace("\n", ""))
                            .appendQueryParameter("k", base64Key.replace("=", "").replace("\n", ""))
                            .appendQueryParameter("i", userDetIvB64.replace("=", "").replace("\n", ""))
                            .appendQueryParameter("u", credUrlCipherTextB64.replace("=", "").replace("\n", ""))
                            .build().toString();
                    Trace.d(LFCY_TAG, "<>deepLinkUrl built");

                    // The share strings use %@ placeholders, swapped for %1$s so String.format can
                    // fill in the app name, two store links and the deep link.
                    String textToShare = String.format(getString(R.string.email_sms_content1).replace("%@", "%1$s"),
                            getString(R.string.app_name)) + String.format(getString(R.string.email_sms_content2).replace("%@", "%1$s"),
                            GlobalData.APP_STORE_LINK) + String.format(getString(R.string.email_sms_content3).replace("%@", "%1$s"),
                            GlobalData.PLAY_STORE_LINK) + String.format(getString(R.string.email_sms_content4).replace("%@", "%1$s"),
                            deepLinkUrl);

                    Trace.d(LFCY_TAG, "<>textToShare built");
                    shareViaEmailSms(siteName, textToShare);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void shareViaEmailSms(String subject, String text) {
            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("text/plain");
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            mailIntent.putExtra(Intent.EXTRA_TEXT, text);

            // resolveActivity checks that some app can handle ACTION_SEND; if none can, the text
            // is only logged.
            if (mailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mailIntent);
            } else {
                Trace.d(LFCY_TAG, "<>Unable to share user details via email, configure email clients in the device...");
            }
        }
    }
}
