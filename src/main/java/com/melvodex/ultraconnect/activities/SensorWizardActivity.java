package com.melvodex.ultraconnect.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.melvodex.ultraconnect.asynctasks.LearnSensorTask;
import com.melvodex.ultraconnect.customviews.VideoEnabledWebChromeClient;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.listeners.LearnSensorListener;
import com.melvodex.ultraconnect.models.SensorData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.AnimationUtils;
import com.melvodex.ultraconnect.utils.SensorUtils;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class SensorWizardActivity extends BaseActivity implements LearnSensorListener {
    private String TAG = SensorWizardActivity.class.getSimpleName();
    private GlobalData globalData = GlobalData.getGlobalData();
    /**
     * Same object as this; lambdas and inner classes use it as the Context and as the target for
     * reflective calls.
     */
    private SensorWizardActivity mActivity;
    private ImageView mMenuBack;
    private ImageView mMenuClose;
    private WebView mWebView;
    /**
     * Asset base URL; urlByAppendingPathComponent appends a page name and the query string to it.
     */
    private String wizardHtmlFilesPath = "file:///android_asset/wizards/";
    private WebAppInterface webAppInterface;
    private Database db;
    private Site mSite;
    private TableSite tableSite;
    /**
     * Each task is kept so that a second start is refused while one is RUNNING, and so
     * stopAllBgTasks can cancel it.
     */
    private LearnSensorTask learnSensorTask;
    private GetSensorDetailsTask getSensorDetailsTask;
    private SaveSensorDetailsTask saveSensorDetailsTask;
    private EditSensorNameTask editSensorNameTask;
    private DefineZoneTask defineZoneTask;

    /**
     * Overwritten in onCreate from the intent action before the first load.
     */
    private String firstPage = "sw_first.html";
    /**
     * Set only by loadpage, not by the initial load in onCreate, so it stays null until the first
     * loadpage call; albg_learnSensor checks it.
     */
    private String pageName;
    private String action;
    /**
     * Filled from the "id" extra; if the extra is absent the field keeps its default of 0.
     */
    private long mSiteId;
    /**
     * Filled from the "SlotNumber" extra (default 0); it is stamped on the sensor as its number
     * and used in the default sensor name.
     */
    private int slotNumber;
    /**
     * Page name taken from the current page's navback attribute. The value "sensor_list" makes the
     * back button cancel the wizard instead of loading a page.
     */
    private String navBackPage;
    /**
     * Zone option of the last sensor shown by displaySensorDetails; changeSensorSettings restores
     * it when the page selects "default".
     */
    private int defaultZoneOpt;
    /**
     * Sensor being built or edited. Replaced by selectedSensorDefaults, detectedSensorDefaults,
     * learnSensorSuccess and GetSensorDetailsTask, and read by the learn, save and settings steps.
     */
    private SensorData sensorData;
    /**
     * Serial from the "ser" key of a mismatched sensor's JSON; detectedSensorDefaults copies it
     * onto the rebuilt SensorData.
     */
    private String serialId;

    /**
     * Reads the intent action and extras, wires the two toolbar buttons, configures the WebView
     * and loads the first page. The early return for an invalid site happens before any view is
     * bound, so the layout shows with no page loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_wizard);
        // Get reference to current activity
        this.mActivity = this;
        // Hide action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Get database object
        this.db = Database.getDatabase(mActivity);
        // Get reference to table site
        this.tableSite = db.openTableSite();

        // A missing intent or action falls back to "100". Only "101" (compared ignoring case)
        // changes the start page, to sw_details.html.
        this.action = getIntent() != null ? getIntent().getAction() : "100";
        if (this.action == null) {
            this.action = "100";
        }
        Trace.d(this.TAG, ">>wizard action: " + this.action);

        if (this.action.equalsIgnoreCase("101")) {
            this.firstPage = "sw_details.html";
        } else {
            this.firstPage = "sw_first.html";
        }

        // Get extras bundle
        Bundle bundle = getIntent().getExtras();
        // Without extras, mSite stays null and mSiteId keeps its default value.
        if (bundle != null) {
            if (bundle.containsKey("id")) {
                this.mSiteId = bundle.getLong("id", -1);
            }
            if (bundle.containsKey("SlotNumber")) {
                this.slotNumber = bundle.getInt("SlotNumber", 0);
                Trace.d(this.TAG, ">>slot number: " + this.slotNumber);
            }

            // getLong returns -1 when "id" holds -1 or a non-long value.
            if (this.mSiteId == -1) {
                Trace.e(this.TAG, ">>The site is invalid");
                return;
            }
            // Load site information
            this.mSite = this.tableSite.getSiteInformation(this.mSiteId);
        }

        this.mMenuBack = findViewById(R.id.menu_back);
        this.mMenuClose = findViewById(R.id.menu_close);
        this.mWebView = findViewById(R.id.webView);

        // The back button does nothing when navBackPage is empty, and it is hidden in that case.
        // Otherwise it either cancels the wizard or reloads the named page with "false" as the
        // last parameter, which gives a reverse animation.
        this.mMenuBack.setOnClickListener(v -> {
            Trace.d(TAG, ">>mMenuBack # navBackPage: " + SensorWizardActivity.this.navBackPage);
            if (!TextUtils.isEmpty(SensorWizardActivity.this.navBackPage)) {
                if (SensorWizardActivity.this.navBackPage.equalsIgnoreCase("sensor_list")) {
                    resultCancelled();
                } else {
                    ArrayList<String> params = new ArrayList<>();
                    params.add(SensorWizardActivity.this.navBackPage);
                    params.add("false");

                    loadpage(params);
                }
            }
        });

        this.mMenuClose.setOnClickListener(v -> resultCancelled());

        this.setupWebView();
        // Stays hidden until a page reports a navback attribute through cacheNavBackPageName.
        this.mMenuBack.setVisibility(View.INVISIBLE);

        // The first page is loaded directly rather than through loadpage, so pageName is not set
        // for it.
        this.mWebView.loadUrl(this.urlByAppendingPathComponent(this.firstPage));
        // Animate
        AnimationUtils.animateForward(this.mActivity, mWebView);
    }

    private void resultCancelled() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void resultOK() {
        // Send Result code
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private String urlByAppendingPathComponent(String pageName) {
        String url = wizardHtmlFilesPath + pageName;
        String paramsAppend = "?lang=";
        String language = GlobalData.toLanguageTag(mActivity);
        paramsAppend += language;
        paramsAppend += "&";
        paramsAppend += "device=";
        paramsAppend += "android";

        url += paramsAppend;

        return url;
    }

    /**
     * Empty override of the BaseActivity hook; this screen applies no brand changes.
     */
    @Override
    protected void applyRedcareBrandChanges() {

    }
    public void backPressed(ArrayList<String> params) {
        Trace.d(this.TAG, ">>backPressed # param: " + params);

        this.mActivity.runOnUiThread(this::onBackPressed);
    }

    public void loadpage(ArrayList<String> params) {
        Trace.d(this.TAG, ">>loadpage # param:" + params);

        this.mActivity.runOnUiThread(() -> {
            boolean isForwardAnim = true;
            // A null or empty list loads nothing and leaves pageName unchanged.
            if (params == null) {
                return;
            }
            if (params.size() < 1) {
                return;
            }
            if (params.size() >= 2) {
                if (!TextUtils.isEmpty(params.get(params.size() - 1))) {
                    isForwardAnim = Boolean.parseBoolean(params.get(params.size() - 1));
                    Trace.d(this.TAG, ">>loadpage - forward: " + isForwardAnim);
                }
            }
            // Recorded so albg_learnSensor can check which page is showing.
            this.pageName = params.get(0);
            // Load page url
            String url = this.urlByAppendingPathComponent(this.pageName);
            Trace.d(this.TAG, ">>loadpage # loadUrl: " + url);

            this.mWebView.loadUrl(url);
            if (isForwardAnim) {
                // Animate
                AnimationUtils.animateForward(this.mActivity, mWebView);
            } else {
                // Animate
                AnimationUtils.animateReverse(this.mActivity, mWebView);
            }
        });
    }

    /**
     * Configures the WebView and registers the JS bridge. This runs before the first loadUrl in
     * onCreate, so the scripts injected in onPageFinished can already reach window.ANDROID.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // true also deletes the disk cache, so assets are read fresh for this wizard.
        mWebView.clearCache(true);
        // Enable JS
        webSettings.setJavaScriptEnabled(true);
        // To enable storage API like LocalStorage which needs DOM Storage API
        // This property should be set true to use Web Storage.
        webSettings.setDomStorageEnabled(true);
        // Enable file access from file urls
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        // Perform filtering and post-layout steps to adjust content
        // for WebViews (the display density and screen size).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        // Enable hardware layer type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layer on KitKat and newer, software layer on older releases.
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // WebView settings for embedded HTML
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Grant permissions for content
        webSettings.setAllowContentAccess(true);

        this.webAppInterface = new WebAppInterface(this);
        // The name "ANDROID" must match the window.ANDROID object used by the scripts in
        // onPageFinished.
        mWebView.addJavascriptInterface(this.webAppInterface, "ANDROID");
        mWebView.setVisibility(View.VISIBLE);

        // Both shouldOverrideUrlLoading overloads funnel into the same private loadUrl helper, so
        // old and new API levels route URLs identically.
        mWebView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Trace.e(TAG, ">>shouldOverrideUrlLoading[LOLLIPOP] # URL: " + request.getUrl().toString());
                return loadUrl(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Trace.e(TAG, ">>shouldOverrideUrlLoading # URL: " + url);
                return loadUrl(view, url);
            }

            // Returning false lets the WebView load the URL itself; returning true means the app
            // consumed it. Any URL starting with "http" or "file" passes straight through.
            private boolean loadUrl(WebView view, String url) {
                // For http and file scheme let's return false by default so Webview can render the url
                if (url.startsWith("http") || url.startsWith("file")) {
                    Trace.d(TAG, ">>found 'http' or 'file' scheme, returning...");
                    return false;
                }

                if (url.startsWith("native")) {
                    // Skip the "native://" prefix
                    String nextMethodAndPageName = url.substring(9);
                    Trace.d(TAG, ">>nextMethodAndPageName: " + nextMethodAndPageName);
                    String[] split = nextMethodAndPageName.split("/");
                    if (split.length <= 0) {
                        return false;
                    } else {
                        Trace.d(TAG, ">>method to call: " + split[0]);
                        try {
                            // getMethod finds only public methods, inherited ones included, with
                            // exactly one ArrayList parameter. An unknown name throws, the
                            // exception is printed, and the URL still counts as handled.
                            Method method = SensorWizardActivity.class.getMethod(split[0].trim(), ArrayList.class);
                            ArrayList<String> params = new ArrayList<>();
                            if (split.length > 1) {
                                Trace.d(TAG, ">>method to call: pageName: " + split[1]);
                                for (int i = 1; i < split.length; i++) {
                                    params.add(split[i].trim());
                                }
                            }
                            // By default load next page with forward animation
                            params.add("true");
                            method.invoke(mActivity, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                } else if (url.equalsIgnoreCase("action://show_pass")
                        || url.equalsIgnoreCase("action://hide_pass")) {
                    view.loadUrl("javascript:show_pass()");
                    return true;
                }

                // Any other scheme is left for the WebView to load.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Trace.i(TAG, ">>onPageStarted # URL: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Trace.i(TAG, ">>onPageFinished # URL: " + url);
                // After every page load, the body's navback attribute is passed to
                // cacheNavBackPageName. If a page has no such attribute, nothing is called, and
                // navBackPage and the back button keep the previous page's state.
                mWebView.loadUrl("javascript:( function () { var bodyTag = document.getElementsByTagName('body');" +
                        "if(bodyTag && bodyTag[0] && bodyTag[0].hasAttribute('navback')){" +
                        "var navback = document.getElementsByTagName('body')[0].getAttribute('navback');" +
                        "window.ANDROID.cacheNavBackPageName(navback); " +
                        "}" +
                        " } ) ()");
                // The afterload attribute names an activity method that executeAfterLoadTask
                // invokes by reflection with a null list.
                mWebView.loadUrl("javascript:( function () { var bodyTag = document.getElementsByTagName('body');" +
                        "if(bodyTag && bodyTag[0] && bodyTag[0].hasAttribute('afterload')){" +
                        "var afterload = document.getElementsByTagName('body')[0].getAttribute('afterload');" +
                        "window.ANDROID.executeAfterLoadTask(afterload); " +
                        "}" +
                        " } ) ()");
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Trace.e(TAG, ">>onReceivedError # Error: " + description);
            }

            // The newer overload unpacks its objects into the older signature so both API levels
            // share one logging path.
            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Default handling cancels loads with certificate errors
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Logs whether the renderer crashed, then returns the default result.
                Trace.e(TAG, ">>onRenderProcessGone: " + detail.didCrash());
                return super.onRenderProcessGone(view, detail);
            }
        });
        mWebView.setWebChromeClient(new VideoEnabledWebChromeClient(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of page content follows the GlobalData flag.
            WebView.setWebContentsDebuggingEnabled(this.globalData.isWebviewInspect());
        }
    }

    /**
     * Cancels only a RUNNING task; PENDING or FINISHED tasks are left alone. cancel(true) may
     * interrupt the worker thread, and a cancelled AsyncTask gets onCancelled instead of
     * onPostExecute.
     */
    private void cancelBGTask(AsyncTask task) {
        if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Trace.d(TAG, ">>Trying to stop background task: " + task);
            task.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        Trace.d(TAG, ">>onDestroy()...");
        // Stop all background tasks
        stopAllBgTasks(null);
        super.onDestroy();
    }

    /**
     * Sets RESULT_CANCELED before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        resultCancelled();
        super.onBackPressed();
    }

    // Follows JS contract
    public void selectedSensorDefaults(ArrayList<String> jsonParams) {
        Trace.d(TAG, ">>sensorDefaults # param: " + jsonParams);

        if (jsonParams != null && jsonParams.size() > 1) {
            SensorUtils sensorUtil = SensorUtils.getInstance();
            this.sensorData = sensorUtil.parseSensorDefaults(jsonParams.get(0));
            if (this.sensorData != null) {
                // The slot from the intent becomes the sensor's number.
                this.sensorData.setNum(this.slotNumber);
                ArrayList<String> params = new ArrayList<>();
                params.add(jsonParams.get(1));
                params.add("true");

                loadpage(params);
            }
        }
    }

    /**
     * Placeholder step: shows a fixed long toast and ignores params.
     */
    public void workInProgress(ArrayList<String> params) {
        Trace.d(TAG, ">>workInProgress # param: " + params);

        Toast.makeText(mActivity, "Yet to define defaults[sensor type, sensor option] for this sensor type...", Toast.LENGTH_LONG).show();
    }

    //////////////////////// Background Tasks /////////////////////////
    public void stopAllBgTasks(ArrayList<String> params) {
        Trace.e(TAG, ">>trying to stop all background tasks # param: " + params);
        // Stop background tasks if any
        try {
            cancelBGTask(this.learnSensorTask);
            cancelBGTask(this.getSensorDetailsTask);
            cancelBGTask(this.saveSensorDetailsTask);
            cancelBGTask(this.editSensorNameTask);
            cancelBGTask(this.defineZoneTask);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Placeholder step: shows a fixed long toast and ignores params.
     */
    public void albg_loadAdvancedSettings(ArrayList<String> params) {
        Trace.d(TAG, ">>albg_loadAdvancedSettings # param: " + params);

        Toast.makeText(mActivity, "Yet to define more settings to update for given sensor...", Toast.LENGTH_LONG).show();
    }

    //////////////////////// Learning Sensor /////////////////////////
    public void albg_learnSensor(ArrayList<String> params) {
        Trace.d(TAG, ">>albg_learnSensor # param: " + params + " || pageName: " + this.pageName);

        // If required page is loaded then only proceed for learning of the sensor
        if (!TextUtils.isEmpty(this.pageName)) {
            if (this.pageName.contains("sw_search")
                    || this.pageName.contains("sw_help")) {
                // Only one learn task may run at a time; repeated triggers are ignored.
                if (this.learnSensorTask != null && this.learnSensorTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    Trace.d(TAG, ">>learn sensor already in-progress...");
                    return;
                }

                // Default name is the txt_sensor string, a space, then the slot number; slot 5
                // gives "<txt_sensor> 5".
                this.sensorData.setName(String.format("%1$s %2$s", getString(R.string.txt_sensor), this.slotNumber));

                // The task reports back through the LearnSensorListener callbacks implemented
                // below: success, API failure, timeout or type mismatch.
                this.learnSensorTask = new LearnSensorTask(this, this.mSiteId, this.sensorData);
                this.learnSensorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // On any other page, a learn task that is still running is cancelled.
                Trace.e(TAG, ">>Skip learning as its not intended in this page...");
                this.cancelBGTask(this.learnSensorTask);
            }
        }
    }

    @Override
    public void learnSensorApiFailed(String errorMsg) {
        Trace.e(TAG, ">>learn sensor start - error: " + errorMsg);

        learningFailed(errorMsg);
    }

    /**
     * Retry calls albg_learnSensor(null), which starts again only if a search or help page is
     * still recorded. Cancel returns to sw_first.html with a reverse animation. An empty message
     * falls back to learn_sensor_failed.
     */
    private void learningFailed(String msg) {
        Utility.getInstance().showAlert(mActivity,
                getString(R.string.app_name),
                TextUtils.isEmpty(msg) ? getString(R.string.learn_sensor_failed) : msg,
                getString(R.string.msg_try_again),
                (dialog, which) -> SensorWizardActivity.this.albg_learnSensor(null),
                getString(R.string.cancel_learning),
                (dialog, which) -> {
                    ArrayList<String> params = new ArrayList<>();
                    params.add("sw_first.html");
                    params.add("false");
                    loadpage(params);
                });
    }

    @Override
    public void sensorTypeMismatched(String sensorJson) {
        Utility.getInstance().showAlert(mActivity,
                getString(R.string.app_name),
                getString(R.string.sensor_type_mismatch),
                getString(R.string.str_continue),
                (dialog, which) -> SensorWizardActivity.this.configureMismatchSensor(sensorJson),
                getString(R.string.cancel_learning),
                (dialog, which) -> {
                    ArrayList<String> params = new ArrayList<>();
                    params.add("sw_first.html");
                    params.add("false");
                    SensorWizardActivity.this.loadpage(params);
                },
                getString(R.string.btn_trigger_sensor),
                (dialog, which) -> SensorWizardActivity.this.albg_learnSensor(null));
    }

    /**
     * Reads the serial ("ser", or "" if missing) and the type ("dev", or -1 if missing) from the
     * reported JSON and passes the type to the page's getSensorDefaults function. Malformed JSON
     * is printed and ignored, and serialId keeps its earlier value.
     */
    private void configureMismatchSensor(String sensorJson) {
        try {
            if (!TextUtils.isEmpty(sensorJson)) {
                JSONObject sensorObj = new JSONObject(sensorJson);
                this.serialId = sensorObj.has("ser") ? sensorObj.optString("ser") : "";
                int sensorType = sensorObj.has("dev") ? sensorObj.optInt("dev") : -1;

                // Posted because WebView calls must be made on the main thread.
                mActivity.runOnUiThread(() -> mWebView.loadUrl("javascript:getSensorDefaults(" + sensorType + ");"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Follows JS contract
    public void detectedSensorDefaults(ArrayList<String> jsonParams) {
        Trace.d(TAG, ">>detectedSensorDefaults - param: " + jsonParams);

        if (jsonParams != null && jsonParams.size() > 1) {
            SensorUtils sensorUtil = SensorUtils.getInstance();
            SensorData sensorData = sensorUtil.parseSensorDefaults(jsonParams.get(0));
            if (sensorData != null) {
                this.sensorData = sensorData;
                this.sensorData.setNum(this.slotNumber);
                this.sensorData.setName(String.format("%1$s %2$s", getString(R.string.txt_sensor), this.slotNumber));
                this.sensorData.setSerial(this.serialId);

                // Call Define Zone API here
                if (this.defineZoneTask != null && this.defineZoneTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    Trace.d(TAG, ">>define zone task still running...");
                    return;
                }

                this.defineZoneTask = new DefineZoneTask(this.sensorData);
                this.defineZoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // A parse failure goes to the same retry/cancel dialog as a failed learn.
                learningFailed(getString(R.string.learn_sensor_failed));
            }
        }
    }

    /**
     * Same retry/cancel dialog as learningFailed, with learn_sensor_timeout as the fallback text.
     */
    @Override
    public void learnSensorTimeout(String errorMsg) {

        Utility.getInstance().showAlert(mActivity,
                getString(R.string.app_name),
                TextUtils.isEmpty(errorMsg) ? getString(R.string.learn_sensor_timeout) : errorMsg,
                getString(R.string.msg_try_again),
                (dialog, which) -> {
                    SensorWizardActivity.this.albg_learnSensor(null);
                },
                getString(R.string.cancel_learning),
                (dialog, which) -> {
                    ArrayList<String> params = new ArrayList<>();
                    params.add("sw_first.html");
                    params.add("false");
                    SensorWizardActivity.this.loadpage(params);
                });
    }

    //////////////////////// Learned Sensor Details /////////////////////////
    @Override
    public void learnSensorSuccess(SensorData sensorInfo) {
        // Save as local variable
        this.sensorData = sensorInfo;

        ArrayList<String> params = new ArrayList<>();
        params.add("sw_enrolled.html");
        params.add("true");
        this.loadpage(params);
    }

    /**
     * Reuses the sensor already held, for example after learning; otherwise it fetches the sensor
     * in slotNumber from the site. params is ignored.
     */
    public void albg_getSensorDetails(ArrayList<String> params) {
        Trace.d(TAG, ">>albg_getSensorDetails - param: " + params);

        if (this.sensorData == null) {
            if (this.getSensorDetailsTask != null && this.getSensorDetailsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                Trace.d(TAG, ">>get sensor task still running...");
                return;
            }

            this.getSensorDetailsTask = new GetSensorDetailsTask(this.slotNumber);
            this.getSensorDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Posted because this may be reached from executeAfterLoadTask, which runs on the
            // JavaScript bridge thread rather than the main thread.
            mActivity.runOnUiThread(() -> SensorWizardActivity.this.displaySensorDetails(SensorWizardActivity.this.sensorData));
        }
    }

    /**
     * Records the sensor's zone option as the default for changeSensorSettings, then calls the
     * page's displaySensorDetails. JSONObject.quote escapes quotes and backslashes, so a name such
     * as He said "hi" becomes "He said \"hi\"" inside the call. A null sensor shows nothing.
     */
    private void displaySensorDetails(SensorData sensorInfo) {
        if (sensorInfo != null) {
            this.defaultZoneOpt = sensorInfo.getOpt();

            // Name and serial are passed as quoted JS strings. Type, option, group and tamper are
            // inserted as bare numbers.
            this.mWebView.loadUrl("javascript:displaySensorDetails("
                    + JSONObject.quote(sensorInfo.getName()) + ", "
                    + sensorInfo.getType() + ", "
                    + sensorInfo.getOpt() + ", "
                    + sensorInfo.getAgrp() + ", "
                    + JSONObject.quote(sensorInfo.getSerial()) + ", "
                    + sensorInfo.getTamper()
                    + ");");
        }
    }

    /**
     * Expects [kind, key, value], and only the first three entries are read, so the "true" added
     * by dispatch does no harm. ["bool","tamper","true"] sets tamper to 1, and any other value
     * sets 0. ["zoneoption", x, "default"] restores defaultZoneOpt and tells the page.
     * ["zoneoption", x, "7"] sets option 7, and non-digit values are ignored. sensorData must
     * already be set.
     */
    public void changeSensorSettings(ArrayList<String> paramsFromJS) {
        Trace.d(TAG, ">>changeSensorSettings # param: " + paramsFromJS);

        if (this.webAppInterface != null) {
            this.webAppInterface.updateParams(paramsFromJS);
        }
        this.mActivity.runOnUiThread(() -> {
            if (paramsFromJS != null && paramsFromJS.size() > 2) {
                if (paramsFromJS.get(0).equalsIgnoreCase("bool")) {
                    if (paramsFromJS.get(1).equalsIgnoreCase("tamper")) {
                        SensorWizardActivity.this.sensorData.setTamper(paramsFromJS.get(2).equalsIgnoreCase("true") ?
                                1 : 0);
                    }
                } else if (paramsFromJS.get(0).equalsIgnoreCase("zoneoption")) {
                    if (paramsFromJS.get(2).equalsIgnoreCase("default")) {
                        SensorWizardActivity.this.sensorData.setOpt(this.defaultZoneOpt);
                        mWebView.loadUrl("javascript:setDefaultZoneOpt(" + this.defaultZoneOpt + ");");
                    } else {
                        if (TextUtils.isDigitsOnly(paramsFromJS.get(2))) {
                            SensorWizardActivity.this.sensorData.setOpt(Integer.parseInt(paramsFromJS.get(2)));
                        }
                    }
                }
            }

        });
    }

    /**
     * Does nothing without a current sensor, and does not start a second save while one is
     * running.
     */
    public void albg_saveSensorDetails(ArrayList<String> params) {
        Trace.d(TAG, ">>albg_saveSensorDetails - param: " + params);

        if (this.sensorData != null) {
            if (this.saveSensorDetailsTask != null && this.saveSensorDetailsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                Trace.d(TAG, ">>saving sensor task still running...");
                return;
            }

            this.saveSensorDetailsTask = new SaveSensorDetailsTask(this.sensorData);
            this.saveSensorDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The final page's completion step: finishes with RESULT_OK, and params is ignored.
     */
    public void doneSensorUpdate(ArrayList<String> params) {
        Trace.d(TAG, ">>doneSensorUpdate - param: " + params);

        resultOK();
    }

    /**
     * Sets the value attribute of the page's sw_name element, if present, to the default name
     * ("<txt_sensor> <slot>"). Posted to the main thread because WebView calls must be made there.
     */
    public void prefillSensor(ArrayList<String> params) {
        Trace.d(TAG, ">>prefillSensor - param: " + params);

        mActivity.runOnUiThread(() -> mWebView.loadUrl("javascript:( function () { var swName = document.getElementById('sw_name');" +
                "if(swName) {" +
                String.format("swName.setAttribute('value', '%1$s');",
                        String.format("%1$s %2$s", getString(R.string.txt_sensor), SensorWizardActivity.this.slotNumber)) +
                "} }) ()"));
    }

    /**
     * params[0] is the new name. The rename is sent by slot number, does not touch sensorData, and
     * finishes the wizard with RESULT_OK on success.
     */
    public void doneRename(ArrayList<String> params) {
        Trace.d(TAG, ">>doneRename # param: " + params);

        if (params != null && params.size() > 0) {
            String sensorName = params.get(0);

            if (this.editSensorNameTask != null && this.editSensorNameTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                Trace.d(TAG, ">>edit sensor name task still running...");
                return;
            }

            this.editSensorNameTask = new EditSensorNameTask(this.slotNumber, sensorName);
            this.editSensorNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /////////////////////// Background Task related to sensor learn & onwards ////////////////////////
    /**
     * Asynctask to edit sensor name
     */
    private class EditSensorNameTask extends AsyncTask<Void, Void, String> {
        /**
         * Slot and name are captured when the task is built and sent unchanged to
         * APIManager.editSensorName.
         */
        private int slotNumber;
        private String sensorName;

        public EditSensorNameTask(int slotNumber, String sensorName) {
            this.slotNumber = slotNumber;
            this.sensorName = sensorName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The busy dialog is dismissed in onPostExecute, whatever the outcome.
            Utility.getInstance().displayBusyDialog(mActivity);
        }

        @Override
        protected String doInBackground(Void... params) {
            return APIManager.editSensorName(SensorWizardActivity.this.mSiteId, this.slotNumber, this.sensorName);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utility.getInstance().dismissBusyDialog();

            // Success requires a non-empty result and an empty message from APIManager.getError.
            // On failure the error alert is shown and the wizard stays open.
            String errorMsg = APIManager.getError(result, SensorWizardActivity.this.getString(R.string.err_bad_response));
            if (TextUtils.isEmpty(result) || !TextUtils.isEmpty(errorMsg)) {
                Trace.e(TAG, ">>edit sensor name - error: " + errorMsg);
                Utility.getInstance().showAlert(mActivity, errorMsg, false);
                return;
            }

            SensorWizardActivity.this.resultOK();
        }
    }

    /**
     * AsyncTask to save sensor details
     */
    private class SaveSensorDetailsTask extends AsyncTask<Void, Void, String> {
        /**
         * Saves the given sensor through APIManager.updateSensorDetails; unlike the other tasks,
         * it shows no busy dialog.
         */
        private SensorData sensor;

        public SaveSensorDetailsTask(SensorData data) {
            this.sensor = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return APIManager.updateSensorDetails(SensorWizardActivity.this.mSiteId, this.sensor);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Uses the same success test as EditSensorNameTask; an error shows an alert and keeps
            // the current page.
            String errorMsg = APIManager.getError(result, getString(R.string.err_bad_response));
            if (TextUtils.isEmpty(result) || !TextUtils.isEmpty(errorMsg)) {
                Trace.e(TAG, ">>save sensor details - error: " + errorMsg);
                Utility.getInstance().showAlert(mActivity, errorMsg, false);
                return;
            }

            // Load success
            ArrayList<String> pages = new ArrayList<>();
            pages.add("sw_success.html");
            pages.add("true");

            // onPostExecute already runs on the main thread, and loadpage posts the load again.
            loadpage(pages);
        }
    }

    /**
     * Get Sensor Details
     */
    private class GetSensorDetailsTask extends AsyncTask<Void, Void, String> {
        /**
         * Fetches one slot's sensor for the site, then stores and displays it.
         */
        private int slotNum;

        public GetSensorDetailsTask(int slotNum) {
            this.slotNum = slotNum;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.getInstance().displayBusyDialog(mActivity);
        }

        @Override
        protected String doInBackground(Void... params) {
            return APIManager.getSensorDetails(SensorWizardActivity.this.mSiteId, this.slotNum);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utility.getInstance().dismissBusyDialog();
            String errorMsg = APIManager.getError(result, getString(R.string.err_bad_response));

            if (TextUtils.isEmpty(result) || !TextUtils.isEmpty(errorMsg)) {
                Trace.e(TAG, ">>get sensor details - error: " + errorMsg);
                Utility.getInstance().showAlert(mActivity, errorMsg, false);
                return;
            }

            // The parsed sensor replaces sensorData; if parsing yields null, displaySensorDetails
            // shows nothing.
            SensorWizardActivity.this.sensorData = APIManager.parseSensorDetails(result);
            SensorWizardActivity.this.displaySensorDetails(SensorWizardActivity.this.sensorData);
        }
    }

    /**
     * AsyncTask to define zone
     */
    private class DefineZoneTask extends AsyncTask<Void, Void, String> {
        /**
         * Sends the sensor rebuilt after a type mismatch through the same update call used for
         * saving; failures lead to the learn retry/cancel dialog.
         */
        private SensorData sensorData;

        public DefineZoneTask(SensorData data) {
            this.sensorData = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.getInstance().displayBusyDialog(mActivity);
        }

        @Override
        protected String doInBackground(Void... params) {
            return APIManager.updateSensorDetails(SensorWizardActivity.this.mSiteId, this.sensorData);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utility.getInstance().dismissBusyDialog();

            // The fallback message here is learn_sensor_failed rather than err_bad_response,
            // because failures feed learningFailed.
            String errorMsg = APIManager.getError(result, getString(R.string.learn_sensor_failed));
            if (TextUtils.isEmpty(result) || !TextUtils.isEmpty(errorMsg)) {
                Trace.e(TAG, ">>define sensor details - error: " + errorMsg);
                learningFailed(errorMsg);
                return;
            }

            // Only a body equal to "{}" once spaces are removed moves on; "{ }" qualifies. Any
            // other non-error body leaves the current page in place.
            if (!TextUtils.isEmpty(result) && result.replace(" ", "").equalsIgnoreCase("{}")) {
                ArrayList<String> params = new ArrayList<>();
                params.add("sw_enrolled.html");
                params.add("true");

                SensorWizardActivity.this.loadpage(params);
            }
        }
    }

    ///////////////////////////// WebViewJavaScriptInterface - For JS bridge here ///////////////////////
    private class WebAppInterface {
        /**
         * The Context argument is not kept; the methods reach activity state through the outer
         * instance.
         */
        WebAppInterface(Context c) {

        }

        /**
         * Called from the script injected in onPageFinished, on the JavaScript bridge thread. A
         * null or empty name is stored as "" and hides the back button, which is why the
         * visibility change is posted to the main thread.
         */
        @JavascriptInterface
        public void cacheNavBackPageName(String navBackPageName) {
            Trace.d(TAG, ">>cacheNavBackPageName # navBackPageName: " + navBackPageName);

            SensorWizardActivity.this.navBackPage = !TextUtils.isEmpty(navBackPageName) ? navBackPageName.trim() : "";
            SensorWizardActivity.this.mActivity.runOnUiThread(() -> SensorWizardActivity.this.mMenuBack.setVisibility(TextUtils.isEmpty(SensorWizardActivity.this.navBackPage)
                    ? View.INVISIBLE : View.VISIBLE));
        }

        /**
         * Invokes the public activity method named by the page's afterload attribute, passing a
         * null list, so target methods must accept null params; the (Object) cast passes one null
         * argument instead of a null varargs array. It runs on the bridge thread, and unknown
         * names are printed and ignored.
         */
        @JavascriptInterface
        public void executeAfterLoadTask(String afterLoadMethodName) {
            Trace.d(TAG, ">>executeAfterLoadTask # afterLoadMethodName: " + afterLoadMethodName + " || pageName: " + SensorWizardActivity.this.pageName);

            if (!TextUtils.isEmpty(afterLoadMethodName)) {
                try {
                    Method method = SensorWizardActivity.class.getMethod(afterLoadMethodName, ArrayList.class);
                    method.invoke(mActivity, (Object) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void updateParams(ArrayList<String> params) {

        }
    }
}
