package com.melvodex.ultraconnect.utils;

import android.text.TextUtils;

import com.melvodex.ultraconnect.activities.ThirdPartyProductsActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.global.UltraApp;
import com.melvodex.ultraconnect.models.Site;

/**
 * Keeps the third-party thermostat token of a site usable: tells whether the stored access token
 * is still fresh and refreshes it at the vendor's token server.
 */
public class F82TokenManager {

    private static final String TAG = F82TokenManager.class.getSimpleName();

    /** A token this close to its expiry is refreshed rather than handed out. */
    private static final long EXPIRY_MARGIN_MS = 5 * 60 * 1000L;

    private static F82TokenManager instance;

    private F82TokenManager() {
    }

    public static synchronized F82TokenManager getInstance() {
        if (instance == null) {
            instance = new F82TokenManager();
        }
        return instance;
    }

    /**
     * True when the site has an access token that is valid for at least EXPIRY_MARGIN_MS more.
     * The site's ctsTokenExpiresIn holds the expiry as epoch milliseconds.
     */
    public boolean isCarrierTokenFresh(long siteId) {
        Site site = Database.getDatabase(UltraApp.getAppInstance()).openTableSite().getSiteInformation(siteId);
        if (site == null || TextUtils.isEmpty(site.getCtsAccessToken())) {
            return false;
        }
        return site.getCtsTokenExpiresIn() - System.currentTimeMillis() > EXPIRY_MARGIN_MS;
    }

    /**
     * Refreshes the site's token with its refresh token: ecobee-based vendors (Carrier, Bryant,
     * ecobee, or none set) at ecobee, the others at their own server. Returns the token response
     * (access_token, refresh_token, expires_in, userName), an error response, or null.
     */
    public String refreshCarrierToken(Site site) {
        if (site == null || TextUtils.isEmpty(site.getCtsRefreshToken())) {
            Trace.e(TAG, "No refresh token to refresh with");
            return null;
        }
        String vendor = site.getCtsEnabledThermostat();
        if (TextUtils.isEmpty(vendor)
                || vendor.equalsIgnoreCase(ThermostatType.ECOBEE.getStringValue())
                || vendor.equalsIgnoreCase(ThermostatType.CARRIER.getStringValue())
                || vendor.equalsIgnoreCase(ThermostatType.BRYANT.getStringValue())) {
            return APIManager.refreshEcobeeOauthToken(site.getCtsRefreshToken(), ThirdPartyProductsActivity.CARRIER_API_KEY);
        }
        return APIManager.refreshVendorOauthToken(vendor, site.getCtsRefreshToken(),
                ThirdPartyProductsActivity.INFINITY_CLIENT_SECRET);
    }
}
