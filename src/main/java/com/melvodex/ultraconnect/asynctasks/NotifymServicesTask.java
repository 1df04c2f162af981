/*
 * Registers or de-registers a device address at the notify server for one site, on a background
 * thread. The UI-thread hooks record whether the device is online and report the start and the
 * result to the activity when it implements NotifyServicesCallback. Before any notify call,
 * getSessionInfo may fill in the webkey and notify server from the relay server. Every path hands
 * a JSON string or null to onPostExecute, and JSON error responses use code -999.
 */
package com.melvodex.ultraconnect.asynctasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.listeners.NotifyServicesCallback;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Notifym;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

/**
 * Registers or de-registers this device (push or sms) for notifications at the notify server.
 */
public class NotifymServicesTask extends AsyncTask<Boolean, Integer, String> {

  /**
   * Log tag for the Trace calls, taken from the class name.
   */
  private String TAG = NotifymServicesTask.class.getSimpleName();

  @SuppressLint("StaticFieldLeak")
  private Activity mActivity;
  private String mWebkey;
  private String mNotifyServer;
  private Site mSite;
  private String mPanelPin;
  /**
   * Defaults to false unless a constructor that takes deRegister sets it.
   */
  private boolean mDeRegister;
  /**
   * Set on the UI thread in onPreExecute and read later by doInBackground.
   */
  private boolean isOnline;
  private String mSmsNumber;
  private String defError;
  private GlobalData globalData;
  /**
   * Only the last constructor sets this, so it is false for every other constructor.
   */
  private boolean deRegBoth;

  public NotifymServicesTask(Activity activity, String webkey, String notifyServer, Site site, String panelPin) {
    this.mActivity = activity;
    this.mWebkey = webkey;
    this.mNotifyServer = notifyServer;
    this.mSite = site;
    this.mPanelPin = panelPin;

    globalData = GlobalData.getGlobalData();
    // Fallback message passed to APIManager.getError when the session response is checked.
    defError = mActivity.getString(R.string.err_bad_response);
    mDeRegister = false;
  }

  public NotifymServicesTask(Activity activity, String webkey, String notifyServer, Site site, String panelPin, boolean deRegister) {
    this(activity, webkey, notifyServer, site, panelPin);
    this.mDeRegister = deRegister;
  }

  public NotifymServicesTask(Activity activity, String webkey, String notifyServer, Site site, String panelPin, boolean deRegister, String smsNumber) {
    this(activity, webkey, notifyServer, site, panelPin, deRegister);
    this.mSmsNumber = smsNumber;
  }

  /*Deregister for sms as well as push notification registration if available.*/
  public NotifymServicesTask(Activity activity, String webkey, String notifyServer, Site site, String panelPin, boolean deRegister, boolean deRegBoth) {
    this(activity, webkey, notifyServer, site, panelPin, deRegister);
    this.deRegBoth = deRegBoth;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // The network state is read here, before doInBackground runs, and stored for it to use.
    this.isOnline = GlobalData.getGlobalData().isOnline(mActivity);
    if (this.mActivity instanceof NotifyServicesCallback) {
      ((NotifyServicesCallback) this.mActivity).onPreExecuteService();
    }
  }

  @Override
  protected String doInBackground(Boolean... params) {

    String response = null;

    if (!this.isOnline) {
      // When offline, returns a JSON error with code -999 and the no-connection message, so the
      // callback gets an error object instead of null.
      return "{\"error\":{\"code\":-999,\"message\":\"" + mActivity.getString(R.string.err_no_connection) + "\"}}";
    }

    if (this.mSite == null) {
      Trace.e(TAG, "FCM - The site is invalid");
      // A missing site or FCM token ends the task with a null response, and no request is sent.
      return null;
    }

    String token = this.globalData.getSharedString("fcmToken", null);
    if (token == null) {
      Trace.e(TAG, "FCM - Token is missing in storage.");
      return null;
    }

    // If the webkey is not available, get the session information
    Trace.d(TAG, "FCM - get session information");
    // Returns "{}" when a webkey is already known; otherwise it returns the relay response and may
    // replace mWebkey and mNotifyServer.
    String sessionInfo = getSessionInfo();

    String error = APIManager.getError(sessionInfo, defError);

    if (!TextUtils.isEmpty(error)) {
      // If an error is found, the raw session response goes to onPostExecute and nothing is sent
      // to the notify server.
      return sessionInfo;
    }

    String serialNumber = this.mSite.getSerialNumber();
    String panelUserName = this.mSite.getPanelUsername();
    String panelPin = this.mPanelPin;
    // An explicit SMS number takes precedence over the site's stored notification destination.
    String deviceId = !TextUtils.isEmpty(this.mSmsNumber) ? this.mSmsNumber : this.mSite.getNotificationDest();
    String languageTag = this.globalData.getLanguageTag();

    // Both values may still be empty after the session lookup, so this builds a -999 error with an
    // SMS or push message, depending on whether an SMS number was given.
    if (TextUtils.isEmpty(this.mNotifyServer) || TextUtils.isEmpty(this.mWebkey)) {
      response = "{\"error\":{\"code\":-999,\"message\":\"" + (!TextUtils.isEmpty(mSmsNumber) ? mActivity.getString(R.string.unable_to_register_sms) : mActivity.getString(R.string.unable_to_register_gcm)) + "\"}}";
    } else {
      if (this.mDeRegister) {

        if (this.deRegBoth) {
          // If both de-registrations run, the push call below overwrites this response, so the
          // callback sees only the last one.
          String smsNumber = this.mSite.getSmsNumber();  // Since we need to de-reg for sms notifications too
          if (!TextUtils.isEmpty(smsNumber)) {
            Trace.d(TAG, "FCM - De-register for sms notifications...");
            response = Notifym.deRegisterNotifyDevice(this.mNotifyServer, serialNumber, this.mWebkey, panelUserName, panelPin, smsNumber, languageTag);
          }
        }
        // If neither de-registration call runs, the response stays null.
        if (!TextUtils.isEmpty(deviceId)) {
          Trace.d(TAG, "FCM - De-register for push notifications...");
          response = Notifym.deRegisterNotifyDevice(this.mNotifyServer, serialNumber, this.mWebkey, panelUserName, panelPin, deviceId, languageTag);
        }
      } else {
        Trace.d(TAG, "FCM - Register for push notifications...");
        // For SMS the number gets an "@sms" suffix, for example "123" becomes "123@sms"; otherwise
        // the device name is registered and the FCM token is sent with it.
        deviceId = !TextUtils.isEmpty(mSmsNumber) ? mSmsNumber + "@sms" : globalData.getDeviceName();
        String appName = this.globalData.getAppName();
        String environment = "false";
        response = Notifym.registerNotifyDevice(this.mNotifyServer, serialNumber, this.mWebkey, panelUserName, panelPin, deviceId, "android", appName, token, languageTag, environment);
      }
    }
    return response;
  }

  @Override
  protected void onPostExecute(String response) {
    super.onPostExecute(response);
    if (this.mActivity instanceof NotifyServicesCallback) {
      // The three-argument callback is used only when an SMS number was given, so the activity can
      // tell SMS results from push results.
      if (!TextUtils.isEmpty(this.mSmsNumber))
        ((NotifyServicesCallback) this.mActivity).onPostExecuteService(response, mDeRegister, mSmsNumber);
      else
        ((NotifyServicesCallback) this.mActivity).onPostExecuteService(response, mDeRegister);
    }

  }

  /**
   * Fetches the session information (webkey and notify server) when no webkey is known yet;
   * otherwise returns an empty JSON object.
   *
   * @return String session information
   */
  private String getSessionInfo() {
    // A non-null webkey counts as a known session, even when it is empty.
    if (this.mWebkey != null) return "{}";

    String xServerUrl = this.globalData.getxServer_URL();
    String serialNumber = this.mSite.getSerialNumber();
    String passcode = this.mSite.getPasscode();
    String languageTag = this.globalData.getLanguageTag();
    String appVersionName = this.globalData.getAppVersionName();
    String response = APIManager.post_relay(xServerUrl, appVersionName, serialNumber, passcode, languageTag);

    // These fields are overwritten with whatever the relay response holds, and doInBackground then
    // checks them for emptiness.
    this.mWebkey = APIManager.getValue(response, "webkey");
    this.mNotifyServer = APIManager.getValue(response, "notify_server");

    // This runs inside doInBackground, so the activity receives the session values on the
    // background thread.
    if (this.mActivity instanceof NotifyServicesCallback) {
      ((NotifyServicesCallback) this.mActivity).copySessionInfo(this.mWebkey, this.mNotifyServer);
    }

    return response;
  }
}
