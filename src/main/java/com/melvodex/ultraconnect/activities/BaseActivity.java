package com.melvodex.ultraconnect.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.global.UltraApp;
import com.melvodex.ultraconnect.utils.Trace;

public class BaseActivity extends AppCompatActivity {
	private String TAG = BaseActivity.class.getSimpleName();
	
	protected BaseActivity mActivity;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Each screen listens for the app-wide logout broadcast from creation until destruction,
        // so a logout closes every screen still alive.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver,
                new IntentFilter("com.melvodex.ultraconnect.LOGOUT"));
        GlobalData.shouldIgnoreLogout = false;
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming, any touch and stopping all restart the inactivity logout timer kept by the
        // application object.
        UltraApp.getAppInstance().resetLogoutTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        UltraApp app = UltraApp.getAppInstance();
		app.resetLogoutTimer();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
		UltraApp app = UltraApp.getAppInstance();
        app.resetLogoutTimer();
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        
        // Unregistering here pairs with the registration in onCreate, so a destroyed screen stops
        // receiving logout broadcasts.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(logoutReceiver);
    }
    
    /**
     * Receiver that determines if the logout broadcast has happened
     * and logs the user out.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Trace.e(TAG, "Received logout event...");

            // While this flag is set, a logout broadcast leaves every open screen in place; each
            // new screen clears it again on creation.
            if (GlobalData.shouldIgnoreLogout) {
                return;
            }

            // Log user out
            Trace.e(TAG, "Finish activity...");
            
            // Web view screens are told about the logout before the activity closes, so the page
            // can react to it.
            if (mActivity instanceof WebAppWebViewActivity) {
            	((WebAppWebViewActivity) mActivity).sendLogout();
            } else if (mActivity instanceof WebViewActivity) {
            	((WebViewActivity) mActivity).sendLogout();
            }
            
            // Only this activity finishes; the other open screens close through their own
            // receivers.
            finish();
        }
    };
}
