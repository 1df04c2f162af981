/*
 * Splash screen that decides where the app starts. onCreate logs the FCM token and starts three
 * logcat captures to external storage when a non-default server is selected. It also records
 * whether the launch intent is an add-site deep link and broadcasts a logout if so. onResume waits
 * the launch-image time, then opens the EULA on first run or the site list otherwise, passing the
 * link along. onPause cancels that pending step, and onDestroy stops the capture processes.
 */
package com.melvodex.ultraconnect.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.io.IOException;

/**
 * Main Activity class
 */

public class MainActivity extends AppCompatActivity {
	private static String TAG = "MainActivity";
	
	private GlobalData globalData = GlobalData.getGlobalData();
	private boolean shouldAddNewUser;
	private Uri appLinkData;
	private Context context;
	/**
	 * One slot per logcat capture started in onCreate; slots stay null when capture is off or exec
	 * fails partway.
	 */
	private Process[] logProcesses = new Process[3];
	/**
	 * Created on the main thread, so posted runnables run there and onPause can remove them.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalData.setLocale(this);
		setContentView(R.layout.activity_splash);

		context = this;

        //Log FCM registration-id.
		String fcmToken = FirebaseInstanceId.getInstance().getToken();
        Trace.i(TAG, "FCM Registration Token: "+fcmToken);

        //Write geofence and API logs to external storage when a non-default server is selected,
        //until this activity is destroyed.
        try {
            if(globalData.getxServer_selected()!=0){
                Trace.w(TAG, "debug geo feature");
                // Each command writes to a file with -f and keeps one tag at verbose level, while
                // "*:S" silences all other tags.
                logProcesses[0] = Runtime.getRuntime().exec(
                        new String[]{"logcat", "-f",
                                Environment.getExternalStorageDirectory() + "/GeoIntent.txt",
                                "GeofenceIntentService:V", "*:S" });
                logProcesses[1] = Runtime.getRuntime().exec(
                        new String[]{"logcat", "-f",
                                Environment.getExternalStorageDirectory() + "/GeoReceiver.txt",
                                "GeofenceReceiver:V", "*:S" });
                logProcesses[2] = Runtime.getRuntime().exec(
                        new String[]{"logcat", "-f",
                                Environment.getExternalStorageDirectory() + "/APIManager.txt",
                                "APIManager:V", "*:S" });
            }
        } catch (IOException e) {
            // An IOException leaves the later slots null, which onDestroy skips.
            e.printStackTrace();
        }

		//App link to add a new site.
		Intent appLinkIntent = getIntent();
		if (appLinkIntent != null) {
			appLinkIntent.getAction();
			appLinkData = appLinkIntent.getData();
			Trace.d(TAG, "<>App link to add new site: " + appLinkData);

			shouldAddNewUser = false;
			// Matching is a substring test on the whole URI string, so the host text may appear
			// anywhere in it.
			if (appLinkData != null && appLinkData.toString().contains("deeplink.vendor.example")) {
				shouldAddNewUser = true;
        	}

			if (shouldAddNewUser) {
				//Send a logout intent broadcast.
				Intent logoutIntent = new Intent("com.melvodex.ultraconnect.LOGOUT");
				// LocalBroadcastManager delivers only to receivers registered in this process.
				LocalBroadcastManager.getInstance(context).sendBroadcast(logoutIntent);
			}
		}
	}

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Trace.d(TAG, "onNewIntent called...");
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// "firstRun" defaults to true, so with no saved value the EULA screen opens.
				if (globalData.getSharedBool("firstRun", true)) {
					Intent intent = new Intent(context, EulaActivity.class);
					// With a link, both flags clear the existing task so the next screen becomes
					// its root and earlier screens do not stay behind it.
					if (shouldAddNewUser) {
						intent.putExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE", appLinkData);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					startActivity(intent);
				} else {
					Intent i = new Intent(MainActivity.this, SiteListActivity.class);
					if (shouldAddNewUser) {
						i.putExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE", appLinkData);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);						
					}
					startActivity(i);
				}
				
			}
		}, GlobalData.LAUNCH_IMAGE_TIME_TO_DISPLAY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume posts the next screen again.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (Process logProcess : logProcesses) {
			if (logProcess != null) {
				// Stops the logcat processes so file capture ends with this activity.
				logProcess.destroy();
			}
		}
	}
}
