/*
 * Sends a serial-number and passcode query to the relay server in the background, showing a busy
 * dialog while it runs. onPreExecute shows the dialog and checks connectivity, doInBackground
 * posts only when online, and onPostExecute dismisses the dialog and passes the response, possibly
 * null, to an activity that implements WebauthRespHandler.
 */
package com.melvodex.ultraconnect.asynctasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.listeners.WebauthRespHandler;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

public class WebauthQueryTask extends AsyncTask<Void, Void, String> {

  private String TAG = WebauthQueryTask.class.getSimpleName();

  @SuppressLint("StaticFieldLeak")
  private Activity activity;
  private String sid;
  private String passcode;
  private boolean isOnline;

  private GlobalData globalData;

  public WebauthQueryTask(Activity activity, String sid, String passcode) {
    this.activity = activity;
    this.globalData = GlobalData.getGlobalData();

    this.sid = sid;
    this.passcode = passcode;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // The dialog is shown even when offline, because onPostExecute always dismisses it.
    Utility.getInstance().displayBusyDialog(this.activity);
    this.isOnline = GlobalData.getGlobalData().isOnline(this.activity);
    // The offline alert is shown here, and doInBackground then skips the request and returns null.
    if (!this.isOnline) {
      Utility.getInstance().showAlert(this.activity, R.string.err_no_connection, false);
    }
  }

  @Override
  protected String doInBackground(Void... params) {
    String response = null;
    try {
      if (this.isOnline) {
        String xServerUrl = this.globalData.getxServer_URL();
        String languageTag = this.globalData.getLanguageTag();
        String appVersionName = this.globalData.getAppVersionName();
        response = APIManager.post_relay(xServerUrl, appVersionName, this.sid, this.passcode, languageTag);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return response;
  }

  @Override
  protected void onPostExecute(String response) {
    super.onPostExecute(response);
    Trace.d(TAG, ">>WebauthQueryTask >> response: " + response);
    // Dismissed before the handler runs, whatever the response is.
    Utility.getInstance().dismissBusyDialog();
    if (this.activity instanceof WebauthRespHandler) {
      ((WebauthRespHandler) this.activity).gotWebauthResponse(response);
    }
  }
}
