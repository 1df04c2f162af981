/*
 * doInBackground splits the dealer values and downloads the dealer info. When the answer is not an
 * error, it caches that info and fetches or clears the logo. onPostExecute then runs on the UI
 * thread and passes either the response or an error text to the activity.
 */
package com.melvodex.ultraconnect.asynctasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.listeners.DealerInfoListener;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

/**
 * Downloads the dealer (branding) information for the dealer values "branch#brand#relay#serial"
 * cached at login, caches it in GlobalData, fetches the dealer logo named by its "logo_url" (a path
 * on the relay) and "logo_type" fields, and tells the activity through DealerInfoListener.
 */
public class LoadDealerInfoTask extends AsyncTask<Void, Void, String> {

    private String TAG = LoadDealerInfoTask.class.getSimpleName();

    /**
     * The activity is kept for fetchDealerLogo and for the listener callback.
     */
    @SuppressLint("StaticFieldLeak")
    private Activity activity;
    private String dealerValues;

    public LoadDealerInfoTask(Activity activity, String dealerValues) {
        this.activity = activity;
        this.dealerValues = dealerValues;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Example: "b1#b2#r#s" gives branchId b1, brandId b2, relayServer r and serialNo s; any
        // parts after the fourth are ignored.
        String[] parts = dealerValues.trim().split("#");
        if (parts.length < 4) {
            Trace.e(TAG, "Invalid dealer values: " + dealerValues);
            // A null result takes the empty-response branch in onPostExecute.
            return null;
        }
        String branchId = parts[0], brandId = parts[1], relayServer = parts[2], serialNo = parts[3];

        String response = APIManager.fetchDealerInfo(serialNo, relayServer, branchId, brandId);
        // An empty or error response is returned without caching it and without fetching the logo,
        // so onPostExecute reports a failure.
        if (TextUtils.isEmpty(response) || APIManager.getError(response, null) != null) {
            return response;
        }
        GlobalData globalData = GlobalData.getGlobalData();
        globalData.cacheDealerInfo(response);

        String logoUrl = APIManager.getValue(response, "logo_url");
        if (TextUtils.isEmpty(logoUrl)) {
            // Without a logo_url, the logo path held in GlobalData is cleared.
            globalData.clearDealerLogoPath();
        } else {
            APIManager.fetchDealerLogo(activity, serialNo, relayServer, logoUrl,
                    APIManager.getValue(response, "logo_type"), branchId, brandId);
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        Trace.d(TAG, ">>dealer info: " + response);
        // An activity that is not a listener hears nothing, but the cache is still filled.
        if (!(activity instanceof DealerInfoListener)) {
            return;
        }
        DealerInfoListener listener = (DealerInfoListener) activity;
        String error = APIManager.getError(response, activity.getString(R.string.err_bad_response));
        // When getError returns null for an empty response, err_bad_response is used as the
        // message.
        if (TextUtils.isEmpty(response) || error != null) {
            listener.onDealerInfoDownloadFailed(error != null ? error : activity.getString(R.string.err_bad_response));
        } else {
            listener.onDealerInfoDownloaded(response);
        }
    }
}
