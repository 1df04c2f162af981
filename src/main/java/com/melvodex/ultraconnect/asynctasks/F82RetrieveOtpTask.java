/*
 * Gets a one-time password for one camera from its proxy and launches VLCMediaPlayerActivity with
 * an RTSP stream URL carrying that password. onPreExecute opens the busy dialog, loads GlobalData
 * and the site table, and builds SD and HD stream base URLs ending in "?otp=". doInBackground
 * loads the Site and performs a GET on the URL passed to execute. onPostExecute checks the reply,
 * picks HD or SD from the site's stored HD camera MACs and packs the stream and twa details into
 * the Intent extras. The URL must be the first execute argument, and onPreExecute must run before
 * doInBackground because tableSite is only set there.
 */
package com.melvodex.ultraconnect.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvodex.ultraconnect.activities.VLCMediaPlayerActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONException;
import org.json.JSONObject;

public class F82RetrieveOtpTask extends AsyncTask<String, Void, String> {

    private final String TAG = F82RetrieveOtpTask.class.getSimpleName();
    private Context context;
    private long mSiteId;
    private String MAC;
    private String vkey;
    private String cproxy;
    private String liveHighPath;
    private String liveMedPath;
    private Database db;
    private TableSite tableSite;
    private Site mSite;
    private String otpUrl;
    private String liveStreamUrlSD;
    private String liveStreamUrlHD;
    private String supportAudioOutput;
    private String camIndex;
    private String ckey;
    private GlobalData globalData;

    public F82RetrieveOtpTask(Context context, long siteId, String MAC, String vkey, String cproxy, String liveHighPath, String liveMedPath, String supportAudioOutput, String camIndex, String ckey) {
        this.context = context;
        this.mSiteId = siteId;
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
        if (context instanceof Activity)
            Utility.getInstance().displayBusyDialog((Activity) context);

        init();
        StringBuilder sdUrl = new StringBuilder();
        sdUrl.append("rtsp://").append(cproxy).append(":").append(globalData.isDV() ? 8054 : 80);
        sdUrl.append(liveMedPath).append("?otp=");
        liveStreamUrlSD = sdUrl.toString();

        StringBuilder hdUrl = new StringBuilder();
        hdUrl.append("rtsp://").append(cproxy).append(":").append(!globalData.isDV() ? 80 : 8054);
        hdUrl.append(liveHighPath).append("?otp=");
        liveStreamUrlHD = hdUrl.toString();


    }

    /**
     * Must run before doInBackground, which reads tableSite.
     */
    private void init() {
        this.globalData = GlobalData.getGlobalData();
        db = Database.getDatabase(context);
        tableSite = db.openTableSite();
    }


    @Override
    protected String doInBackground(String... params) {

        // An empty string here makes onPostExecute show the generic processing alert instead of
        // opening the player.
        if (mSiteId == -1) {
            Trace.d(TAG, ">>> invalid site id, return...");
            return "";
        }

        mSite = tableSite.getSiteInformation(mSiteId);
        if (mSite == null) {
            Trace.d(TAG, ">>>invalid site details, return...");
            return "";
        }
        // Kept in a field so it can be handed to the player as RETRIEVE_OTP_URL.
        otpUrl = params[0];
        return APIManager.get(null, otpUrl);
    }

    @Override
    protected void onPostExecute(String otp) {

        if (context instanceof Activity)
            Utility.getInstance().dismissBusyDialog();

        // Getting past this check means doInBackground found a site, so mSite is non-null below.
        if (TextUtils.isEmpty(otp)) {
            Trace.e(TAG, ">>>OTP is empty...");
            if (context instanceof Activity)
                Utility.getInstance().showAlert((Activity) context, R.string.err_processing_err4, false);
            return;
        }

        // A reply starting with "{" is checked as a JSON error; any other text is taken as the raw
        // password and appended to the stream URL.
        if (!TextUtils.isEmpty(otp) && otp.trim().startsWith("{")) {
            String error = APIManager.getError(otp, context.getString(R.string.err_processing_err4));
            if (error != null) {
                Trace.e(TAG, ">>>OTP response contains as error message...");
                if (context instanceof Activity)
                    Utility.getInstance().showAlert((Activity) context, error, false);
                return;
            }
        }

        StringBuilder url = new StringBuilder();
        url.append("wss://").append(cproxy).append('/').append("cproxy").append('/').append("1.0").append('/').append("twa");
        url.append("?MAC=").append(MAC).append("&webkey=").append(vkey);
        url.append("&id=").append(mSite.getSerialNumber()).append("&lang=").append(globalData.getLanguageTag());

        String twaUrl = url.toString();
        // Only "1" or "true", trimmed and case-insensitive, enable audio output; CameraListTask
        // always passes "true".
        boolean isSupportAudioOutput = (!TextUtils.isEmpty(supportAudioOutput)) && (supportAudioOutput.trim().equalsIgnoreCase("1") || supportAudioOutput.trim().equalsIgnoreCase("true"));
        twaUrl = isSupportAudioOutput ? twaUrl : null; // no TWA URL when the device has no audio output
        // Locks on the Site object while it reads the HD camera MACs and launches the player.
        synchronized (mSite) {
            String macsFromDB = tableSite.getHdCameraMacs(mSiteId);
            Trace.d(TAG, ">>>macsFromDB:" + macsFromDB);
            // Each stored MAC is followed by "|", so MAC "AB" matches "CD|AB|"; an empty or null
            // value means SD.
            boolean isCameraHD = !TextUtils.isEmpty(macsFromDB) ? (macsFromDB.contains(MAC + "|")) : false;
            Trace.d(TAG, ">>>shouldStreamInHD: " + isCameraHD);
            Trace.d(TAG, ">>>supportAudioOut: " + isSupportAudioOutput + " | twaURL: " + twaUrl);

            JSONObject twaBundle = null;
            JSONObject sdHDBundle = null;
            try {
                twaBundle = new JSONObject();
                // When twaUrl is null, org.json's put removes the twa_url key instead of storing a
                // null.
                twaBundle.put("twa_url", twaUrl);
                twaBundle.put("support_audio_output", isSupportAudioOutput);
                sdHDBundle = new JSONObject();
                sdHDBundle.put("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH_SD", liveStreamUrlSD);
                sdHDBundle.put("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH_HD", liveStreamUrlHD);
                sdHDBundle.put("com.melvodex.ultrasyncplus.RETRIEVE_OTP_URL", otpUrl);
                sdHDBundle.put("com.melvodex.ultrasyncplus.CAMERA_MAC", MAC);
                sdHDBundle.put("com.melvodex.ultrasyncplus.CPROXY", cproxy);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putLong("id", mSiteId);
            // The password is appended to whichever base URL matches the HD flag.
            bundle.putString("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH", isCameraHD ? (liveStreamUrlHD + otp) : (liveStreamUrlSD + otp));
            bundle.putString("com.melvodex.ultrasyncplus.TWA_BUNDLE", twaBundle != null ? twaBundle.toString() : null);
            bundle.putString("com.melvodex.ultrasyncplus.SD_HD_BUNDLE", sdHDBundle != null ? sdHDBundle.toString() : null);
            // Converts the zero-based index to one-based: "0" gives 1, while empty or non-digit
            // text gives 0.
            bundle.putInt("com.melvodex.ultrasyncplus.CAMERA_INDEX", (!TextUtils.isEmpty(camIndex) ? (TextUtils.isDigitsOnly(camIndex) ? (Integer.parseInt(camIndex) + 1) : 0) : 0));
            bundle.putString("com.melvodex.ultrasyncplus.CONFIG_KEY", ckey);

            Intent intent = new Intent(context, VLCMediaPlayerActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }
}
