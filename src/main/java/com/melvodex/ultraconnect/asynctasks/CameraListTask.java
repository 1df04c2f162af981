/*
 * Fetches a site's camera list in the background and, for the camera at index camNum, starts an
 * F82RetrieveOtpTask that gets a one-time password and opens the live stream. onPreExecute shows a
 * busy dialog when the context is an Activity. doInBackground loads the Site and queries the list,
 * logging in and retrying once if the first reply is missing, empty or carries an error.
 * onPostExecute dismisses the dialog, shows any error, then builds the OTP request URL from the
 * camera's fields. The site field is set in doInBackground and read in onPostExecute;
 * onPostExecute only reaches it with a non-null response, which means the site was found.
 */
package com.melvodex.ultraconnect.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraListTask extends AsyncTask<Void, Void, JSONObject> {

    private String TAG = CameraListTask.class.getSimpleName();
    private Context context;
    private Site site;
    /**
     * -1 marks a missing site: doInBackground returns null at once and onPostExecute then does
     * nothing.
     */
    private long siteId;
    private String panelPin;
    /**
     * Zero-based index into the returned cameras array, also forwarded as the camera index string.
     */
    private int camNum;

    public CameraListTask(Context context, long siteId, String panelPin, int camNum) {
        this.context = context;
        this.siteId = siteId;
        this.panelPin = panelPin;
        this.camNum = camNum;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (context instanceof Activity)
            Utility.getInstance().displayBusyDialog((Activity) context);

    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        if (siteId == -1) {
            return null;
        }

        site = Database.getDatabase(context).openTableSite().getSiteInformation(this.siteId);

        if (site == null)
            return null;
        JSONObject response = APIManager.getCameraList(siteId);
        Trace.d(TAG, ">>>CameraListTask - camera list:" + response);
        // An empty object "{}" or any error text triggers one login with the stored panel PIN and
        // a single retry; the retry's result is returned as is, even if it also fails.
        if (response == null || response.toString().equals("{}") || !TextUtils.isEmpty(APIManager.getError(response.toString(), null))) {
            Trace.e(TAG, ">>> error response while querying camera list, attempt to login...");
            String webKey = APIManager.getInstance().loginSite(site, null, panelPin);
            // Login counts as successful only when webKey is non-empty and is not itself an error
            // payload. Otherwise the login reply, or a built timeout error when it is empty,
            // becomes the response so onPostExecute can show it.
            if (!TextUtils.isEmpty(webKey) && TextUtils.isEmpty(APIManager.getError(webKey, null))) {
                response = APIManager.getCameraList(siteId);
            } else {
                Trace.e(TAG, ">>>empty/invalid login response, quit...");
                try {
                    response = TextUtils.isEmpty(webKey) ? new JSONObject("{  \"error\": {    \"code\": 705,    \"message\": \"Alarm system response timeout\"  }}") : new JSONObject(webKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        if (context instanceof Activity)
            Utility.getInstance().dismissBusyDialog();

        if (response == null)
            return;

        // The string resource is passed as getError's fallback message.
        String error = APIManager.getError(response.toString(), context.getString(R.string.err_processing_err1));
        if (!TextUtils.isEmpty(error) && context instanceof Activity) {
            Utility.getInstance().showAlert((Activity) context, error, false);
            return;
        }

        if (response.has("cameras")) {
            try {
                JSONArray cameras = response.getJSONArray("cameras");
                // The index must be below the array length: with 2 cameras, camNum 2 is rejected
                // and nothing is opened.
                if (cameras == null || cameras.length() <= camNum) {
                    Trace.d(TAG, ">>> camera with given index not found...");
                    return;
                }

                JSONObject cam = cameras.optJSONObject(camNum);
                String mac = cam.getString("MAC");
                String vkey = cam.getString("vkey");
                String ckey = cam.getString("ckey");
                String proxy = cam.getString("cproxy");

                // A missing live_med or live_high entry leaves that stream path empty.
                String SDCamPath = cam.has("live_med") ? cam.getJSONObject("live_med").getString("path") : "";
                String HDCamPath = cam.has("live_high") ? cam.getJSONObject("live_high").getString("path") : "";


                // Without vkey or cproxy no OTP URL is built, so nothing further happens and no
                // alert is shown.
                if (!TextUtils.isEmpty(vkey) && !TextUtils.isEmpty(proxy)) {
                    StringBuilder otpUrl = new StringBuilder();
                    otpUrl.append("https://").append(proxy).append("/cproxy/1.0/otp?MAC=").append(mac);
                    otpUrl.append("&webkey=").append(vkey).append("&id=").append(site.getSerialNumber()).append("&lang=").append(GlobalData.toLanguageTag(context));
                    // Audio output support is passed as "true" and the index as its decimal
                    // string, which F82RetrieveOtpTask turns into a one-based index.
                    new F82RetrieveOtpTask(context, siteId, mac, vkey, proxy, HDCamPath, SDCamPath, "true", "" + camNum, ckey).execute(otpUrl.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
