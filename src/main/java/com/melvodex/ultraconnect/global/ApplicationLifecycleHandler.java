/*
 * Tracks whether the app is in the foreground and applies the stored screen orientation to
 * activities. UltraApp registers it for both activity and component callbacks. Any activity
 * resuming clears the shared GlobalData background flag. onTrimMemory sets the flag when it
 * reports the UI hidden. Its field initialisers open the settings table through
 * UltraApp.getAppInstance(), so it must be created only after the application instance has been
 * published.
 */
package com.melvodex.ultraconnect.global;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melvodex.ultraconnect.activities.VLCMediaPlayerActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSetting;
import com.melvodex.ultraconnect.utils.Trace;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private String TAG = ApplicationLifecycleHandler.class.getSimpleName();
    private int appOrientation = 0;
    private GlobalData globalData = GlobalData.getGlobalData();
    private Database database = Database.getDatabase(UltraApp.getAppInstance());
    private TableSetting tableSetting = database.openTableSetting();


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Trace.d(TAG, "app went to foreground");
        globalData.setIsInBackground(false);

        // Orientation is read again from the settings table on every resume, so a changed setting
        // takes effect the next time any activity comes to the front.
        setActivityOrientation(activity);
    }

    private void setActivityOrientation(Activity activity) {
        // VLCMediaPlayerActivity is skipped, so its requested orientation is never changed here.
        if (!(activity instanceof VLCMediaPlayerActivity)) {
            appOrientation = tableSetting.getAppOrientation();
            Trace.e(TAG, ">>appOrientation:" + appOrientation);
            // Stored values map as follows: 1 locks to sensor portrait and 2 to sensor landscape.
            // 0 and any other value use GlobalData's auto mode, so for example a stored 3 falls
            // through to the last branch.
            if (appOrientation == 0) {
                Trace.e(TAG, ">>Set to auto orientation mode...");
                globalData.autoOrientation(activity);
            } else if (appOrientation == 1) {
                Trace.e(TAG, ">>Set to portrait orientation...");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (appOrientation == 2) {
                Trace.e(TAG, ">>Set to landscape orientation...");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                Trace.e(TAG, ">>Set to auto orientation mode[worst case]...");
                globalData.autoOrientation(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN, which the platform sends when all of the app's UI is hidden,
        // marks the app as in background. Other trim levels leave the flag as it is.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Trace.d(TAG, "app went to background");
            globalData.setIsInBackground(true);
        }
    }
}
