/*
 * Application entry point that sets up Crashlytics, records package info in GlobalData, seeds the
 * settings table on first run and registers ApplicationLifecycleHandler. It also builds a
 * three-minute inactivity timer. onCreate publishes the instance statically before anything that
 * calls getAppInstance, including the lifecycle handler's field initialisers. The timer is created
 * idle and runs only once resetLogoutTimer is called. When it expires it broadcasts a local logout
 * intent.
 */
package com.melvodex.ultraconnect.global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.CountDownTimer;
import android.provider.Settings;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSetting;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import io.fabric.sdk.android.Fabric;

public class UltraApp extends MultiDexApplication {

    /**
     * Static so that resetLogoutTimer and the timer's own onFinish share one instance. It is null
     * until onCreate builds it.
     */
    private static CountDownTimer logoutTimer;

    private static UltraApp mAppInstance;

    @Override
    public void attachBaseContext(Context base) {
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static UltraApp getAppInstance() {
        return mAppInstance;
    }

    public void onCreate() {
        super.onCreate();
        Trace.d("UltraApp", "onCreate: entered");

        // Must come before registerAppLifeCycle, whose handler opens the database through
        // getAppInstance().
        mAppInstance = this;

        GlobalData globalData = GlobalData.getGlobalData();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);

        // initialize the Io fabric SDK with the kit and start the service
        Fabric.with(this, new Crashlytics()); //Apply for Fabric.io crashlytics

        // log user data
        logUser(); // Crashlytics add-on

        String languages = getString(R.string.ultra_languages);

        // Saved server position, or 0 when the key has never been written.
        int xServerSelected = settings.getInt("delectedXServerPosition", 0);

        // store app information
        try {
            // Any failure in this block, such as the package lookup throwing, is only logged.
            // GlobalData then holds no app info, but startup continues.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String packageName = packageInfo.packageName;
            String appVersion = packageInfo.versionName;
            int appVersionCode = packageInfo.versionCode;
            globalData.setAppInfor(packageName, appVersion, appVersionCode, languages, xServerSelected, settings);
        } catch (Exception ex) {
            Trace.e("UltraApp", "failed to set app infor [" + ex + "]");
        }

        // initialize the app database
        Database db = Database.getDatabase(this);
        // check for first run - set 'out of box' settings
        TableSetting tableSetting = db.openTableSetting();
        // Inserts the out-of-box settings row only when the table has no entries, as on a first
        // run. Later starts keep whatever values are stored.
        if (tableSetting.entryCount() == 0) {
            Trace.d("UltraApp", "first run - set default settings");
            tableSetting.insert(false, false, 0);
        }
        tableSetting.printSettings();

        globalData.setSerialNumberSiteDescriptionPrefix(tableSetting.getSerialNumberSiteDescriptionPrefix());

        registerAppLifeCycle();

        // This timer is used to verify whether app is being used by any user or not.
        logoutTimer = new CountDownTimer(3 * 60 * 1000, 1000) {

            // The countdown is 3 * 60 * 1000 = 180000 ms with a 1000 ms tick. onTick does nothing,
            // so only expiry matters.
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Trace.d("UltraApp", "Logout timer finished");
                logoutTimer.cancel();

                // timer finished - send logout intent
                Intent logoutIntent = new Intent("com.melvodex.ultraconnect.LOGOUT");
                // LocalBroadcastManager delivers the logout intent only to receivers registered
                // within this process.
                LocalBroadcastManager.getInstance(mAppInstance).sendBroadcast(logoutIntent);
            }
        };
    }

    /**
     * Cancel followed by start restarts the full 180-second countdown, so each call pushes logout
     * back. Before onCreate the timer is null and this does nothing.
     */
    public void resetLogoutTimer() {
        if (logoutTimer != null) logoutTimer.cancel();
        if (logoutTimer != null) logoutTimer.start();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Trace.d("UltraApp", "onTerminate: entered");
    }

    private void logUser() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Tags crash reports with the device's Settings.Secure.ANDROID_ID value.
        Crashlytics.setUserIdentifier(androidId);
    }

    private void registerAppLifeCycle() {
        ApplicationLifecycleHandler handler = new ApplicationLifecycleHandler();
        registerActivityLifecycleCallbacks(handler);

        //  If you need to handle app going to background
        registerComponentCallbacks(handler);

    }
}
