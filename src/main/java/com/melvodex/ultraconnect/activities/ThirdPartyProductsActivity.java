/*
 * Links a vendor's thermostat account through an OAuth sign-in shown in an embedded WebView.
 * Tapping a list row maps its position into THERMOSTATS, records pendingVendor and loads the
 * authorize URL. The WebViewClient hands every navigation to handleRedirect, which intercepts the
 * vendor's redirect address, takes the code and starts ObtainTokenTask. That task exchanges the
 * code and writes the tokens, user name, expiry and vendor into the Site row. In every case the
 * status line is then rebuilt from the site, and pendingVendor is cleared after one redirect, so
 * each sign-in starts at most one exchange.
 */
package com.melvodex.ultraconnect.activities;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.ThermostatType;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * Links a third-party thermostat account to the site given by the "id" extra. Choosing a vendor
 * opens its OAuth sign-in page; the authorization code on the redirect is exchanged for tokens
 * (APIManager.obtainEcobeeOauthToken for the ecobee-based vendors, obtainVendorOauthToken for the others),
 * which are stored on the site with the vendor as its enabled thermostat.
 */
public class ThirdPartyProductsActivity extends BaseActivity {

    private final String TAG = ThirdPartyProductsActivity.class.getSimpleName();

    /** Client credentials of the vendor accounts (placeholders, like those in APIManager). */
    public static final String CARRIER_API_KEY = "YOUR_CARRIER_API_KEY";
    /**
     * Sent with the code by ObtainTokenTask for the vendors that isEcobeeBased rejects.
     */
    public static final String INFINITY_CLIENT_SECRET = "YOUR_INFINITY_CLIENT_SECRET";

    /** Redirect addresses that APIManager's token requests name. */
    private static final String REDIRECT_URI_ECOBEE = "https://xrelay.relay-server.example";
    /**
     * Each address is used twice, once in the authorize URL and once as the prefix handleRedirect
     * matches, so both uses must equal what the token requests name.
     */
    private static final String REDIRECT_URI_VENDOR = "https://webauth.oauth-redirect.example/xquery/1.0/oauth2";

    /** Vendors in list order; the labels are R.array.third_party_thermostats in the same order. */
    private static final ThermostatType[] THERMOSTATS = {
            ThermostatType.CARRIER, ThermostatType.BRYANT, ThermostatType.ECOBEE,
            ThermostatType.INFINITY, ThermostatType.EVOLUTION, ThermostatType.COR_5C_7C};

    private GlobalData globalData = GlobalData.getGlobalData();
    private TableSite tableSite;
    /**
     * Loaded once in onCreate and changed in place by ObtainTokenTask before tableSite.update
     * writes it back.
     */
    private Site site;

    private TextView statusView;
    private WebView authWebView;
    /**
     * Same indexes as THERMOSTATS; showStatus reads a vendor's label by its index.
     */
    private String[] vendorLabels;

    /** Vendor whose sign-in page is open. */
    private ThermostatType pendingVendor;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);
        setContentView(R.layout.activity_third_party_products);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // A missing extra gives -1; the screen closes when no site is found for the id.
        long siteId = getIntent().getLongExtra("id", -1);
        tableSite = Database.getDatabase(this).openTableSite();
        site = tableSite.getSiteInformation(siteId);
        if (site == null) {
            Trace.e(TAG, "onCreate: no site for id " + siteId);
            finish();
            return;
        }

        statusView = (TextView) findViewById(R.id.tpp_status);
        vendorLabels = getResources().getStringArray(R.array.third_party_thermostats);

        ListView vendorList = (ListView) findViewById(R.id.tpp_vendor_list);
        // The row position a tap reports is used directly as the THERMOSTATS index.
        vendorList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, vendorLabels));
        vendorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startAuthorization(THERMOSTATS[position]);
            }
        });

        authWebView = (WebView) findViewById(R.id.tpp_auth_webview);
        authWebView.getSettings().setJavaScriptEnabled(true);
        authWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the URL; false lets it load as
                // usual.
                return handleRedirect(url);
            }
        });

        showStatus();
    }

    /**
     * Shows which vendor is linked, if any.
     */
    private void showStatus() {
        String linked = null;
        // Every vendor is checked and the label of the last match is kept; without an access token
        // no vendor matches and the not-connected text is shown.
        for (int i = 0; i < THERMOSTATS.length; i++) {
            if (site.isAccessTokenAvailable() && site.isEnabledGivenThermostat(THERMOSTATS[i].getStringValue())) {
                linked = vendorLabels[i];
            }
        }
        if (linked != null) {
            statusView.setText(getString(R.string.third_party_connected, linked));
        } else {
            statusView.setText(R.string.third_party_not_connected);
        }
    }

    /**
     * The first three entries of THERMOSTATS share one authorize host, client key and redirect
     * address.
     */
    private static boolean isEcobeeBased(ThermostatType type) {
        return type == ThermostatType.CARRIER || type == ThermostatType.BRYANT || type == ThermostatType.ECOBEE;
    }

    /**
     * Opens the vendor's sign-in page (on its token host, with the client and redirect address
     * that the token request sends); it returns to the redirect address with the code.
     */
    private void startAuthorization(ThermostatType type) {
        // Recorded before loading so handleRedirect knows which redirect address to expect and
        // which vendor the code belongs to.
        pendingVendor = type;
        String authorizeUrl, clientId;
        if (isEcobeeBased(type)) {
            authorizeUrl = "https://api.ecobee.com/authorize";
            clientId = CARRIER_API_KEY;
        } else if (type == ThermostatType.INFINITY) {
            authorizeUrl = "https://www.myinfinitytouch.carrier.com/oauth2/authorize";
            clientId = "YOUR_INFINITY_CLIENT_ID";
        } else if (type == ThermostatType.COR_5C_7C) {
            authorizeUrl = "https://auth-myhome.utc.com/Authorize";
            clientId = "YOUR_COR_CLIENT_ID";
        } else {
            authorizeUrl = "https://www.myevolutionconnex.bryant.com/oauth2/authorize";
            clientId = "YOUR_INFINITY_CLIENT_ID";
        }
        // appendQueryParameter percent-encodes each value, so the redirect address travels intact
        // inside the query.
        String url = Uri.parse(authorizeUrl).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", isEcobeeBased(type) ? REDIRECT_URI_ECOBEE : REDIRECT_URI_VENDOR)
                .build().toString();
        Trace.d(TAG, "startAuthorization: " + url);
        authWebView.setVisibility(View.VISIBLE);
        authWebView.loadUrl(url);
    }

    /**
     * Catches the redirect carrying the authorization code; other pages load in the WebView.
     */
    private boolean handleRedirect(String url) {
        // Pages before the redirect, and any navigation while no sign-in is pending, load
        // normally.
        if (pendingVendor == null
                || !url.startsWith(isEcobeeBased(pendingVendor) ? REDIRECT_URI_ECOBEE : REDIRECT_URI_VENDOR))
            return false;

        authWebView.setVisibility(View.GONE);
        // A redirect with no code parameter only shows the failure toast and starts no exchange.
        String code = Uri.parse(url).getQueryParameter("code");
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.third_party_link_failed, Toast.LENGTH_LONG).show();
        } else {
            new ObtainTokenTask(pendingVendor, code).execute();
        }
        // Cleared so a second navigation to the redirect address cannot start another exchange.
        pendingVendor = null;
        return true;
    }

    /**
     * Exchanges the code for tokens and stores them on the site; the expiry is kept as an
     * absolute time in milliseconds, as the web app screen does on refresh.
     */
    private class ObtainTokenTask extends AsyncTask<Void, Void, String> {
        private final ThermostatType vendor;
        private final String code;

        ObtainTokenTask(ThermostatType vendor, String code) {
            this.vendor = vendor;
            this.code = code;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The isEcobeeBased vendors send the code with their client key; the others send their
            // vendor string and the shared client secret.
            if (isEcobeeBased(vendor)) {
                return APIManager.obtainEcobeeOauthToken(code, CARRIER_API_KEY);
            }
            return APIManager.obtainVendorOauthToken(vendor.getStringValue(), code, INFINITY_CLIENT_SECRET);
        }

        @Override
        protected void onPostExecute(String result) {
            // getError gets the failure text as its default, and the body is parsed only when it
            // reports no error.
            String error = APIManager.getError(result, getString(R.string.third_party_link_failed));
            JSONObject res = null;
            try {
                if (error == null) {
                    res = new JSONObject(result);
                }
            } catch (Exception e) {
                Trace.e(TAG, "ObtainTokenTask: bad response", e);
            }
            // Both tokens must be non-empty; a response lacking either counts as a failure even
            // when it parses.
            if (res != null && !TextUtils.isEmpty(res.optString("access_token"))
                    && !TextUtils.isEmpty(res.optString("refresh_token"))) {
                Calendar expireTokenCal = Calendar.getInstance(Locale.getDefault());
                // expires_in is in seconds: 3600 adds 3,600,000 ms to the current time, and a
                // missing value (optInt gives 0) makes the expiry the current time.
                expireTokenCal.add(Calendar.MILLISECOND, res.optInt("expires_in") * 1000);
                site.setCtsAccessToken(res.optString("access_token"));
                site.setCtsRefreshToken(res.optString("refresh_token"));
                site.setCtsUserName(res.optString("userName"));
                site.setCtsTokenExpiresIn(expireTokenCal.getTimeInMillis());
                // Marks this vendor as the site's enabled thermostat, the value showStatus
                // matches.
                site.setCtsEnabledThermostat(vendor.getStringValue());
                tableSite.update(site);
            } else {
                Toast.makeText(ThirdPartyProductsActivity.this,
                        error != null ? error : getString(R.string.third_party_link_failed), Toast.LENGTH_LONG).show();
            }
            // Runs after success and failure alike, so the status line reflects what is now
            // stored.
            showStatus();
        }
    }
}
