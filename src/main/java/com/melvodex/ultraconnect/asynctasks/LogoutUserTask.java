package com.melvodex.ultraconnect.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;

/**
 * Logs a panel session out on the relay (APIManager.logoutUser) in the background. Callers
 * usually finish right after starting it, so only the application context is kept.
 */
public class LogoutUserTask extends AsyncTask<Void, Void, String> {

    private String TAG = LogoutUserTask.class.getSimpleName();

    private Context context;
    private String relayServer;
    private String session;

    public LogoutUserTask(Activity activity, String relayServer, String session) {
        this.context = activity.getApplicationContext();
        this.relayServer = relayServer;
        this.session = session;
    }

    @Override
    protected String doInBackground(Void... params) {
        if (!GlobalData.getGlobalData().isOnline(context)) {
            Trace.w(TAG, "Offline, logout not sent");
            return null;
        }
        return APIManager.logoutUser(relayServer, session);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Trace.d(TAG, ">>logout result: " + result);
    }
}
