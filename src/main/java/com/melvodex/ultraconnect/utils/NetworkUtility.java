package com.melvodex.ultraconnect.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.melvodex.ultraconnect.global.GlobalData;

/**
 * Lazy singleton without synchronization; getInstance is expected to be called from one thread.
 */
public class NetworkUtility {

    private static NetworkUtility instance;

    /**
     * Per-instance tag used for log output.
     */
    private String TAG = NetworkUtility.class.getSimpleName();

    private ConnectivityManager mConnectivityManager;

    //Kept so the active callback can be unregistered later.
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    private NetworkUtility() {
    }

    /**
     * The instance is created on first call and reused afterwards.
     */
    public static NetworkUtility getInstance() {
        if (instance == null) {
            instance = new NetworkUtility();
        }
        return instance;
    }

    /**
     * Requests a Wi-Fi network and binds this process to it when its SSID matches the given one,
     * otherwise releases any bound network route.
     */
    public void routeNetworkRequestsThroughWifi(Activity mActivity, String ssid) {

        // Replaced on every call, so later route and unregister calls use the manager from the
        // most recent activity.
        mConnectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        //unregister if already any existing network callback is still active.
        unregisterNetworkCallback(mNetworkCallback);

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI) // Check for Wifi hotspot.
                .build();

        // onAvailable may run once per matching Wi-Fi network; only the one whose SSID matches
        // keeps the process binding.
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                //Do not route the Network Traffic to the Network which are not of same ssid.
                String currentSsid = GlobalData.getGlobalData().getCurrentWifiHotSpotName(mActivity);
                Trace.e(TAG,"##currentSsid: "+currentSsid);
                // An empty current SSID never matches, so the binding is released rather than left
                // on an unknown network.
                if(!TextUtils.isEmpty(currentSsid) && currentSsid.equalsIgnoreCase(ssid)) {
                    Trace.e(TAG, "##bound to the network with ssid [" + ssid + "]");
                    // The old binding is cleared first so a failed bind does not leave traffic on
                    // a previous network.
                    boolean isNetworkRouteReleased = releaseNetworkRoute();
                    boolean isNetworkRouteCreated = createNetworkRoute(network);
                    Trace.e(TAG, "##isNetworkRouteReleased : " + isNetworkRouteReleased + " || isNetworkRouteCreated: " + isNetworkRouteCreated);
                }else{
                    boolean isNetworkRouteReleased = releaseNetworkRoute();
                    Trace.e(TAG, "##isNetworkRouteReleased : " + isNetworkRouteReleased);
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
            }
        };

        if (mConnectivityManager != null) {
            mConnectivityManager.requestNetwork(request, mNetworkCallback);
        }
    }

    /**
     * Unregisters the given network callback.
     */
    public void unregisterNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        // The stored callback is cleared even if unregistering throws, so a stale callback is
        // never unregistered twice.
        if (networkCallback != null) {
            try {
                if (mConnectivityManager != null) {
                    mConnectivityManager.unregisterNetworkCallback(networkCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mNetworkCallback = null;
            }
        }
    }

    /**
     * Returns false when no ConnectivityManager has been set up or when running below API 21.
     */
    public boolean createNetworkRoute(Network network) {
        boolean isNetworkRouteCreated = false;
        if (mConnectivityManager == null) {
            return false;
        }
        // bindProcessToNetwork exists from API 23; API 21-22 need the static
        // setProcessDefaultNetwork.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //If the device is API 23 and above.
            isNetworkRouteCreated = mConnectivityManager.bindProcessToNetwork(network);
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                //Deprecated in API 23.
                isNetworkRouteCreated = ConnectivityManager.setProcessDefaultNetwork(network);
            }
        }
        return isNetworkRouteCreated;
    }

    /**
     * Passing null removes the process binding so traffic follows the system default network
     * again.
     */
    public boolean releaseNetworkRoute() {
        boolean isNetworkRouteReleased = false;
        if (mConnectivityManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //If the device is API 23 and above.
            isNetworkRouteReleased = mConnectivityManager.bindProcessToNetwork(null);
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                isNetworkRouteReleased = ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
        return isNetworkRouteReleased;
    }

    /**
     * Route Network Traffic of this Process, to the WIFI network.
     * <p>
     * Requires API 21.
     */
    public void routeTrafficToWifiSSID(Activity mActivity) {
        // Network binding needs API 21, so older devices skip routing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //Lolipop is API 21.
            return;
        }
        //route the traffic to the current wifi network ssid.
        String currentWifiHotSpotName = GlobalData.getGlobalData().getCurrentWifiHotSpotName(mActivity);
        // Without a current SSID there is nothing to bind to, so no request is made.
        if (!TextUtils.isEmpty(currentWifiHotSpotName)) {
            Trace.e(TAG, "##route network traffic to camera wifi...");

            NetworkUtility.getInstance().routeNetworkRequestsThroughWifi(mActivity, currentWifiHotSpotName);
        }
    }

    /**
     * Remove previously bounded network connection, and the Wi-Fi request that made it.
     */
    public void releaseBoundedNetworkRoute(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //Lolipop is API 21.
            return;
        }
        //Release bound network route.
        Trace.e(NetworkUtility.class.getSimpleName(), "##release network route...");
        NetworkUtility.getInstance().unregisterNetworkCallback(NetworkUtility.getInstance().mNetworkCallback);
        boolean isNetworkRouteReleased = NetworkUtility.getInstance().releaseNetworkRoute();
        Trace.e(NetworkUtility.class.getSimpleName(), "##isNetworkRouteReleased : " + isNetworkRouteReleased);
    }
}
