package com.melvodex.ultraconnect.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.global.UltraApp;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

public class BaseActivity extends AppCompatActivity {
	private String TAG = BaseActivity.class.getSimpleName();
	
	protected BaseActivity mActivity;

    /**
     * Set by setActionBar: true shows the up arrow in place of the drawer indicator, and the home
     * button then goes back.
     */
    protected boolean homeAsUpEnabled;
	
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
    
    /**
     * Runs after onCreate, once the subclass has set its content view, so brand changes can find
     * the screen's views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (GlobalData.getGlobalData().isRedcareBrand()) {
            applyRedcareBrandChanges();
        }
    }

    /**
     * Redcare (BT) brand look, applied only for that brand. By default the status and navigation
     * bars take the BT tint; screens override this to restyle their own views.
     */
    protected void applyRedcareBrandChanges() {
        updateStatusAndNavBarColor4BT(this, R.color.bt_default_tint_color);
    }

    /**
     * Sets the action bar title. homeAsUp true shows the up arrow (which goes
     * back) instead of the drawer indicator.
     */
    public void setActionBar(String title, boolean homeAsUp) {
        homeAsUpEnabled = homeAsUp;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        }
        updateActionBarTitle(title);
    }

    public void updateActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title == null ? "" : title);
        }
    }

    public void changeViewBg4BT(View view, int color) {
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Colours the status and navigation bars with the given colour resource (API 21+).
     */
    public void updateStatusAndNavBarColor4BT(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(activity, colorRes);
            Window window = activity.getWindow();
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (homeAsUpEnabled && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
        UltraApp.getAppInstance().resetLogoutTimer();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        UltraApp.getAppInstance().resetLogoutTimer();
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
