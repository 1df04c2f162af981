package com.melvodex.ultraconnect.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodex.ultraconnect.aescipher.AESCipher;
import com.melvodex.ultraconnect.aescipher.CipherTextIv;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSetting;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.global.UltraApp;
import com.melvodex.ultraconnect.models.DigestResponse;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.rsa.ArrayUtils;
import com.melvodex.ultraconnect.rsa.FileEncryptionManager;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.AnimationUtils;
import com.melvodex.ultraconnect.enums.EConnectionMethod;
import com.melvodex.ultraconnect.utils.HttpDigestAuth;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultraconnect.utils.XMLDOMParser;
import com.melvodex.ultrasyncplus.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraSetupWizardActivity extends BaseActivity {

	private String TAG = CameraSetupWizardActivity.class.getSimpleName();

	private CameraSetupWizardActivity mActivity;
	private GlobalData globalData = GlobalData.getGlobalData();
	
	private WebView mWebView;
	private ImageView mMenuBack;
	private ImageView mMenuClose;
	/**
	 * Holds either a main wizard page (1 to 17) or, on the doorbell path, one of the DBC_ values
	 * (101 to 106). loadVC turns the number straight into the asset name cw_<page>.html.
	 */
	private int page;
	private boolean allowBack; // allow navigate to previous page using the top left back arrow
	private String camUser;
	private String camPass;
	private ArrayList<JSONObject> cameras;
	private String initWifiSSID;
	private String softAPMAC;
	private String softAPSSID;
	private String lanMAC; //camera LAN mac address
	private String homeRouterSSID;
	private String homeRouterPass;
	/**
	 * Besides MonitorWifiStartTask, the back action on the finding page and an exiting alert also
	 * set this to 2, which ends the monitor loop at its next check.
	 */
	private int wifiTimeoutStage; // 0 for 10 secs, 1 for 600 secs and 2 for stop
	private boolean isHubOnEthernet;
	private boolean isCamOnEthernet;
	private boolean initSSIDIsCamera;
	private boolean isDoorbell;
	private boolean supportWifiAPI;
	private boolean camActivated;
	private Site mSite;
	private long mSiteId;
	private MonitorWifiStartTask monitorWifiStartTask;
	private WriteToCameraTask writeToCameraTask;
	private VerifyOldPasswordTask verifyOldPasswordTask;
	private String cameraNewUser;
	private String cameraNewPass;
	private QueryCamerasTask queryCamerasTask;
	private RenameCameraTask renameCameraTask;
	private int currRenamingCamIndex;
	private boolean needRelogin;
	private ZeroWireCameraSyncTask zerowireCameraSyncTask;  // camera sync scan to zerowire
	/**
	 * Absolute time in epoch milliseconds, set by WaitForCameraReadyTask. It is 60 s after the
	 * wait starts, or 120 s for a doorbell, and it is also the divisor base for the progress
	 * percentage.
	 */
	private long cameraReadyExpire;
	private WriteWiFiToPanelTask writeWiFiToPanelTask;
	private EConnectionMethod connMethod;
	private int wifiSecMode;
	private FileEncryptionManager fileEncryptionManager;

	/**
	 * Status strings passed to monitorWifi and matched there case-insensitively. An empty string
	 * means the camera's access point was found, and null means none of these.
	 */
	private final String TIMEOUTSTRING = "TIMEOUT";
	private final String UNSUPPORTED_SSID = "UNSUPPORTED_SSID";
	private final String UNSUPPORTED_DEVICE = "UNSUPPORTED_DEVICE";
	private final String CONNECTION_REFUSED = "CONNECTION_REFUSED";

	/**
	 * Every wizard page URL is this prefix plus cw_<page>.html plus query parameters.
	 */
	private String htmlFilesUri = "file:///android_asset/wizard/";

	// pages of the wizard
	private final int MAX_PAGE = 17;
	/**
	 * The numbers must match the asset names, and "continue" simply adds one. Changing the order
	 * or inserting a page therefore changes which asset each action reaches.
	 */
	private final int DEVICE_SELECT_PAGE = 1;
	private final int POWER_INFO_PAGE = 2;
	private final int WIFI_DETAILS_PAGE = 3;
	private final int CHOOSE_CONNECTION_PAGE = 4;
	private final int SOFTAP_INFO_PAGE = 5;
	private final int SOFTAP_HELP_PAGE = 6;
	private final int FINDING_SOFTAP_PAGE = 7;
	private final int LOGIN_CAM_ADMIN_PAGE = 8;
	private final int SET_CAM_WIFI_PAGE = 9;
	private final int SET_CAM_NEW_PASS_PAGE = 10;
	private final int FINISH_ONE_CAM = 11;
	private final int PERFORME_SYNC_PAGE = 12;
	private final int SYNC_INPRG_PAGE = 13;
	private final int CAMERAS_LIST_PAGE = 14;
	private final int CAMERAS_LIST_HELP_PAGE = 15;
	private final int CAMERAS_STATUS_PAGE = 16;
	private final int DONE_PAGE = 17;
	
	private final int DBC_POWEROFF = 101;
	private final int DBC_REMOVE = 102;
	private final int DBC_MOUNT = 103;
	private final int DBC_CONNECTW = 104;
	private final int DBC_ATTACH = 105;
	private final int DBC_POWERON = 106;

	private AlertDialog mAlertDialog;
	private AlertDialog.Builder mDialogBuilder;

	// camera connection related
	private Database db;
	private TableSite tableSite;
	private TableSetting tableSetting;
	private XMLDOMParser xmlDomParser;
	/**
	 * WriteToCameraTask and WaitForCameraReadyTask return these codes as strings. An empty string
	 * means success, and null is treated as an error by both onPostExecute handlers.
	 */
	private final String ERROR_CONN_CAMERA_SOFTAP = "ERROR_CONN_CAMERA_SOFTAP";
	private final String ERROR_WRITING_CONFIG = "ERROR_WRITING_CONFIG";
	private final String ERROR_SOFTAP_FALLBACK_TIMEOUT = "ERROR_SOFTAP_FALLBACK_TIMEOUT";
	/**
	 * execCount counts recursive retries inside generalHttpDigestRequest. It is shared by every
	 * caller and goes back to 0 after a 200 reply or once RETRY_COUNT retries have run.
	 */
	private final int RETRY_COUNT = 3;
	private int execCount = 0;

	/**
	 * These camera URLs are built once, during field initialisation, from the address GlobalData
	 * holds when the activity is created.
	 */
	private String STR_DEVICE_INFO_URL = String.format("http://%1$s/System/deviceInfo", globalData.getCameraApAddress());
	private String STR_SET_ADMIN_URL = String.format("http://%1$s/Security/users/1", globalData.getCameraApAddress());
	private String STR_ACT_URL = String.format("http://%1$s/SDK/activateStatus", globalData.getCameraApAddress());
	private String STR_CHALLENGE_URL = String.format("http://%1$s/ISAPI/Security/challenge", globalData.getCameraApAddress());
	private String STR_SET_WIFI_URL = String.format("http://%1$s/ISAPI/System/Network/interfaces/2/wireless", globalData.getCameraApAddress());
	private String STR_SET_ACT_URL = String.format("http://%1$s/ISAPI/System/activate", globalData.getCameraApAddress());

	/**
	 * Reads the site from the "id" extra, wires the back and close buttons, sets up the WebView,
	 * resets the wizard state and loads page 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		globalData.setLocale(this);
		setContentView(R.layout.activity_camera_wizard);

		mActivity = this;

		db = Database.getDatabase(this);
		tableSite = db.openTableSite();
		tableSetting = db.openTableSetting();
		xmlDomParser = new XMLDOMParser();

		//Check for parameters
		Bundle bundle = getIntent().getExtras();
		// With no extras, mSiteId keeps its default 0 and mSite stays null.
		if(bundle != null) {
			if(bundle.containsKey("id"))
				mSiteId = bundle.getLong("id", -1);

			// Returning here skips button wiring, WebView setup and the first page load.
			if(mSiteId == -1) {
				Trace.e(TAG, "##The site is invalid");
				return;
			}

			if(bundle.containsKey("MENU_SUPPORT_WIFI_API"))
				supportWifiAPI = bundle.getBoolean("MENU_SUPPORT_WIFI_API", false);

			mSite = tableSite.getSiteInformation(mSiteId);
		}

		mMenuBack = (ImageView)findViewById(R.id.menu_back);
		mMenuClose = (ImageView)findViewById(R.id.menu_close);

		mWebView = (WebView)findViewById(R.id.webView);

		mMenuBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The back arrow goes through the same action URL as the page links, so
				// onPageStarted applies the same back rules to both.
				mWebView.loadUrl("action://continue_prev");
			}
		});
		mMenuClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		setupWebView();

		// showAlert rebuilds mAlertDialog from this shared builder every time, so settings made
		// here carry into later alerts.
		mDialogBuilder = new AlertDialog.Builder(mActivity);
		mDialogBuilder.setTitle(R.string.app_name);
		mDialogBuilder.setMessage("");
		mDialogBuilder.setPositiveButton(R.string.ok_button, null);
		mAlertDialog = mDialogBuilder.create();
		// The builder is made non-cancelable only after the first dialog is created, so only
		// dialogs later created by showAlert are non-cancelable.
		mDialogBuilder.setCancelable(false);

		// camUser and camPass start at the same defaults that verifyOldPassword falls back to when
		// it gets no credentials.
		page = DEVICE_SELECT_PAGE;
		camUser = "admin";
		camPass = "1234";
		cameras = new ArrayList<JSONObject>();
		homeRouterSSID = "";
		homeRouterPass = "";
		connMethod = EConnectionMethod.ECMNotDetermined;
		this.isDoorbell = false;
		this.allowBack = false;
		this.isHubOnEthernet = false;
		this.isCamOnEthernet = false;
		this.needRelogin = false;
		this.camActivated = false;

		// doActivation needs the key pair generated below to send its public key. Key generation
		// is only reached after the first page load, and any exception is just printed.
		loadVC(NavigationDirection.FORWARD);

		// fileEncryptionManager stays null if getInstance throws, and any later activation attempt
		// then fails inside doActivation's catch.
		try{
			fileEncryptionManager = FileEncryptionManager.getInstance();
			fileEncryptionManager.generateKey();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private enum NavigationDirection {
		FORWARD,
		REVERSE
	}

	private void loadVC(final NavigationDirection dir) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//wifi search has timed out, go to the sync page
				if(page == SET_CAM_WIFI_PAGE && wifiTimeoutStage == 1) {
					// This runs when the user continued past the finding page while the softAP
					// search was still in its "skip allowed" stage. Example: page 7 continue gives
					// 8, a non-empty camUser gives 9, and stage 1 here turns it into 12. Setting
					// stage 2 also ends MonitorWifiStartTask's loop.
					wifiTimeoutStage = 2;
					page = PERFORME_SYNC_PAGE;
				}

				//skip the wifi details page when the hub connection method is known
				if(page == WIFI_DETAILS_PAGE && (EConnectionMethod.ECMWiFi == connMethod || EConnectionMethod.ECMEthernet == connMethod)){
					// Once the hub's connection method is known as Wi-Fi or Ethernet, page 3 is
					// never shown. Forward moves go to 4, and reverse moves go to DBC_POWERON for
					// a doorbell or to 2 otherwise.
					if(dir == NavigationDirection.FORWARD)
						page = CHOOSE_CONNECTION_PAGE;
					else if(isDoorbell)
						page = DBC_POWERON;
					else
						page = POWER_INFO_PAGE;
				}

				//check login page for camera activation
				if(page == SET_CAM_NEW_PASS_PAGE && !camActivated){
					// For a camera that was not activated, activation in doActivation already set
					// the password, so the new-password page 10 is replaced by the one-camera-done
					// page 11.
					page = FINISH_ONE_CAM;
				}

				// %1$s is the page number, so page 101 maps to cw_101.html.
				String url = String.format(htmlFilesUri + "cw_%1$s.html", page);
				url += "?lang=" + GlobalData.toLanguageTag(mActivity) + "&device=android";

				Trace.e(TAG, "##loadVC# page:" + page);

				//Check if button should be shown or not
				if(page == FINISH_ONE_CAM || page ==SYNC_INPRG_PAGE)
					allowBack = false;
				else if((page == SET_CAM_WIFI_PAGE || page == LOGIN_CAM_ADMIN_PAGE ) && !camActivated)
					allowBack = false;
				// The arrow is forced hidden on pages 11 and 13, and on 8 and 9 before activation.
				// On all other pages it keeps whatever value the action handler set.
				mMenuBack.setVisibility(allowBack ? View.VISIBLE : View.INVISIBLE);
				// Page 1 first gets a blank document. The real page follows after a 250 ms delay,
				// while other pages load on the next turn of the main looper.
				if (page == DEVICE_SELECT_PAGE) {
					mWebView.loadData("<html><head><title>BlankPage</title></head><body><p></p></body></html>", "text/html", "UTF-8");
				}

				final String finalUrl = url;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mWebView.loadUrl(finalUrl);
					}
				}, page == DEVICE_SELECT_PAGE ? 250 : 0);

				// The slide animation runs right away, while the new URL loads through the posted
				// Runnable.
				if (dir == NavigationDirection.FORWARD) {
					AnimationUtils.animateForward(mActivity, mWebView);
				} else if (dir == NavigationDirection.REVERSE) {
					AnimationUtils.animateReverse(mActivity, mWebView);
				}
			}
		});
	}

	private class WebAppInterface {
		Context mContext;

		// Instantiate the interface and set the context
		public WebAppInterface(Context c) {
			mContext = c;
		}

		/**
		 * The script injected when leaving page 9 calls this. It stores the router SSID and
		 * password. For a camera that was just activated, the current credentials already hold the
		 * new password, so WriteToCameraTask(true) skips the password step and writes only Wi-Fi.
		 * For an activated camera nothing is written yet; page 10's submit later calls
		 * camNewUserDetails.
		 */
		@JavascriptInterface
		public void accessRouterDetails(String wifiSSID, String wifiPass) {
			homeRouterSSID = wifiSSID;
			homeRouterPass = wifiPass;

			Trace.d(TAG, String.format("##accessRouterDetails# record SSID: [%1$s], camact_ %2$s",
					homeRouterSSID, camActivated));

			if(!camActivated) {
				cameraNewUser = camUser;
				cameraNewPass = camPass;

				// Only one camera write runs at a time, and a call that arrives while the task is
				// RUNNING is ignored.
				if (writeToCameraTask == null || !writeToCameraTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					writeToCameraTask = new WriteToCameraTask(true);
					writeToCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		/**
		 * Stores the router credentials entered on the hub Wi-Fi page. If either is empty, it
		 * moves one page forward at once without contacting the hub. Otherwise
		 * WriteWiFiToPanelTask sends them to the hub, unless the hub is already known to be on
		 * Wi-Fi, and that task advances the page when it finishes.
		 */
		@JavascriptInterface
		public void writeRouterDetails(String wifiSSID, String wifiPass) {
			homeRouterSSID = wifiSSID;
			homeRouterPass = wifiPass;

			Trace.d(TAG, String.format("##writeRouterDetails# record SSID: [%1$s]",
					homeRouterSSID));

			if(TextUtils.isEmpty(wifiSSID) || TextUtils.isEmpty(wifiPass)){
				page++;
				allowBack = true;
				loadVC(NavigationDirection.FORWARD);
			}else {
				if(connMethod != EConnectionMethod.ECMWiFi &&
						(writeWiFiToPanelTask == null || !writeWiFiToPanelTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
					writeWiFiToPanelTask = new WriteWiFiToPanelTask(wifiSSID, wifiPass);
					writeWiFiToPanelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		/**
		 * The script injected when leaving page 10 calls this. WriteToCameraTask(false) sets the
		 * admin password with these values first and then writes the home Wi-Fi details.
		 */
		@JavascriptInterface
		public void camNewUserDetails(String camNewUser, String camNewPass) {
			cameraNewUser = camNewUser;
			cameraNewPass = camNewPass;

			Trace.d(TAG, String.format("##record new user: [%1$s]", 
					cameraNewUser));

			if (writeToCameraTask == null || !writeToCameraTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				writeToCameraTask = new WriteToCameraTask(false);
				writeToCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		/**
		 * Handles the login page (8) submit. For a camera that is not activated, the typed
		 * password becomes its first password, so it must pass validNewPass or an alert is shown
		 * and page stays 8. In every other case VerifyOldPasswordTask either activates the camera
		 * with it or checks it against the camera.
		 */
		@JavascriptInterface
		public void camUserDetails(String oldCamUser, String oldCamPass) {
			Trace.d(TAG, String.format("##getting exist credentials [%1$s]", oldCamUser));

			if(!camActivated && !validNewPass(oldCamPass)){
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAlert(getString(R.string.cam_pwd_hint_msg), false);
					}
				});
				// No loadVC follows, so the login page stays on screen and page keeps pointing at
				// it.
				page = LOGIN_CAM_ADMIN_PAGE;
			}else {
				if (verifyOldPasswordTask == null || !verifyOldPasswordTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					ArrayList<String> credentials = new ArrayList<String>();
					credentials.add(oldCamUser);
					credentials.add(oldCamPass);
					verifyOldPasswordTask = new VerifyOldPasswordTask(credentials);
					verifyOldPasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		/**
		 * cameraIdx is 1-based, as written into CAMERA_TEMPLATE's renameCamera(i+1). Example: "2"
		 * gives index 1, which is kept in currRenamingCamIndex for RenameCameraTask and its UI
		 * update.
		 */
		@JavascriptInterface
		public void renameCamera(String cameraIdx) {
			if(TextUtils.isDigitsOnly(cameraIdx) && cameras.size() > 0){
				int camNum = Integer.parseInt(cameraIdx) - 1;
				Trace.d(TAG, "##to rename camera:" + camNum);
				currRenamingCamIndex = camNum;

				String camName = cameras.get(camNum).optString("NAME");
				showAlertToEditName(getString(R.string.lbl_cam_new_name), camName);
			}
		}

		/**
		 * Turns the first element with class password_input into a plain text field and rewires
		 * the toggle link to call hidePassword. hidePassword does the reverse.
		 */
		@JavascriptInterface
		public void showPassword() {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:( function () { " +
							"document.getElementsByClassName('password_input')[0].setAttribute('type', 'text'); " +
							"document.getElementById('password_shower').textContent = '" + getString(R.string.str_hide_password) + "'; " +
							"document.getElementById('password_shower').setAttribute('onclick', 'hidePassword()'); } ) ()");
				}
			});
		}

		@JavascriptInterface
		public void hidePassword() {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:( function () { " +
							"document.getElementsByClassName('password_input')[0].setAttribute('type', 'password'); " +
							"document.getElementById('password_shower').textContent = '" + getString(R.string.str_show_password) + "'; " +
							"document.getElementById('password_shower').setAttribute('onclick', 'showPassword()'); } ) ()");
				}
			});
		}

		/**
		 * Runs the remote connectivity check from every page except the camera-list help page
		 * (15).
		 */
		@JavascriptInterface
		public void testCameraConnection() {
			Trace.d(TAG, "##testCameraConnection - page: " + page);

			if(page != CAMERAS_LIST_HELP_PAGE) {
				if(cameras != null) {
					for (int i = 0; i < cameras.size(); i++) {
						JSONObject d = cameras.get(i);
						if (d != null && d.has("REMOTE_CONN") && !d.optBoolean("REMOTE_CONN")) {
							break;
						}
					}
				}

				// QueryCamerasTask later sets page to 16 (status list) or 17 (done) and loads it.
				if (queryCamerasTask == null || !queryCamerasTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					queryCamerasTask = new QueryCamerasTask();
					queryCamerasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void setupWebView() {
		final WebSettings settings = mWebView.getSettings();
		mWebView.clearCache(true);

		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(true);
		}

		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(false);
		settings.setAllowFileAccess(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// Turn off the unnecessary UI control
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		settings.setAllowContentAccess(true);

		// The name "ANDROID" must match the window.ANDROID calls in the injected scripts and the
		// wizard pages.
		mWebView.addJavascriptInterface(new WebAppInterface(this), "ANDROID");
		mWebView.setVisibility(View.VISIBLE);

		mWebView.setWebViewClient(new WebViewClient() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				Trace.e(TAG, "##shouldOverrideUrlLoading[LOLLIPOP] # URL: " + request.getUrl().toString());
				view.loadUrl(request.getUrl().toString());
				return true;
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Trace.i(TAG, "##shouldOverrideUrlLoading # URL: " + url);
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onPageStarted(WebView webView, String url, Bitmap favicon) {
				Trace.i(TAG, "##onPageStarted # URL: " + url);
				if(url.startsWith("action://")) {
					NavigationDirection dir = NavigationDirection.FORWARD;
					// finish() does not return from this method, so the remaining checks and
					// loadVC still run for this URL.
					if (url.equalsIgnoreCase("action://done")) {
						finish();
					}

					final boolean isSetCamWifi = page==SET_CAM_WIFI_PAGE;
					final boolean isSetCamLogin = page==SET_CAM_NEW_PASS_PAGE;
					final boolean isCamLogin = page==LOGIN_CAM_ADMIN_PAGE;
					final boolean isFindSoftAP = page==FINDING_SOFTAP_PAGE;
					final boolean isSyncCams = page==PERFORME_SYNC_PAGE;
					final boolean isChoosingConnection = page==CHOOSE_CONNECTION_PAGE;
					final boolean isWifiDetailPage = page==WIFI_DETAILS_PAGE;
					final boolean isMaxPage = page==MAX_PAGE;
					final boolean isPowerPage = page==POWER_INFO_PAGE;
					final boolean isCamListHelp = page==CAMERAS_LIST_HELP_PAGE;
					final boolean isCamListPage = page==CAMERAS_LIST_PAGE;
					final boolean isTestLocal = page==DBC_POWERON;
					// Plain continue moves one page forward, and on page 1 it also marks the flow
					// as the camera path rather than the doorbell path.
					if (url.equalsIgnoreCase("action://continue")) {
						if(page == DEVICE_SELECT_PAGE){
							isDoorbell = false;
						}
						page++;
						allowBack = true;
					} else if (url.equalsIgnoreCase("action://continue?doorbell")) {
						if(page == DEVICE_SELECT_PAGE) {
							page = DBC_POWEROFF;
						}
						allowBack = true;
						isDoorbell = true;
					} else if (url.equalsIgnoreCase("action://continue_p")) {
						// Skips the next page, for example 5 to 7.
						page+=2;
						allowBack = true;
					} else if (url.equalsIgnoreCase("action://continue_m") ||
							url.equalsIgnoreCase("action://continue_prev")) {
						// Back normally moves one page. From page 7 it moves two (to 5, skipping
						// help page 6), and from page 15 it moves three (to 12). On the doorbell
						// path, 101 returns to page 1 and page 4 returns to DBC_POWERON.
						dir = NavigationDirection.REVERSE;
						int inc = -1;
						if(isFindSoftAP)
							inc = -2;
						if(isCamListHelp)
							inc = -3;

						if(isDoorbell) {
							if(page == DBC_POWEROFF)
								page = DEVICE_SELECT_PAGE;
							else if(isChoosingConnection)
								page = DBC_POWERON;
							else
								page += inc;
						}else
							page += inc;
						allowBack = page == DEVICE_SELECT_PAGE ? false : true;
					} else if (url.equalsIgnoreCase("action://continue_f")) {
						// Restarts the wizard from page 1 with the back arrow hidden.
						dir = NavigationDirection.REVERSE;
						page = DEVICE_SELECT_PAGE;
						allowBack = false;
					} else if (url.equalsIgnoreCase("action://continue_no_wifi")) {
						// The user chose no Wi-Fi for the hub, so Ethernet is recorded and the
						// router fields are cleared before moving forward.
						connMethod = EConnectionMethod.ECMEthernet;
						homeRouterSSID = "";
						homeRouterPass = "";
						page++;
						allowBack = true;
					}

					// Going back from the finding page stops MonitorWifiStartTask through stage 2.
					// Going forward skips the login page 8 when camUser is non-empty; the monitor
					// task empties camUser for an unactivated camera or when the default
					// credentials fail, and those cases land on 8.
					if(isFindSoftAP) {
						if (url.equalsIgnoreCase("action://continue_prev")) {
							wifiTimeoutStage = 2;
						}else {
							if (camUser.length() > 0)
								page++;
						}
					}

					// Going back from page 9 subtracts one more, so 9 ends on 7. Going forward
					// injects a script that reads the SSID and password fields and hands them to
					// accessRouterDetails.
					if(isSetCamWifi){
						if (url.equalsIgnoreCase("action://continue_prev")) {
							page--;
						}else {
							webView.loadUrl("javascript:( function () { " +
									"var wifiSSID = document.getElementById('wifi_ssid').value; " +
									"var wifiPass = document.getElementById('wifi_pass').value; " +
									"window.ANDROID.accessRouterDetails(wifiSSID, wifiPass); } ) ()");
						}
					}

					// Leaving page 10 forward sends the typed admin user and password to
					// camNewUserDetails through the bridge.
					if(isSetCamLogin && !url.equalsIgnoreCase("action://continue_prev")) {
						webView.loadUrl("javascript:( function () { " +
								"var camNewUser = document.getElementById('cam_new_user').value; " +
								"var camNewPass = document.getElementById('cam_new_pass').value; " +
								"window.ANDROID.camNewUserDetails(camNewUser, camNewPass); } ) ()");
					}

					// On the connection-choice page, continue_p goes straight to the sync page 12
					// instead of 6.
					if(isChoosingConnection && url.equalsIgnoreCase("action://continue_p")){
						page =  PERFORME_SYNC_PAGE;
					}

					// Back from page 17 subtracts one more, landing on 15 rather than 16.
					if(isMaxPage && url.equalsIgnoreCase("action://continue_prev")) {
						page--;
					}

					// The upper bound applies only off the doorbell path, because the DBC_ values
					// are above MAX_PAGE. The lower bound keeps page at 1 or more.
					if (page> MAX_PAGE && !isDoorbell)
						page = MAX_PAGE;
					if(page < DEVICE_SELECT_PAGE)
						page = DEVICE_SELECT_PAGE;

					// Load the HTML file
					loadVC(dir);
				}
			}
			// Runs per-page setup once an asset has loaded. It fills the camera lists, injects
			// stored values into form fields, adapts the layout, or starts the background task
			// that belongs to that page.
			@Override
			public void onPageFinished(WebView view, String url) {
				Trace.i(TAG, "##onPageFinished # URL: " + url);

				// Placeholders: 1 and 3 are the 1-based index (element id and renameCamera
				// argument), 2 is the title, 4 the name, 5 the IP and 6 the MAC. RenameCameraTask
				// finds the link again through this exact node structure.
				String CAMERA_TEMPLATE = "<li class=\"cameralist\"><div id=\"camera_%1$s\" class=\"camera\">" +
						"<b>%2$s</b><section class=\"container\" style=>" +
						"<div class=\"left_cell\">" + getString(R.string.txt_name) + ":</div>" +
						"<a href = \"\" onclick=\"renameCamera(%3$s)\" class=\"button_edit\">%4$s&nbsp;✏️</a>" +
						"</section><section class=\"container\" style=>" +
						"<div class=\"left_cell\">" + getString(R.string.txt_ip_address) + ":</div>" +
						"<div class=\"right_cell\">%5$s</div></section>" +
						"<section class=\"container\" style=>" +
						"<div class=\"left_cell\">" + getString(R.string.txt_mac_address) + ":</div>" +
						"<div class=\"right_cell\">%6$s</div></section><hr class=\"camhr\"></div></li>";

				String STATUS_TEMPLATE = "<li class=\"cameralist\"><div id=\"camera_%1$s\" class=\"camera\" style=\"height: 76px;\">" +
						"%2$s<section class=\"container\"><div class=\"left_cell\">" +
						getString(R.string.txt_local_conn) + ":</div>" +
						"<div class=\"right_cell\" style=\"color: %3$s\">%4$s</div></section>" +
						"<section class=\"container\"><div class=\"left_cell\">" +
						getString(R.string.txt_server_conn) + ":</div>" +
						"<div class=\"right_cell\" style=\"color: %5$s\">%6$s</div></section>" +
						"<hr class=\"camhr\"></div></li>";

				if(page == CAMERAS_LIST_PAGE) {
					String listHtml = "";
					if(cameras != null) {
						for (int i = 0; i < cameras.size(); i++) {
							JSONObject cameraDetails = cameras.get(i);
							if (cameraDetails != null) {
								String tname = String.format(getString(R.string.pic_opt_camera) + " %1$s", (i + 1));
								String name = cameraDetails.optString("NAME");
								String mac = cameraDetails.optString("MAC");
								String ipa = cameraDetails.optString("IP");

								if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(ipa))
									listHtml += String.format(CAMERA_TEMPLATE, (i + 1), TextUtils.htmlEncode(tname), (i + 1),
											TextUtils.htmlEncode(name), TextUtils.htmlEncode(ipa), TextUtils.htmlEncode(mac));
								else
									Trace.d(TAG, String.format("##something is nil: %1$s %2$s %3$s", name, mac, ipa));
							}
						}
					}
					Trace.d(TAG, String.format("##local camera list: [[[%1$s]]]", listHtml));
					// The HTML goes inside a single-quoted JavaScript string within a javascript:
					// URL, so escapeJsString is applied to it.
					mWebView.loadUrl("javascript:sendCameraList('" + escapeJsString(listHtml) + "')");
				}else if(page == CAMERAS_STATUS_PAGE){
					String listHtml = "";
					if(cameras != null) {
						for (int i = 0; i < cameras.size(); i++) {
							JSONObject cameraDetails = cameras.get(i);
							if (cameraDetails != null) {
								String tname = String.format(getString(R.string.pic_opt_camera) + " %1$s", (i + 1));
								// The local column is always green and connected. Only an explicit
								// REMOTE_CONN of false turns the server column red.
								String lst = "green";
								String rst = "green";
								String r_conn = getString(R.string.txt_connected);
								String l_conn = getString(R.string.txt_connected);
								if(cameraDetails.has("REMOTE_CONN")){
									if(!cameraDetails.optBoolean("REMOTE_CONN")){
										rst = "red";
										r_conn = getString(R.string.txt_not_connected);
									}
								}

								listHtml += String.format(STATUS_TEMPLATE, (i + 1), tname, lst, l_conn, rst, r_conn);
							}
						}
					}
					Trace.d(TAG, String.format("##status list: [[[%1$s]]]", listHtml));
					mWebView.loadUrl("javascript:sendCameraStatusList('" + escapeJsString(listHtml) + "')");
				}else if(page == SOFTAP_INFO_PAGE) {
					// Picks one of two fixed image and label layouts for the softAP instructions,
					// based on landscape or portrait.
					if(globalData.isInLandscapeMode(mActivity, tableSetting.getAppOrientation()))
						mWebView.loadUrl("javascript:( function () { " +
								"document.getElementById('wifi_img1').setAttribute('style', 'height: 75%; padding-top: 0%; float: left; padding-left: 5%;');" +
								"document.getElementById('wifi_img2').setAttribute('style', 'height: 75%; margin-top: 3%; float: right; padding-right: 5%;');" +
								"document.getElementById('LABEL_PASSWORD').setAttribute('style', 'float: right; margin-right: -58%; font-size: 11pt; font-weight: 800; color: blue;'); " +
								"} ) ()");
					else
						mWebView.loadUrl("javascript:( function () { " +
								"document.getElementById('wifi_img1').setAttribute('style', 'height: 62%; padding-top: 0%; float: left; padding-left: 5%;');" +
								"document.getElementById('wifi_img2').setAttribute('style', 'height: 62%; float: right; padding-right: 5%; margin: -20% auto;');" +
								"document.getElementById('LABEL_PASSWORD').setAttribute('style', 'margin-top: 20%; margin-right: -15%;font-size: 11pt; font-weight: 800; color: blue;'); " +
								"} ) ()");
				}else if(page == LOGIN_CAM_ADMIN_PAGE) {
					// Before activation, the login page is retitled so the password entered there
					// is asked for as a new activation password.
					if(!camActivated){
						view.loadUrl("javascript:( function () { " +
								String.format("document.getElementById('ADMINPASS_TITLE').textContent = '%1$s';", getString(R.string.pwd_act_title)) +
								String.format("document.getElementById('ADMINPASS_TEXT').textContent = '%1$s';", getString(R.string.cam_pwd_hint_text)) +
								" } ) ()");
					}
				}else if(page == DEVICE_SELECT_PAGE){
					// Records the Wi-Fi SSID the phone is on at the start. MonitorWifiStartTask
					// compares against it, and WaitForCameraReadyTask logs against it.
					detectInitSSID();
				}else if(page == POWER_INFO_PAGE || page == DBC_POWERON){
					// Page 2, or DBC_POWERON on the doorbell path, asks the hub how it is
					// connected and what its Wi-Fi credentials are.
					getConnectionInfoFromHub(page == DBC_POWERON);
				}else if(page == FINDING_SOFTAP_PAGE){
					// Clears the page's body text before the softAP search starts. monitorWifi
					// fills it in again on success.
					mWebView.loadUrl("javascript:( function () { " +
							"var tag = document.getElementById('body_text');" +
							"if (tag != null) {document.getElementById('body_text').textContent = '';} }) ()");

					if(monitorWifiStartTask == null || !monitorWifiStartTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
						monitorWifiStartTask = new MonitorWifiStartTask();
						monitorWifiStartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}else if(page == SET_CAM_WIFI_PAGE){
					// Prefills the camera Wi-Fi form with the router details taken from the hub or
					// typed earlier.
					String ssid = !TextUtils.isEmpty(homeRouterSSID) ? homeRouterSSID : "";
					Trace.d(TAG, "##ssid: " + ssid);
					// escape the values so they reach the JS string literals as they are (the javascript: URL is decoded)
					String jsSsid = escapeJsString(ssid);
					String jsPass = homeRouterPass == null ? null : escapeJsString(homeRouterPass);
					view.loadUrl("javascript:( function () { " +
							String.format("document.getElementById('wifi_ssid').value = '%1$s';", jsSsid) +
							String.format("document.getElementById('wifi_pass').value = '%1$s';", jsPass) +
							" }) ()");
				}else if(page == SET_CAM_NEW_PASS_PAGE){
					// Prefills the new-admin form with the user "admin" and the password the
					// camera currently accepts.
					String jsCamPass = camPass == null ? null : escapeJsString(camPass);
					view.loadUrl("javascript:( function () { " +
							"document.getElementById('cam_new_user').value = 'admin';" +
							String.format("document.getElementById('cam_new_pass').value = '%1$s';", jsCamPass) +
							" }) ()");
				}else if(page == SYNC_INPRG_PAGE){
					Trace.d(TAG, "##start syncing camera...");
					// Page 13 starts hub discovery as soon as it is shown, and the task moves to
					// page 14 or back to 12 when it ends.
					if (zerowireCameraSyncTask == null || !zerowireCameraSyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
						zerowireCameraSyncTask = new ZeroWireCameraSyncTask();
						zerowireCameraSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Trace.e(TAG, "##onReceivedError # Error: " + description + " || " + failingUrl);
			}

			// Passes the newer error callback to the older overload, so both API levels log the
			// same way.
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
				// Redirect to deprecated method, so you can use it in all SDK versions
				onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// the default handling cancels the load
				super.onReceivedSslError(view, handler, error);
			}
		});

		mWebView.setWebChromeClient(new CustomWebChromeClient());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote WebView debugging follows the app's global setting.
			WebView.setWebContentsDebuggingEnabled(globalData.isWebviewInspect());
		}
	}

	/**
	 * Sends page console output and JavaScript alerts to the log. Returning true from
	 * onConsoleMessage marks the message as handled.
	 */
	private class CustomWebChromeClient extends WebChromeClient {
		private final String TAG = CustomWebChromeClient.class.getSimpleName();

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Trace.e(TAG, String.format(Locale.getDefault(), "##onConsoleMessage: %s @ %d: %s",
					cm.message(), cm.lineNumber(), cm.sourceId()));
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Trace.e(TAG, String.format(Locale.getDefault(), "##onJsAlert: %s || %s || %s",
					url, message, result));
			return super.onJsAlert(view, url, message, result);
		}
	}

	/**
	 * Finds out whether the hub is on Wi-Fi or Ethernet. results[0] is the EConnectionMethod, and
	 * results[1] may be a JSONObject with ssid, pw and an optional secmode. If the site does not
	 * support the Wi-Fi API, Ethernet is assumed and no request is made.
	 */
	private class GetConnectionInfoFromHubTask extends AsyncTask<Void, Void, Object[]> {
		private ProgressDialog progressDialog;
		private boolean isDBCPowerOn;

		/**
		 * show() is called before setContentView so the custom layout replaces the dialog's built
		 * content. A BadTokenException from a window that is already gone is only printed.
		 */
		private void displayBusyDialog(final Activity mActivity, final boolean cancellable) {
			try {
				progressDialog = new ProgressDialog(mActivity);
				try {
					progressDialog.show();
				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
				}
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(cancellable);
				if(progressDialog.getWindow() != null){
					progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				}
				progressDialog.setContentView(R.layout.progress_dialog);

				if (mActivity != null  && !mActivity.isFinishing() && progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private void dismissBusyDialog() {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public GetConnectionInfoFromHubTask(boolean isDBCPowerOn){
			this.isDBCPowerOn = isDBCPowerOn;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			displayBusyDialog(mActivity, true);
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			Object[] results = null;

			Trace.d(TAG, "##supportWifiAPI:" + supportWifiAPI);
			if(supportWifiAPI){
				results = APIManager.getConnectionMethod(mSite);
				if(results != null && results.length > 0) {
					connMethod = (EConnectionMethod) results[0];
					// connMethod is written here on the worker thread and read by loadVC on the UI
					// thread.
					long startTime = Calendar.getInstance().getTimeInMillis();
					// Polls every 10 s while the hub reports not-determined. Once more than 60 s
					// have passed the loop gives up, so that is roughly six polls after the first
					// request, and the router fields are cleared with Ethernet assumed.
					while (connMethod == EConnectionMethod.ECMNotDetermined) {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if(Calendar.getInstance().getTimeInMillis() - startTime > (60000)){
							homeRouterSSID = "";
							homeRouterPass = "";
							connMethod = EConnectionMethod.ECMEthernet;
							break;
						}

						results = APIManager.getConnectionMethod(mSite);
						connMethod = results != null && results.length>0 ?
								(EConnectionMethod) results[0] : EConnectionMethod.ECMNotDetermined;
					}
				}
			}else{
				homeRouterSSID = "";
				homeRouterPass = "";
				connMethod = EConnectionMethod.ECMEthernet;
			}
			return results;
		}

		@Override
		protected void onPostExecute(Object[] results) {
			super.onPostExecute(results);
			dismissBusyDialog();

			// onPostExecute reads connMethod again from results[0]. Only when both ssid and pw are
			// non-empty do they become the router credentials, and secmode is read only if
			// present.
			if(results != null && results.length>0) {
				connMethod = (EConnectionMethod) results[0];
				if ((connMethod == EConnectionMethod.ECMWiFi ||
						connMethod == EConnectionMethod.ECMEthernet) &&
						(results[1] != null && results[1] instanceof JSONObject)) {
					JSONObject resultJson = (JSONObject) results[1];

					String ssid = resultJson.optString("ssid");
					String pwd = resultJson.optString("pw");
					if(!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(pwd)){
						homeRouterSSID = ssid;
						homeRouterPass = pwd;
						Trace.d(TAG, "##homeRouterSSID: " + homeRouterSSID);
						if(resultJson.has("secmode"))
							wifiSecMode = resultJson.optInt("secmode");
					}
				}
			}

			// On the doorbell path page becomes 3 while cw_106 stays on screen. The next action is
			// then worked out from 3, so a plain continue leads to 4.
			if(isDBCPowerOn)
				page = WIFI_DETAILS_PAGE;
		}
	}

	/**
	 * Starts a new query unless one is already RUNNING. A finished task is replaced.
	 */
	private void getConnectionInfoFromHub(boolean isDBCPowerOn){
		if (connectionInfoFromHubTask == null || !connectionInfoFromHubTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			connectionInfoFromHubTask = new GetConnectionInfoFromHubTask(isDBCPowerOn);
			connectionInfoFromHubTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private GetConnectionInfoFromHubTask connectionInfoFromHubTask;

	/**
	 * initSSIDIsCamera is cleared on every call, and initWifiSSID may be null when the phone has
	 * no current Wi-Fi.
	 */
	private void detectInitSSID(){
		initSSIDIsCamera = false;
		initWifiSSID = globalData.getCurrentWifiHotSpotName(mActivity);
		Trace.d(TAG, "##initWifiSSID: " + initWifiSSID);
	}

	/**
	 * Polls about every 2 s for the phone being joined to the camera's own access point. On
	 * success it records that SSID and MAC, checks activation and default credentials, and returns
	 * "". Otherwise it stops with UNSUPPORTED_DEVICE, or with TIMEOUT after 600 s; after 10 s it
	 * lets the user skip.
	 */
	private class MonitorWifiStartTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String status = null;
			int counter = 1;
			long startTime = Calendar.getInstance().getTimeInMillis();
			// Both shared flags are reset here so an earlier run cannot leave the loop finished or
			// the camera marked as activated.
			wifiTimeoutStage = 0;
			camActivated = false;

			try {
				while (wifiTimeoutStage < 2) {
					Trace.i(TAG, "##monitor Wifi start# counter:" + counter);

					boolean succ = checkCameraSoftAP();
					if(succ){
						softAPSSID = globalData.getCurrentWifiHotSpotName(mActivity);
						softAPMAC = globalData.getCurrentWifiMac(mActivity);
						wifiTimeoutStage = 0;

						// checkCamActivated also stores its result in the camActivated field,
						// which this local variable shadows.
						boolean camActivated = checkCamActivated();
						Trace.d(TAG, "##cam activation status: " + camActivated);
						// For an activated camera, verifyOldPassword(null) silently tries the
						// default credentials and empties camUser/camPass if they fail, so the MAC
						// is read only when they worked. For an unactivated camera the credentials
						// are emptied, which makes continue stop on the login page.
						if(camActivated) {
							verifyOldPassword(null);
							if(!TextUtils.isEmpty(mActivity.camPass))
								getCameraMAC();
						}else {
							mActivity.camUser = "";
							mActivity.camPass = "";
						}
						return "";
					}else{
						// The current SSID's prefix marks a model this wizard does not handle, and
						// the search ends there.
						if(unsupportedDevice()) {
							status = UNSUPPORTED_DEVICE;
							break;
						}

						//check if the user connected to right wifi SSID
						if(initWifiSSID != null) {
							String currwifiName = globalData.getCurrentWifiHotSpotName(mActivity);
							if(!initWifiSSID.equalsIgnoreCase(currwifiName)) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										monitorWifi(UNSUPPORTED_SSID);
									}
								});
							}
						}
					}

					counter++;
					Thread.sleep(2000);

					//reset logout time
					UltraApp.getAppInstance().resetLogoutTimer();

					//if 10 secs has passed, then allow skip
					if(Calendar.getInstance().getTimeInMillis() - startTime > (10000)
							&& wifiTimeoutStage == 0) {
						// The skip stage is entered only once, at the first poll more than 10 s
						// in. continue skips the 600 s check for that round.
						wifiTimeoutStage = 1;

						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								monitorWifi(" ");
							}
						});
						continue;
					}

					// After 600 s the search ends with TIMEOUT, which moves page to the sync step.
					if(Calendar.getInstance().getTimeInMillis() - startTime > (600000)) {
						wifiTimeoutStage = 2;
						status = TIMEOUTSTRING;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If an exception ends the loop, including the interrupt from cancel(true), status is
			// still null, and monitorWifi then only handles the stage-1 case.
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			Trace.i(TAG, "##monitor Wifi# status:" + status);
			monitorWifi(status);
		}

		/**
		 * Runs on the UI thread. It rewrites the finding page in place by changing element ids and
		 * calling the page's localizeHTMLTag, so each text comes from the page's localization for
		 * that id.
		 */
		private void monitorWifi(String status){
			if(status != null) {
				// Found: the spinner and messages are replaced by the success picture and a
				// continue button.
				if (status.length()==0) { // camera SoftAP found
					wifiTimeoutStage = 0;
					mWebView.loadUrl("javascript:( function () { " +
								"document.getElementById('title_text').textContent = 'title_text_succ';" +
								"document.getElementById('title_text').id = 'title_text_succ';" +
								"localizeHTMLTag(\"title_text_succ\");" +
								"document.getElementById('spinner_box').setAttribute('style', 'height: 1%');" +
								"document.getElementById('spinner').innerHTML = '';" +
								"document.getElementById('messages').innerHTML = '';" +
								"document.getElementById('messages').setAttribute('style', 'height: 0%');" +
								"document.getElementById('body_container').setAttribute('style', 'height: 25%');" +
								"document.getElementById('body_picture').setAttribute('style', 'height: 55%');" +
								"document.getElementById('body_text').textContent = 'body_text';" +
								"localizeHTMLTag(\"body_text\");" +	
								"document.getElementById('body_picture').innerHTML = '<img class=\"imgp3\" style=\"max-width: 70%; max-height: 100%;\" src=\"img_cw5.png\">';" +
								"document.getElementById('continue_button').setAttribute('style', 'display: block');" +
								"document.getElementById('continue_button').textContent = 'BUTTON_CONTINUE';" +
								"document.getElementById('continue_button').id = 'BUTTON_CONTINUE';" +
								"localizeHTMLTag(\"BUTTON_CONTINUE\"); }) ()");
				}else if(status.equalsIgnoreCase(UNSUPPORTED_SSID)){
					mWebView.loadUrl("javascript:( function () { " +
							"localizeHTMLTag(\"error_msg\"); }) ()");
				}else if(status.equalsIgnoreCase(UNSUPPORTED_DEVICE)){
					mWebView.loadUrl("javascript:( function () { " +
							"document.getElementById('error_msg').textContent = 'error_msg_2';" +
							"document.getElementById('error_msg').id = 'error_msg_2';" +
							"localizeHTMLTag(\"error_msg_2\"); }) ()");
				}else if(status.equalsIgnoreCase(TIMEOUTSTRING)){
					mWebView.loadUrl("javascript:( function () { " +
							"document.getElementById('status').textContent = 'Search Timeout!';" +
							"document.getElementById('body_text').textContent = 'You may configure existing cameras if their wifi addresses are configured already';" +
							"document.getElementById('continue_button').innerHTML = '<a href=\"action://continue\" id=\"BUTTON_CONTINUE\">BUTTON_CONTINUE</a>';" +
							"localizeHTMLTag(\"BUTTON_CONTINUE\"); }) ()");
					// page becomes 12 without a reload, so the injected continue link's page++
					// leads to the sync-in-progress page 13.
					page = PERFORME_SYNC_PAGE;
				}else if(status.equalsIgnoreCase(CONNECTION_REFUSED)){
					showAlert(getString(R.string.error_conn_camera_wifi), false);
					// Sends the user back to the softAP instructions page with a reverse
					// animation.
					page = SOFTAP_INFO_PAGE;
					loadVC(NavigationDirection.REVERSE);
				}
			}

			//already more than 10 secs to search, then allow skip
			if(wifiTimeoutStage == 1){
				// Stage 1 reveals the continue button and the skip message, so the user can move
				// on without a camera found.
				mWebView.loadUrl("javascript:( function () { " +
						"document.getElementById('continue_button').setAttribute('style', 'display: block');" +
						"document.getElementById('skip_msg').setAttribute('style', 'display: block'); }) ()");
			}
		}

		/**
		 * Asks the camera address for device info using credentials from resources. It counts as
		 * found when the reply contains the MAC that getCurrentWifiMac returns for the phone's
		 * current connection, or contains status code 4. Any exception counts as not found, and
		 * each call may retry inside generalHttpDigestRequest.
		 */
		private boolean checkCameraSoftAP(){
			boolean succ = false;
			try {
				String wifiName = globalData.getCurrentWifiHotSpotName(mActivity);
				Trace.d(TAG, String.format("##wifi name searching... %1$s  [%2$s]", wifiName, wifiTimeoutStage));

				String wifiMac = globalData.getCurrentWifiMac(mActivity);

				//check identify cam mac to identify SoftAP device
				DigestResponse digestResponse = generalHttpDigestRequest(STR_DEVICE_INFO_URL, getString(R.string.CAM_MAC_UNAME), getString(R.string.CAM_MAC_USER_PWD), null);
				int status = digestResponse.getResponseCode();
				Trace.w(TAG, "##checkCameraSoftAP# response code:" + status);
				String response = digestResponse.getResponse();
				Trace.w(TAG, "##checkCameraSoftAP# response::" + response);
				if (!TextUtils.isEmpty(response)){
					if(response.contains(wifiMac)) {
						succ = true;
					}else if(response.contains("<statusCode>4</statusCode>")) {
						succ = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return succ;
		}
	}


	/**
	 * Runs verifyOldPassword with the credentials typed on the login page while a busy dialog is
	 * shown.
	 */
	private class VerifyOldPasswordTask extends AsyncTask<Void, Void, Void>{

		private ArrayList<String> credentials;

		public VerifyOldPasswordTask(ArrayList<String> credentials){
			this.credentials = credentials;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utility.getInstance().displayBusyDialog(mActivity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Trace.i(TAG, "##verify old password...");
			verifyOldPassword(credentials);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utility.getInstance().dismissBusyDialog();
				}
			});
		}
	}

	/**
	 * The credentials become camUser/camPass first; null means the silent default-credential check
	 * started by MonitorWifiStartTask. An unactivated camera is activated with camPass as its
	 * password and then moved to page 9. For an activated camera, a deviceInfo request checks the
	 * credentials, and only a login-page call updates the UI.
	 */
	private void verifyOldPassword(final ArrayList<String> credentials){
		boolean succ = false;

		if(credentials != null && credentials.size()>1) {
			mActivity.camUser = credentials.get(0);
			mActivity.camPass = credentials.get(1);
		}else{
			mActivity.camUser = "admin";
			mActivity.camPass = "1234";
		}

		try {
			// Activation path: on success it shows the new password, waits 3 s, reads the LAN MAC,
			// waits 2 s more, then goes to page 9. On failure the camera's error text is shown and
			// page is left unchanged.
			if(!camActivated) {
				Trace.w(TAG, "##verifyOldPassword# camActivated:" + camActivated);
				final String activationErrMsg = doActivation();
				if(!TextUtils.isEmpty(activationErrMsg)){
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utility.getInstance().showAlert(mActivity, activationErrMsg, false);
						}
					});
				}else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String msg = getString(R.string.pwd_act_completed) + mActivity.camPass;
							Utility.getInstance().showAlert(mActivity, msg, false);
						}
					});
					Thread.sleep(3000);
					getCameraMAC();

					Thread.sleep(2000);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finActivation();
						}
					});
				}
			}else{
				// HTTP 200 from deviceInfo is the only sign that the credentials work. Any other
				// code empties camUser/camPass.
				DigestResponse digestResponse = generalHttpDigestRequest(STR_DEVICE_INFO_URL, mActivity.camUser, mActivity.camPass, null);
				int status = digestResponse.getResponseCode();
				Trace.w(TAG, "##verifyOldPassword # response code:" + status);

				if (status == HttpURLConnection.HTTP_OK){
					String response = digestResponse.getResponse();
					Trace.w(TAG, "##verifyOldPassword# success response:" + response);
					succ = true;
				}else{
					Trace.w(TAG, String.format("##verifyOldPassword# credentials for user [%1$s] doesn't work, need to reset",
							mActivity.camUser));

					//clean up mal-formatted credentials
					if(credentials == null) {
						mActivity.camUser = "";
						mActivity.camPass = "";
						return;
					}
					mActivity.camUser = "";
					mActivity.camPass = "";
				}

				//if user/pass are correct, then try to get camera LAN MAC
				if(succ) {
					getCameraMAC();
				}

				//if user/pass are correct, then update UI
				final boolean finalSucc = succ;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(credentials != null)
							verifyOldPasswordResult(finalSucc);
					}
				});
			}
		} catch (Exception ex) {
			// An exception also empties the credentials but does not update the UI, so the login
			// page stays on screen.
			ex.printStackTrace();
			Trace.w(TAG, "##verifyOldPassword # Error getting camera softap mac: " + ex.getMessage());
			mActivity.camUser = "";
			mActivity.camPass = "";
		}
	}

	private void finActivation(){
		page = SET_CAM_WIFI_PAGE;
		loadVC(NavigationDirection.FORWARD);
	}

	/**
	 * Success goes to the camera Wi-Fi page. Failure alerts and reloads the login page, so the
	 * user can retry.
	 */
	private void verifyOldPasswordResult(boolean succ){
		if(succ){
			page = SET_CAM_WIFI_PAGE;
			loadVC(NavigationDirection.FORWARD);
		}else{
			showAlert(getString(R.string.alert_incorrect_admin_details), false);
			page = LOGIN_CAM_ADMIN_PAGE;
			loadVC(NavigationDirection.FORWARD);
		}
	}

	/**
	 * True only when the current SSID starts with one of the six listed prefixes. A null or empty
	 * SSID gives false.
	 */
	private boolean unsupportedDevice(){
		boolean unsupported = false;
		String wifiName = globalData.getCurrentWifiHotSpotName(mActivity);
		if(!TextUtils.isEmpty(wifiName)) {
			if (wifiName.startsWith("TVW-1120"))
				unsupported = true;
			else if (wifiName.startsWith("TVW-3120"))
				unsupported = true;
			else if (wifiName.startsWith("TVW-1121"))
				unsupported = true;
			else if (wifiName.startsWith("TVW-3121"))
				unsupported = true;
			else if (wifiName.startsWith("RS-3130"))
				unsupported = true;
			else if (wifiName.startsWith("RS-3131"))
				unsupported = true;
		}

		return unsupported;
	}

	private void showAlert(int message, boolean exit) {
		showAlert(getResources().getString(message), exit);
	}

	/**
	 * Does nothing while the activity is finishing or an alert is already visible, so a second
	 * alert in that state is dropped. With exit true, OK blanks the WebView, stops the softAP
	 * monitor loop and closes the wizard.
	 */
	private void showAlert(final String message, final boolean exit) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isFinishing() && mAlertDialog != null && !mAlertDialog.isShowing()) {
					mDialogBuilder.setTitle(R.string.app_name);
					mDialogBuilder.setMessage(message);
					mDialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mAlertDialog.dismiss();
							if(exit){
								mWebView.loadUrl("about:blank");
								wifiTimeoutStage = 2;
								finish();
							}
						}
					});
					mAlertDialog = mDialogBuilder.create();
					mAlertDialog.show();
				}
			}
		});
	}


	/**
	 * Writes the admin password (unless skipPassword is set) and then the home Wi-Fi to the
	 * camera. An empty result starts WaitForCameraReadyTask; an error code or null shows an alert
	 * that closes the wizard.
	 */
	private class WriteToCameraTask extends AsyncTask<Void, Void, String>{

		private boolean skipPassword;

		public WriteToCameraTask(boolean skipPassword){
			this.skipPassword = skipPassword;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utility.getInstance().displayBusyDialog(mActivity);
		}

		@Override
		protected String doInBackground(Void... params) {
			return writeToCamera(skipPassword);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Utility.getInstance().dismissBusyDialog();

			Trace.d(TAG, "##writeToCamera# result: " + result);
			if(result!=null){
				if(result.equalsIgnoreCase(ERROR_CONN_CAMERA_SOFTAP)) {
					showAlert(getString(R.string.error_conn_camera_wifi), true);
				}else if(result.equalsIgnoreCase(ERROR_WRITING_CONFIG)){
					showAlert(getString(R.string.error_writing_config), true);
				}else if(result.equalsIgnoreCase("")){
					Trace.d(TAG, "##user/wifi config details successfully written to camera...");
					Trace.d(TAG, "##Check if device connected to home router...");
					// execute() runs this on AsyncTask's serial executor, unlike the other tasks,
					// which use the thread pool.
					new WaitForCameraReadyTask().execute();
				}
			}else {
				showAlert(getString(R.string.error_writing_config), true);
			}
		}

		/**
		 * Posted through the WebView so page changes and loads on the UI thread.
		 */
		private void oneCamSetupDone(){
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					page = FINISH_ONE_CAM;
					loadVC(NavigationDirection.FORWARD);
				}
			});
		}

		/**
		 * Sends a PUT with digest auth. The Wi-Fi URL uses cameraNewUser/cameraNewPass, and the
		 * admin URL still uses the current camUser/camPass. Returns "" for success, meaning an OK
		 * status string or any 200 reply, and ERROR_WRITING_CONFIG otherwise.
		 */
		private String writeConfigToCamera(String bodyText, String url, boolean finish) {
			Trace.i(TAG, "##write config to camera...");

			String success = null;
			// The URL path decides which kind of write this is, and with it the credentials used
			// and the error rules.
			boolean changePassword = url.contains("/Security/users/") ? true : false;
			boolean updateWifi = url.contains("/Network/interfaces/") ? true : false;

			try {
				// Send the put request
				DigestResponse digestResponse = generalHttpDigestRequest(url,
						updateWifi ? cameraNewUser : mActivity.camUser,
						updateWifi ? cameraNewPass : mActivity.camPass,
						bodyText, HTTP_METHOD_PUT);
				int status = digestResponse.getResponseCode();
				Trace.w(TAG, "##writeConfigToCamera# Response code:" + status);

				String response = digestResponse.getResponse();
				Trace.w(TAG, "##writeConfigToCamera# Server response:" + response);

				// Starting from "" means an empty reply on the last (finish) write, or any
				// exception during a Wi-Fi write, still counts as success.
				success = "";
				if (!TextUtils.isEmpty(response)) {
					if (response.contains("<statusString>OK</statusString>")) {
						Trace.w(TAG, "##writeConfigToCamera# SUCCESS!");

						// After a successful password change, later requests must authenticate
						// with the new credentials.
						if(changePassword){
							mActivity.camUser = cameraNewUser;
							mActivity.camPass = cameraNewPass;
							Trace.d(TAG, String.format("##update new cam login: %1$s", mActivity.camUser));
						}
					}else if (status == HttpURLConnection.HTTP_OK) {
						Trace.d(TAG, "##when write camera info - 200 return code - resp: " + response);
						if(response.equalsIgnoreCase("<>") && updateWifi){
							Trace.d(TAG, "##SUCCESS! update door bell cam wifi");
						}
					} else {
						Trace.w(TAG, "##writeConfigToCamera failed:" + response);
						success = ERROR_WRITING_CONFIG;
					}
				}else {
					Trace.w(TAG, "##put wireless info error:" + response);
					// An empty reply fails only non-final writes, which here means the admin
					// password step.
					if(!finish)
						success = ERROR_WRITING_CONFIG;
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = updateWifi ? "" : ERROR_WRITING_CONFIG;
			}

			return success;
		}

		/**
		 * The order is fixed: admin password first (stopping on error, then a 5 s pause), then
		 * Wi-Fi using the new credentials. wpaKeyLength is the raw password length, so a
		 * 12-character password sends 12. If an exception is thrown before any write finishes, the
		 * result is null.
		 */
		private String writeToCamera(boolean skipPassword){
			Trace.i(TAG, "##Write to camera...");

			String success = null;
			try {
				if(!skipPassword) {
					// Construct post the payload
					String postText = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
							"<User version=\"2.0\" xmlns=\"http://www.isapi.org/ver20/XMLSchema\">" +
							"<id>1</id>" + //ADMIN_USER_ID
							"<enableComplexPsw>false</enableComplexPsw>" +
							"<userName>%1$s</userName>" +
							"<password>%2$s</password></User>", cameraNewUser, globalData.escapedStringForXML(cameraNewPass));

					success = writeConfigToCamera(postText, STR_SET_ADMIN_URL, false);
					if(!TextUtils.isEmpty(success))
						return success;
					Thread.sleep(5000);
				}

				// Construct post the payload
				String postText = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
							"<Wireless version=\"2.0\" xmlns=\"http://www.isapi.org/ver20/XMLSchema\">" +
							"<enabled>true</enabled>" +
							"<wirelessNetworkMode>infrastructure</wirelessNetworkMode>" +
							"<channel>auto</channel>" +
							"<ssid>%1$s</ssid>" +
							"<wmmEnabled>false</wmmEnabled>" +
							"<WirelessSecurity>" +
							"<securityMode>WPA2-personal</securityMode>" +
							"<WPA>" +
							"<algorithmType>AES</algorithmType>" +
							"<sharedKey>%2$s</sharedKey>" +
							"<wpaKeyLength>%3$s</wpaKeyLength>" +
							"</WPA>" +
							"</WirelessSecurity>" +
							"</Wireless>",
						globalData.escapedStringForXML(homeRouterSSID),
						globalData.escapedStringForXML(homeRouterPass),
						homeRouterPass.length());

					success = writeConfigToCamera(postText, STR_SET_WIFI_URL, true);
					Thread.sleep(5000);
					Trace.w(TAG, "##finished all camera settings writing");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return success;
		}

		/**
		 * Shows a percentage dialog while the camera reboots, waiting until cameraReadyExpire. It
		 * then appends the camera to cameras by its LAN MAC and returns "". Any exception, for
		 * example while building that entry, returns ERROR_SOFTAP_FALLBACK_TIMEOUT.
		 */
		private class WaitForCameraReadyTask extends AsyncTask<Void, Long, String> {
			private ProgressDialog progressDialog;
			private TextView dialogMessageTV;

			/**
			 * The title/message layout is used only when a title or message is given.
			 * dialogMessageTV is kept so onProgressUpdate can rewrite the percentage.
			 */
			private ProgressDialog createProgressDialog(Activity mActivity, String title, String message, boolean cancellable) {
				ProgressDialog progressDialog = new ProgressDialog(mActivity);
				try {
					progressDialog.show();
				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
				}
				progressDialog.setCancelable(cancellable);
				if(progressDialog.getWindow() != null){
					progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				}

				if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
					progressDialog.setContentView(R.layout.progress_dialog_with_msg);

					TextView titleTV = (TextView) progressDialog.findViewById(R.id.dialogTitle);
					dialogMessageTV = (TextView) progressDialog.findViewById(R.id.dialogMsg);

					if (!TextUtils.isEmpty(title)) {
						titleTV.setVisibility(View.VISIBLE);
						titleTV.setText(title);
					} else {
						titleTV.setVisibility(View.GONE);
						titleTV.setText("");
					}

					if (!TextUtils.isEmpty(message)) {
						dialogMessageTV.setVisibility(View.VISIBLE);
						dialogMessageTV.setText(message);
					} else {
						dialogMessageTV.setVisibility(View.GONE);
						dialogMessageTV.setText("");
					}
				}
				return progressDialog;
			}

			public void displayBusyDialog(final Activity mActivity, final String title, final String message, final boolean cancellable) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							// The dialog is created once per task and shown again if it has been
							// hidden.
							if (progressDialog == null) {
								progressDialog = createProgressDialog(mActivity, title, message, cancellable);
							}

							if (mActivity != null && !mActivity.isFinishing() && progressDialog != null && !progressDialog.isShowing()) {
								progressDialog.show();
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}

			public void dismissBusyDialog() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				displayBusyDialog(mActivity, getString(R.string.dialog_rebooting_cam), "0%", false);
			}

			@Override
			protected void onProgressUpdate(Long... values) {
				super.onProgressUpdate(values);
				if(dialogMessageTV != null)
					dialogMessageTV.setText(values[0] + "%");
			}

			@Override
			protected String doInBackground(Void... params) {
				String success;

				try {
					long startTime = Calendar.getInstance().getTimeInMillis();
					cameraReadyExpire = startTime + (60000); //60 secs to reboot and check camera
					if(isDoorbell) // add another 60 secs for doorbell cam
						cameraReadyExpire += 60000;
					Trace.d(TAG, "##wait till timeout: " + (Calendar.getInstance().getTimeInMillis() + cameraReadyExpire));
					long curr = Calendar.getInstance().getTimeInMillis();
					while (true) {
						Trace.d(TAG, "##monitor device wifi...");

						//reset logout time
						UltraApp.getAppInstance().resetLogoutTimer();

						// The SSID checks below only write log lines. The loop ends only on the
						// time limits.
						String wifiName = globalData.getCurrentWifiHotSpotName(mActivity);

						//if wifiName is empty means not connected
						if(TextUtils.isEmpty(wifiName)){
							Trace.d(TAG, "##error connecting to home router...");
						}

						if (!TextUtils.isEmpty(wifiName) && wifiName.equalsIgnoreCase(initWifiSSID)) {
							Trace.d(TAG, "##device connected to initial home router...");
						}

						if (!TextUtils.isEmpty(wifiName) && !wifiName.equalsIgnoreCase(softAPSSID)) {
							Trace.d(TAG, "##device connected to other home router...");
						}

						//stop waiting after 600 secs at most
						if (Calendar.getInstance().getTimeInMillis() - startTime > 600000) {
							Trace.d(TAG, "##SoftAP fallback timeout, check if entered config details are valid...");
							break;
						}

						// Elapsed time as a percentage of the window from curr to
						// cameraReadyExpire. Example: 30 s into a 60 s window gives
						// 30000*100/60000 = 50, and for a doorbell's 120 s window it gives 25.
						final long pct = (int)((Calendar.getInstance().getTimeInMillis() - curr) * 100 / (cameraReadyExpire - curr));
						Trace.d(TAG, "##pct: " + (pct));

						publishProgress(pct);

						// In the loop the expiry check runs after publishing, so the last update
						// can go past 100 before the loop ends.
						if (Calendar.getInstance().getTimeInMillis() > cameraReadyExpire)
							break;

						Thread.sleep(2000);
					}

					//record the configured camera by its LAN MAC
					String lmac = lanMAC.replace(":", "").toUpperCase();
					success = "";
					JSONObject cameraDetails = new JSONObject();
					cameraDetails.put("MAC", lmac);
					cameraDetails.put("IP", "0.0.0.0");
					cameraDetails.put("NAME", String.format(getString(R.string.pic_opt_camera) + " %1$s", (cameras.size() + 1)));
					cameras.add(cameraDetails);
				} catch (Exception ex) {
					ex.printStackTrace();
					success = ERROR_SOFTAP_FALLBACK_TIMEOUT;
				}
				Trace.i(TAG, "##one cam setup done # cameras list:[[" + String.valueOf(cameras) + "]]");

				return success;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				dismissBusyDialog();
				Trace.d(TAG, "##WaitForCameraReadyTask# result: " + result);
				if (result != null) {
					if (result.equalsIgnoreCase(ERROR_CONN_CAMERA_SOFTAP)) {
						showAlert(getString(R.string.error_conn_camera_wifi), true);
					} else if (result.equalsIgnoreCase("")) {
						Trace.d(TAG, "##Camera setup done, sync camera to ZeroWire...");
						oneCamSetupDone();
					} else if (result.equalsIgnoreCase(ERROR_SOFTAP_FALLBACK_TIMEOUT)) {
						Trace.d(TAG, "##Camera setup aborted, waiting for home router timeout...");
						showAlert(getString(R.string.home_router_timeout), true);
					}else {
						Trace.d(TAG, "##default else case, it should not execute at any case...");
						oneCamSetupDone();
					}
				} else {
					showAlert(getString(R.string.error_conn_camera_wifi), true);
				}
			}
		}
	}

	/**
	 * cancel(true) interrupts each task's worker thread, and AsyncTask then skips onPostExecute
	 * for cancelled tasks. The broadcast lets listeners reload site data after the wizard closes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[]{monitorWifiStartTask, writeToCameraTask, verifyOldPasswordTask, queryCamerasTask,
				renameCameraTask, zerowireCameraSyncTask, writeWiFiToPanelTask, connectionInfoFromHubTask})
			if (task != null) task.cancel(true);
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.melvodex.ultraconnect.UPDATE_SITEDATA"));
	}

	/**
	 * Sends the router credentials to the hub. It then tries up to 6 logins with 10 s waits (about
	 * 60 s), stopping at the first one that returns no error. If every attempt fails, needRelogin
	 * is set.
	 */
	private class WriteWiFiToPanelTask extends AsyncTask<Void, Void, Boolean>{

		private String wifiSSID;
		private String wifiPass;

		public WriteWiFiToPanelTask(String wifiSSID, String wifiPass){
			this.wifiSSID = wifiSSID;
			this.wifiPass = wifiPass;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utility.getInstance().displayBusyDialog(mActivity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// If the hub rejects the credentials, no login retry is tried and the task returns
			// false at once.
			boolean result = APIManager.putWiFiCredentials(mSiteId, wifiSSID, wifiPass);

			if(result){
				String loginError = null;
				int itr = 0;
				while(itr<6){
					Trace.d(TAG, "##Wifi details written to the HUB, try re-login - itr:" + itr);
					itr++;

					//reset logout time
					UltraApp.getAppInstance().resetLogoutTimer();

					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					String loginResult = APIManager.getInstance().loginSite(mSite, null, mSite.getPanelPin());
					String defErr = getString(R.string.err_bad_response);
					loginError = APIManager.getError(loginResult, defErr);

					if(loginError == null){
						Trace.d(TAG, "##Re-login to panel - no error, success....");
						break;
					}else{
						Trace.d(TAG, "##Re-login to panel - received error, failure...");
					}
				}

				if(loginError!=null)
					needRelogin = true;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean written) {
			super.onPostExecute(written);
			Utility.getInstance().dismissBusyDialog();
			// Both outcomes move one page forward; on failure this happens only after the user
			// acknowledges the alert.
			if(written){
				page++;
				allowBack = true;
				loadVC(NavigationDirection.FORWARD);
			}else {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
				dialogBuilder.setCancelable(false);
				dialogBuilder.setTitle(R.string.app_name);
				dialogBuilder.setMessage(getString(R.string.error_writing_wifi_details));
				dialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						page++;
						allowBack = true;
						loadVC(NavigationDirection.FORWARD);
					}
				});
				final AlertDialog alertDialog = dialogBuilder.create();
				if(!mActivity.isFinishing())
					alertDialog.show();
			}
		}
	}

	/**
	 * Checks that every camera in the hub's list returns stream settings through its cproxy,
	 * retrying for up to 120 s. It returns null when every camera passed, when the site has no
	 * serial number, or on an exception, and each of these leads to page 17. Otherwise it returns
	 * the ":"-joined MACs that passed, which leads to page 16.
	 */
	private class QueryCamerasTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utility.getInstance().displayBusyDialog(mActivity, null, getString(R.string.test_cam_conn));
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				long expire = Calendar.getInstance().getTimeInMillis() + (120000);
				JSONObject cameraList = APIManager.getCameraList(mSiteId);
				Trace.d(TAG, "##QueryCameras - remote camera list:" + cameraList);
				String goodCams = "";
				// The stream URL needs the site serial. Without one the check is skipped and the
				// flow goes straight to the done page.
				if (TextUtils.isEmpty(mSite.getSerialNumber())) {
					return null;
				}

				while(Calendar.getInstance().getTimeInMillis() < expire) {
					boolean succ = true;

					if (cameraList != null) {
						JSONArray remoteCameras = cameraList.optJSONArray("cameras");
						if (remoteCameras != null && remoteCameras.length() > 0) {
							for (int idx = 0; idx < remoteCameras.length(); idx++) {
								JSONObject remoteCamera = remoteCameras.optJSONObject(idx);
								// An entry carrying an error marks the round as failed and fetches
								// the list again. The loop still walks the rest of the array it
								// started with.
								if (remoteCamera.has("error")) {
									succ = false;
									cameraList = APIManager.getCameraList(mSiteId);
									continue;
								}

								// goodCams is a string such as ":AABB:CCDD" built from passed
								// MACs. A camera already in it is skipped without counting as a
								// failure.
								String camera_mac = remoteCamera.optString("MAC");
								//ignore duplicates
								if (TextUtils.isEmpty(camera_mac) || goodCams.contains(camera_mac))
									continue;

								String vkey = remoteCamera.optString("vkey");
								String cproxy = remoteCamera.optString("cproxy");

								if (TextUtils.isEmpty(camera_mac) || TextUtils.isEmpty(vkey) || TextUtils.isEmpty(cproxy)) {
									succ = false;
									continue;
								}

								// The cproxy host, the vkey, the MAC and the site serial together
								// address one camera's stream settings.
								String url = String.format("https://%1$s/cproxy/1.0/settings/stream?webkey=%2$s&MAC=%3$s&id=%4$s", cproxy, vkey, camera_mac, mSite.getSerialNumber());
								JSONObject result = APIManager.queryStreamSettings(url);
								Thread.sleep(1000);
								if (result != null && result.has("error")) {
									succ = false;
									cameraList = APIManager.getCameraList(mSiteId);
									Trace.d(TAG, "##streaming settings error: " + result);
									Trace.d(TAG, "##refresh cam list: " + cameraList);
									continue;
								}
								Trace.d(TAG, "##streaming settings: " + result);
								goodCams += ":" + camera_mac;
							}
						} else {
							succ = false;
							cameraList = APIManager.getCameraList(mSiteId);
						}
					} else {
						succ = false;
						cameraList = APIManager.getCameraList(mSiteId);
					}

					// A round succeeds when no entry failed. Cameras that passed in earlier rounds
					// are skipped, so once all have passed the next round returns null.
					if (succ) {
						Thread.sleep(1000);
						return null;
					} else {
						Thread.sleep(2000);
					}
				}

				return goodCams;
			}catch(Exception ex){
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String goodCameras) {
			super.onPostExecute(goodCameras);
			Utility.getInstance().dismissBusyDialog();
			if(goodCameras == null){
				page = DONE_PAGE;
			}else {
				ArrayList<JSONObject> checkedCameras = new ArrayList<>();
				for (int idx = 0; idx < cameras.size(); idx++) {
					JSONObject cam = cameras.get(idx);
					if(cam.has("MAC")) {
						if (goodCameras.contains(cam.optString("MAC"))) {
							checkedCameras.add(cam);
						} else {
							try {
								JSONObject unreachableCam = new JSONObject(cam.toString());
								unreachableCam.put("REMOTE_CONN", false);
								checkedCameras.add(unreachableCam);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				cameras = new ArrayList<>(checkedCameras);

				page = CAMERAS_STATUS_PAGE;
			}

			loadVC(NavigationDirection.FORWARD);
		}
	}


	/**
	 * Renames the camera on the hub by its 1-based position, then updates the link text on the
	 * list page.
	 */
	private class RenameCameraTask extends AsyncTask<Void, Void, Boolean>{

		private String newName;

		public RenameCameraTask(String newName){
			this.newName = newName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utility.getInstance().displayBusyDialog(mActivity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// currRenamingCamIndex is 0-based, so one is added here to match the 1-based numbering
			// used for the hub call.
			return APIManager.renameCamera(newName, (currRenamingCamIndex+1), mSiteId);
		}

		@Override
		protected void onPostExecute(Boolean renameResult) {
			super.onPostExecute(renameResult);
			Utility.getInstance().dismissBusyDialog();
			// An empty name marks a failed rename, and renameCameraDone shows the failure alert
			// for it.
			if(!renameResult)
				newName = "";
			renameCameraDone(newName);
		}

		private void renameCameraDone(String newName){
			if(newName.length()<=0)
				showAlert(getString(R.string.alert_rename_cam_failed), false);
			else{
				// childNodes[1] of the camera div is its first section, and that section's
				// childNodes[1] is the edit link from CAMERA_TEMPLATE. The new name is escaped for
				// the JavaScript string.
				String renameEval = String.format("document.getElementById('camera_%1$s').childNodes[1].childNodes[1].text = '%2$s ✏️';",
						(currRenamingCamIndex + 1), escapeJsString(newName));
				mWebView.loadUrl("javascript:( function () { " + renameEval + " } ) ()");
			}
		}
	}

	/**
	 * Opens a dialog with a text field prefilled with the current name. Done starts
	 * RenameCameraTask unless one is running, and Cancel closes the dialog.
	 */
	private void showAlertToEditName(String message, String camOldName) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
		LinearLayout parentLayout = new LinearLayout(mActivity);

		final EditText editText = new EditText(mActivity);
		editText.setHint("Camera name");
		editText.setText(camOldName);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		layoutParams.setMargins(15, 10, 15, 10);
		editText.setLayoutParams(layoutParams);
		parentLayout.addView(editText);

		dialogBuilder.setView(parentLayout);
		dialogBuilder.setTitle(R.string.app_name);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (renameCameraTask == null || !renameCameraTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					renameCameraTask = new RenameCameraTask(editText.getText().toString());
					renameCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});

		dialogBuilder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		final AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Triggers hub camera discovery, then polls the camera list every 2 s. Polling stops once the
	 * configured camera's MAC is listed and the "dis" flag is 0, at the time limit, or on a failed
	 * fetch. The result is [Boolean triggered, last list or null].
	 */
	private class ZeroWireCameraSyncTask extends AsyncTask<Void, Void, Object[]>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * With no LAN MAC known, every list counts as found, so only the discovery flag is waited
		 * on. Otherwise the MAC is compared in upper case with its colons removed.
		 */
		private boolean foundCameraMac(JSONArray remoteCameras){
			boolean found = false;
			if(TextUtils.isEmpty(mActivity.lanMAC))
				found = true;
			else{
				try {
					String lmac = mActivity.lanMAC.replace(":", "").toUpperCase();
					if(remoteCameras!=null){
						for (int idx = 0; idx < remoteCameras.length(); idx++) {
							String camera_mac = remoteCameras.getJSONObject(idx).optString("MAC");

							if(camera_mac.equalsIgnoreCase(lmac)){
								found = true;
								break;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return found;
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			JSONObject cameraList;
			Object[] resultCatcher = new Object[2];
			boolean result = APIManager.triggerCameraDiscovery(mSiteId);
			resultCatcher[0] = result;
			resultCatcher[1] = null;

			if(result) {
				boolean discovering = false;
				int discoveryFlag;
				// The limit is counted in seconds and decremented by the 2 s sleep. 60 allows 31
				// fetches before it drops below 0.
				int timeout = 60; //1 min max
				if(isDoorbell)
					timeout = 120; //2 mins

				while (true) {
					//reset logout time
					UltraApp.getAppInstance().resetLogoutTimer();

					cameraList = APIManager.getCameraList(mSiteId);
					Trace.i(TAG, "##doInBackground# remote camera list:\n" + cameraList);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// The break comes after the fetch, so the list from the last fetch is still
					// returned on timeout.
					timeout -= 2;
					Trace.d(TAG, "####Get camera list - time left: " + timeout);
					if(timeout < 0) {
						Trace.d(TAG, "##Get camera list - timeout...");
						break;
					}

					if(cameraList==null){
						Trace.d(TAG, "##Get Camera list - Error response...");
						break;
					}

					// While the new camera's MAC is missing, the "dis" flag is not checked and
					// polling continues.
					if(!foundCameraMac(cameraList.optJSONArray("cameras")))
						continue;
					discovering = false;
					if (cameraList != null && cameraList.has("dis")) {
						discoveryFlag = cameraList.optInt("dis");
						discovering = discoveryFlag!=0 ? true : false;
					}
					if(!discovering)
						break;
				}

				if(!discovering)
					Trace.d(TAG, "##Discovery process ends");
				// The list from the last fetch, which may be from a timed-out round.
				resultCatcher[1] = cameraList;
			}

			return resultCatcher;
		}

		/**
		 * When discovery was triggered and a list came back, cameras is rebuilt from it, but only
		 * if its cameras array is non-empty. Entries without a MAC or ip are skipped. REMOTE_CONN
		 * is true when the entry has no error text, and the list page 14 is then loaded.
		 */
		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);

			if(result != null && result.length==2){
				Trace.i(TAG, "##ZeroWireCameraSyncTask# result[0]:" + result[0] + " | " + "result[1]:" + result[1]);
				if((Boolean)result[0] && result[1] != null) {
					JSONObject cameraList = (JSONObject)result[1];
					Trace.d(TAG, "##remote camera list: " + cameraList);

					if(cameraList != null){
						JSONArray remoteCameras = cameraList.optJSONArray("cameras");
						if (remoteCameras != null && remoteCameras.length() > 0) {
							cameras.clear();

							for (int idx = 0; idx < remoteCameras.length(); idx++) {
								JSONObject remoteCamera = remoteCameras.optJSONObject(idx);
								String camera_mac = remoteCamera.optString("MAC");
								String ip = remoteCamera.optString("ip");
								String name = remoteCamera.optString("name");
								// The default name counts only the cameras accepted so far, so
								// skipped entries do not leave gaps in the numbering.
								String tname = String.format(getString(R.string.pic_opt_camera) + " %1$s", (cameras.size() + 1));

								//if name field is empty, then put default name
								if(name.length()<=0)
									name = tname;

								if(TextUtils.isEmpty(camera_mac) || TextUtils.isEmpty(ip) || TextUtils.isEmpty(name))
									continue;

								JSONObject cameraDetails = new JSONObject();
								try {
									cameraDetails.put("MAC", camera_mac);
									cameraDetails.put("IP", ip);
									cameraDetails.put("NAME", name);
									cameraDetails.put("REMOTE_CONN", TextUtils.isEmpty(remoteCamera.optString("error")));
									cameras.add(cameraDetails);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						uiCameraScanDone(false);
					}
				}else
					uiCameraScanDone(true);
			}
		}

		/**
		 * On error, page becomes 12 while page 13 stays on screen, so the next action is worked
		 * out from the sync page.
		 */
		private void uiCameraScanDone(boolean err){
			if(err) {
				page = PERFORME_SYNC_PAGE;
				showAlert(R.string.camera_list_err_msg, false);
			}else {
				page = CAMERAS_LIST_PAGE;
				loadVC(NavigationDirection.FORWARD);
			}
		}
	}

	private final String HTTP_METHOD_PUT = "PUT";

	/**
	 * Escapes text for a single-quoted JavaScript string inside a javascript: URL. Quotes,
	 * backslashes and line breaks (including U+2028/U+2029) would otherwise end or break the
	 * literal, and '<' becomes \x3c. '%' becomes \x25 because the URL text is percent-decoded, so
	 * "it's 50%" becomes it\'s 50\x25.
	 */
	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\x3c"); break;
				case '%': sb.append("\\x25"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Performs the activation handshake. It POSTs the public-key modulus to the challenge URL,
	 * decrypts the returned key with the private key, encrypts part of that key and camPass with
	 * it, and PUTs the hex result to the activate URL. It returns null on success, otherwise an
	 * error message with a suffix: [1] no key element, [2] empty key, [3] empty reply, or the
	 * camera's body or the exception text.
	 */
	private String doActivation(){
		Trace.d(TAG, "##doActivation# not activated");
		String activationError;
		try {
			// Construct post the payload
			String publicKeyB64Str = Base64.encodeToString(fileEncryptionManager.getPublicKeyModulesBytes(), Base64.DEFAULT).replaceAll("\n","");
			Trace.e(TAG, "##publicKeyB64Str.length: " + publicKeyB64Str.length());

			String pubkeyxml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PublicKey><key>%1$s</key></PublicKey>", publicKeyB64Str);

			URL challengeUrl = new URL(STR_CHALLENGE_URL);
			Trace.d(TAG, "##challengeUrl: " + challengeUrl);

			HttpURLConnection httpCon = (HttpURLConnection) challengeUrl.openConnection();
			httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpCon.setRequestProperty("Accept", "*/*");
			httpCon.setRequestMethod("POST");
			httpCon.setReadTimeout(10000);
			httpCon.setDoOutput(true);

			OutputStream os = httpCon.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(pubkeyxml);
			writer.flush();

			Trace.w(TAG, "##challenge# body content:\n" + "[" + pubkeyxml + "]");

			writer.close();
			os.close();

			// getOutputStream has already opened the connection, so this connect() call does not
			// open a second one.
			httpCon.connect();

			int status = httpCon.getResponseCode();
			Trace.w(TAG, "##challenge# Response code:" + status);

			if (status == HttpURLConnection.HTTP_OK) {
				String responseString = globalData.readStream(httpCon.getInputStream());
				Trace.w(TAG, "##challenge# Response:" + responseString);

				// Parse the XML response for the key
				Pattern pattern = Pattern.compile("<key>(.*)</key>");
				// The key is taken from the first <key> element in the reply text.
				Matcher matcher = pattern.matcher(responseString);

				if (matcher.find()) {
					String challenge = matcher.group(1);

					if(TextUtils.isEmpty(challenge)) {
						activationError = getString(R.string.cam_activation_error) + "[2]";
					}else {
						Trace.d(TAG, "##challenge ret: " + challenge);
						// The challenge arrives as URL-safe Base64 whose decoded text is a hex
						// string.
						String hexChallenge = new String(Base64.decode(challenge, Base64.URL_SAFE), "UTF-8");
						Trace.d(TAG, "##challenge ret B64 & Hex decoded: " + hexChallenge);

						byte[] mdr = convertHexToBytes(hexChallenge);
						Trace.d(TAG, "##mdr: " + mdr.length);
						byte[] decryptedBlock = fileEncryptionManager.decryptByPrivateKey(mdr);
						// Only the last 32 bytes of the decrypted block are kept. They are read as
						// 32 hex characters.
						byte[] decret = ArrayUtils.subarray(decryptedBlock, decryptedBlock.length - 32, decryptedBlock.length);
						Trace.d(TAG, "##decret.length: " + decret.length);

						String decstr = new String(decret, "UTF-8");
						Trace.e(TAG, "##decstr: " + decstr.length() + " || " + decstr);
						// 32 hex characters become 16 bytes, which serve as the AES key.
						byte[] decdata = convertHexToBytes(decstr);
						Trace.e(TAG, "##decdata: " + decdata.length);

						// padZeros extends the password with zero bytes to 16. validNewPass caps a
						// new password at 15 characters, so an 8-character password becomes 8
						// bytes plus 8 zeros, one AES block.
						byte[] ppwd = padZeros(mActivity.camPass.getBytes("UTF-8"), 16);

						String iv16 = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
						byte[] iv = iv16.getBytes("UTF-8");

						Trace.d(TAG, "##==============================");

						// NoPadding needs input lengths in whole 16-byte blocks, which the
						// 16-character substring and the padded password provide.
						String algorithm = "AES/CBC/NoPadding";
						AESCipher aesCipher = AESCipher.getInstance(algorithm);

						SecretKey secretKey = new SecretKeySpec(decdata, 0, decdata.length, "AES");
						CipherTextIv firstP_cipher = aesCipher.encryptString(iv, decstr.substring(0, 16), secretKey);
						Trace.d(TAG, "##firstP_cipher length: " + firstP_cipher.getCipherText().length);
						byte[] firstP;
						// Both ciphertexts are cut to their first 16 bytes, so es ends up as 32 +
						// 32 = 64 hex characters.
						if(firstP_cipher.getCipherText().length > 16){
							firstP = Arrays.copyOfRange(firstP_cipher.getCipherText(), 0, 16);
						}else{
							firstP = firstP_cipher.getCipherText();
						}

						CipherTextIv epwd_cipher = aesCipher.encrypt(iv, ppwd, secretKey);
						Trace.d(TAG, "##epwd_cipher length: " + epwd_cipher.getCipherText().length);
						byte[] epwd;
						if(epwd_cipher.getCipherText().length > 16){
							epwd = Arrays.copyOfRange(epwd_cipher.getCipherText(), 0, 16);
						}else{
							epwd =  epwd_cipher.getCipherText();
						}

						if(firstP == null || epwd == null) {
							Trace.d(TAG, "##firstP && epwd are empty...");
							activationError = getString(R.string.cam_activation_error) + "[2]";
						}else {
							String es = "";

							es += convertBytesToHex(firstP);
							Trace.d(TAG, "##es: " + es.length() + " || " + es);

							es += convertBytesToHex(epwd);
							Trace.d(TAG, "##es: " + es.length() + " || " + es);

							String topost = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
											"<ActivateInfo version=\"2.0\" xmlns=\"http://www.isapi.org/ver20/XMLSchema\">" +
											"<password>%1$s</password></ActivateInfo>",
									Base64.encodeToString(es.getBytes("UTF-8"), Base64.DEFAULT).replaceAll("\n", ""));

							Trace.w(TAG, "##activate# body content-start:\n" + "[" + topost + "]");

							URL activationUrl = new URL(STR_SET_ACT_URL);
							Trace.d(TAG, "##activationUrl: " + activationUrl);

							HttpURLConnection activationCon = (HttpURLConnection) activationUrl.openConnection();
							activationCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							activationCon.setRequestProperty("Accept", "*/*");
							activationCon.setRequestMethod(HTTP_METHOD_PUT);
							activationCon.setReadTimeout(10000);
							activationCon.setDoOutput(true);

							OutputStream activationOs = activationCon.getOutputStream();
							BufferedWriter activationWriter = new BufferedWriter(new OutputStreamWriter(activationOs, "UTF-8"));
							activationWriter.write(topost);
							activationWriter.flush();

							Trace.w(TAG, "##activate# body content:\n" + "[" + topost + "]");

							activationWriter.close();
							activationOs.close();

							activationCon.connect();

							int activationStatus = activationCon.getResponseCode();
							Trace.w(TAG, "##activate# Response code:" + activationStatus);

							if (activationStatus == HttpURLConnection.HTTP_OK) {
								String activationResponse = globalData.readStream(activationCon.getInputStream());
								Trace.w(TAG, "##activation# Response:" + activationResponse);

								if(!TextUtils.isEmpty(activationResponse)){
									// Only a reply containing status code 1 counts as activated.
									// Any other non-empty body is shown to the user as part of the
									// error.
									if(activationResponse.contains("<statusCode>1</statusCode>")) {
										activationError = null;
									}else{
										activationError = getString(R.string.cam_activation_error) + activationResponse;
									}
								}else{
									activationError = getString(R.string.cam_activation_error) + "[3]";
								}
							} else {
								String activationResponse = globalData.readStream(activationCon.getErrorStream());
								Trace.w(TAG, "## failed activation# Response:" + activationResponse);
								activationError = getString(R.string.cam_activation_error) + activationResponse;
							}
						}
					}
				} else {
					activationError = getString(R.string.cam_activation_error) + "[1]";
				}
			} else {
				String responseString = globalData.readStream(httpCon.getErrorStream());
				Trace.w(TAG, "## failed activation# Response:" + responseString);
				activationError = getString(R.string.cam_activation_error) + responseString;
			}
		}catch (Exception ex){
			ex.printStackTrace();
			activationError = getString(R.string.cam_activation_error) + ex.getMessage();
		}

		return activationError;
	}

	/**
	 * Appends zero bytes until the array reaches length. Input already that long or longer is
	 * returned unchanged.
	 */
	private byte[] padZeros(byte[] input, int length){
		ByteArrayOutputStream ppwdos = new ByteArrayOutputStream();
		try{
			ppwdos.write(input);
			String s = new String(new char[]{'\0'});
			while(ppwdos.toByteArray().length<length){
				ppwdos.write(s.getBytes("UTF-8"));
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}

		return ppwdos.toByteArray();
	}

	/**
	 * Two lowercase hex digits per byte; the formatter treats negative bytes as 0 to 255, so
	 * {0x0A, (byte)0xFF} gives "0aff".
	 */
	public String convertBytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);

		for(byte b: bytes) {
			sb.append(String.format("%02x", b));
		}

		return sb.toString();
	}

	/**
	 * Reads two hex digits per byte, so "0aff" gives {10, -1}. Input of odd length throws on the
	 * last pair.
	 */
	public byte[] convertHexToBytes(String hex) {
		int len = hex.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * GET shortcut with no body.
	 */
	private DigestResponse generalHttpDigestRequest(String url, String user, String pass, String body){
		return generalHttpDigestRequest(url, user, pass, body, null);
	}

	/**
	 * synchronized on the activity, so camera requests from different tasks run one at a time and
	 * share execCount. Any non-200 result, including -1 when an exception is thrown, calls this
	 * method again until execCount reaches RETRY_COUNT. That makes up to four attempts, and the
	 * last one's response is returned.
	 */
	private synchronized DigestResponse generalHttpDigestRequest(String urlStr, String user, String pass, String body, String method){
		Trace.d(TAG, "##http digest request - current execution: " + execCount);
		// The response starts as null with code -1, so a request that throws is reported as code
		// -1.
		DigestResponse digestResponse = new DigestResponse();
		digestResponse.setResponse(null);
		digestResponse.setResponseCode(-1);

		HttpURLConnection httpCon = null;
		try {
			if(TextUtils.isEmpty(method))
				method = "GET";

			URL url = new URL(urlStr);
			Trace.d(TAG, "##http digest request - URL: [" + url + "] user: [" + user + "]");

			httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpCon.setRequestMethod(method);
			httpCon.setConnectTimeout(20000);
			httpCon.setReadTimeout(10000);

			HttpDigestAuth httpDigestAuth = new HttpDigestAuth();
			// tryAuth returns the connection to use from here on, which may not be the one passed
			// in.
			httpCon = httpDigestAuth.tryAuth(httpCon, user, pass, method);

			// A body is written only for POST or PUT, and only when it is non-empty.
			if(!TextUtils.isEmpty(body) && (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase(HTTP_METHOD_PUT))) {
				httpCon.setDoOutput(true);
				OutputStream os = httpCon.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(body);
				writer.flush();

				Trace.w(TAG, "##http digest request# body content length:" + body.length());

				writer.close();
				os.close();
			}

			httpCon.connect();

			int status = httpCon.getResponseCode();
			digestResponse.setResponseCode(status);
			Trace.w(TAG, "##http digest request# response code:" + status);

			// The body is read from the error stream for non-200 codes, so callers still see the
			// camera's error text.
			if (status == HttpURLConnection.HTTP_OK) {
				Trace.d(TAG, "##http digest request# success response");
				digestResponse.setResponseInputStream(httpCon.getInputStream());
				String response = globalData.readStream(digestResponse.getResponseInputStream());
				digestResponse.setResponse(response);
				Trace.w(TAG, "##http digest request# response::" + response);
			}else{
				Trace.d(TAG, "##http digest request# error response");
				digestResponse.setResponseInputStream(httpCon.getErrorStream());
				String response = globalData.readStream(digestResponse.getResponseInputStream());
				digestResponse.setResponse(response);
				Trace.w(TAG, "##http digest request# error response::" + response);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(httpCon != null)
				httpCon.disconnect();
		}

		//retry the request up to RETRY_COUNT times
		if(digestResponse.getResponseCode() != HttpURLConnection.HTTP_OK){
			// The recursion happens inside the synchronized method; Java monitors are reentrant,
			// so the recursive call does not block on itself.
			if(execCount < RETRY_COUNT){
				execCount++;
				digestResponse = generalHttpDigestRequest(urlStr, user, pass, body, method);
			}else
				execCount = 0;
		}else
			execCount = 0;

		return digestResponse;
	}

	/**
	 * Reads the camera's LAN MAC from deviceInfo using camUser/camPass. lanMAC is reset to ""
	 * first, so a failed lookup leaves it empty, and ZeroWireCameraSyncTask then does not wait for
	 * a MAC.
	 */
	private void getCameraMAC(){
		Trace.i(TAG, "##get camera Mac...");
		try {
			lanMAC = "";
			DigestResponse digestResponse = generalHttpDigestRequest(STR_DEVICE_INFO_URL, camUser, camPass, null);
			int status = digestResponse.getResponseCode();
			Trace.w(TAG, "##getCameraMAC # response code:" + status);

			if (status == HttpURLConnection.HTTP_OK) {
				String responseString = digestResponse.getResponse();

				if(!TextUtils.isEmpty(responseString)) {
					Pattern pattern = Pattern.compile("<Lan_macAddress>(.*)</Lan_macAddress>");
					Matcher matcher = pattern.matcher(responseString);

					if (matcher.find()) {
						// The MAC is stored in lower case. WaitForCameraReadyTask and
						// foundCameraMac later change it to upper case without colons.
						lanMAC = matcher.group(1).toLowerCase();
					}
				}
				Trace.w(TAG, "##getCameraMAC # LAN MAC:" + lanMAC);
			}else{
				Trace.w(TAG, "##getCameraMAC # default admin/1234 doesn't work, need to reset");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Trace.w(TAG, "##getCameraMAC # Error getting camera softap mac: " + ex.getMessage());
		}
	}

	/**
	 * A 200 reply with a body means activated unless it contains <Activated>false</Activated>. A
	 * 200 reply with an empty body leaves the field as it was, and any other code or an exception
	 * sets false.
	 */
	private boolean checkCamActivated(){
		Trace.i(TAG, "##check camera activated....");
		try {

			DigestResponse digestResponse = generalHttpDigestRequest(STR_ACT_URL, getString(R.string.CAM_MAC_UNAME), getString(R.string.CAM_MAC_USER_PWD), null);
			int status = digestResponse.getResponseCode();
			Trace.w(TAG, "##checkCamActivated# response code:" + status);

			if (status == HttpURLConnection.HTTP_OK){
				String response = digestResponse.getResponse();
				Trace.w(TAG, "##checkCamActivated# response::" + response);
				if (!TextUtils.isEmpty(response)){
					if(response.contains("<Activated>false</Activated>")){
						camActivated = false;
					}else{
						camActivated = true;
					}
				}
			}else{
				camActivated = false;
				Trace.w(TAG, "##check cam activated error: status code:" + status);
			}

		} catch (Exception e) {
			e.printStackTrace();
			camActivated = false;
			Trace.w(TAG, "##check cam activated error: " + e.getMessage());
		}
		return camActivated;
	}

	/**
	 * A new password is valid only with 8 to 15 characters, at least two character classes and
	 * only allowed characters. "abcdefgh" fails with one class, while "abcdefg1" passes with two.
	 */
	private boolean validNewPass(String password){
		boolean valid = false;

		if(TextUtils.isEmpty(password) || password.length() > 15 || password.length() < 8)
			return valid;

		boolean isPwdLevelMet = validatePwdLevel(password);
		Trace.d(TAG, "##is password level met: " + isPwdLevelMet);

		boolean isValidChar = validatePwdChars(password);
		Trace.d(TAG, "##is valid char: " + isValidChar);

		if(isPwdLevelMet && isValidChar)
			valid = true;

		return valid;
	}

	/**
	 * Counts how many classes appear among upper case, lower case, the listed symbols including
	 * space, and digits. Two or more counts as enough.
	 */
	public boolean validatePwdLevel(String password){
		boolean valid = false;

		if(!TextUtils.isEmpty(password)) {
			int level = 0;
			if (password.matches(".*[A-Z].*"))
				level ++;

			if (password.matches(".*[a-z].*"))
				level++;

			if (password.matches(".*[_*&@/$\\-,.?: ].*"))
				level++;

			if (password.matches(".*\\d.*"))
				level++;

			Trace.d(TAG, "##Password level: " + level);
			if(level >= 2)
				valid = true;
		}

		return valid;
	}

	/**
	 * Every character must appear in the allowed set, so any other character, such as '#' or '!',
	 * makes the password invalid. Empty input is also invalid.
	 */
	private boolean validatePwdChars(String password){
		boolean valid = false;

		if(!TextUtils.isEmpty(password)) {
			String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ:_-,.*&@/$?:_ ";
			for(char ch: password.toCharArray()) {
				if(!chars.contains(String.valueOf(ch))){
					Trace.d(TAG, "##Invalid char entered: " + ch);
					return valid;
				}
			}
			valid = true;
		}

		return valid;
	}
}
