/*
 * Runs the third-party thermostat flows against a local relay server stub that also acts as the
 * OAuth token server. Each test stores one site matching a site and user registered on the stub.
 * It then either signs in to a vendor from the site form, or opens the site's web app and calls
 * its JavaScript bridge directly. Token requests complete off the main thread, so waitFor polls
 * while draining the main looper. Conscrypt is turned off for these tests.
 */
package com.melvodex.ultraconnect;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodex.ultraconnect.activities.SiteAddEditActivity;
import com.melvodex.ultraconnect.activities.ThirdPartyProductsActivity;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultrasyncplus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.Authenticator;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Third-party thermostats: connect an account from the site form; the web app's carrier token, refreshed when expired. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ThermostatTest {

    /**
     * The page the web app's WebView loads; a site counts as open once this is its last loaded
     * URL.
     */
    private static final String APP = "file:///android_asset/www/index.html";
    private RelayServerStub cloud;
    private TableSite sites;
    private long id;

    @Before
    public void setUp() throws Exception {
        // The stub is built with the app's API key resource and started before the site and user
        // are registered; tearDown stops it after every test.
        cloud = new RelayServerStub(RuntimeEnvironment.getApplication().getString(R.string.apikey));
        cloud.start();
        cloud.addSite("SN-TH", "12345678");
        cloud.addUser("SN-TH", "User 1", "1234", 1);
        sites = Database.getDatabase(RuntimeEnvironment.getApplication()).openTableSite();
        // The local site uses the same serial, passcode, user and PIN as those registered on the
        // stub.
        id = sites.insert("Home", "", "SN-TH", "12345678", "User 1", "1234", 0, 1);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Unlike the site list's helper, this one fails after about 5 seconds (200 rounds of 25 ms) if
     * the condition never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A site whose stored token expired a minute ago. */
    private Site expiredToken(String refreshToken, String thermostat) {
        Site site = sites.getSiteInformation(id);
        site.setCtsAccessToken("old-token");
        site.setCtsRefreshToken(refreshToken);
        // Expiry is stored in epoch milliseconds; 60000 ms in the past marks the token as expired.
        site.setCtsTokenExpiresIn(System.currentTimeMillis() - 60000);
        site.setCtsEnabledThermostat(thermostat);
        sites.update(site);
        return site;
    }

    /** Opens the site's web app and returns its WebView once the page is loaded. */
    private static WebView openSite(long id) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebAppWebViewActivity.class).putExtra("id", id);
        // The WebView is looked up right after setup; its page loads asynchronously, hence the
        // wait.
        WebView web = Robolectric.buildActivity(WebAppWebViewActivity.class, open).setup().get().findViewById(R.id.wv_site);
        waitFor(() -> APP.equals(shadowOf(web).getLastLoadedUrl()));
        return web;
    }

    @Test
    public void signingInFromTheSiteFormStoresTheTokens() throws Exception {
        Intent edit = new Intent().putExtra("action", "edit").putExtra("id", id);
        SiteAddEditActivity form = Robolectric.buildActivity(SiteAddEditActivity.class, edit).setup().get();
        form.findViewById(R.id.button_3rd_party_products).performClick();
        ThirdPartyProductsActivity screen = Robolectric.buildActivity(ThirdPartyProductsActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();

        ListView vendors = screen.findViewById(R.id.tpp_vendor_list);
        vendors.performItemClick(vendors.getChildAt(0), 0, 0); // the first vendor: an ecobee-based one
        WebView page = screen.findViewById(R.id.tpp_auth_webview);
        // The stub signs in the given user against the auth URL the page loaded and returns the
        // redirect. The WebViewClient must claim that redirect (return true) and then exchange it
        // for tokens in the background.
        String redirect = cloud.oauth.signIn(shadowOf(page).getLastLoadedUrl(), "alice");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));

        waitFor(() -> sites.getSiteInformation(id).isAccessTokenAvailable());
        Site site = sites.getSiteInformation(id);
        assertEquals("alice", cloud.oauth.userOf(site.getCtsAccessToken()));
        assertEquals("alice", site.getCtsUserName());
        assertEquals("carrier", site.getCtsEnabledThermostat());
        // The expiry should be about an hour ahead (3600000 ms), allowing 60 seconds for the
        // test's own time.
        assertEquals(System.currentTimeMillis() + 3600000, site.getCtsTokenExpiresIn(), 60000);
        // The status line is formatted with the name of the first vendor in the list.
        assertEquals(screen.getString(R.string.third_party_connected, vendors.getItemAtPosition(0)),
                ((TextView) screen.findViewById(R.id.tpp_status)).getText().toString());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndHandedToThePageAFreshOneAtOnce() throws Exception {
        // The stub issues a valid refresh token for this user; the thermostat id is stored as
        // given and expected back unchanged in the callback.
        expiredToken(cloud.oauth.refreshToken("auth-myhome.utc.com", "alice"), "cor5c7c");
        WebView web = openSite(id);
        WebAppWebViewActivity bridge = (WebAppWebViewActivity) shadowOf(web).getJavascriptInterface("AndroidBridge");

        // Because the token has expired, the bridge refreshes it before answering. The answer
        // comes as a javascript: URL calling carrierToken with the token, the thermostat id and
        // the user name.
        bridge.requestCarrierToken();
        waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:carrierToken("));
        String token = sites.getSiteInformation(id).getCtsAccessToken();
        assertEquals("alice", cloud.oauth.userOf(token));
        assertEquals("javascript:carrierToken('" + token + "', 'cor5c7c', 'alice')", shadowOf(web).getLastLoadedUrl());
        assertTrue(sites.getSiteInformation(id).getCtsTokenExpiresIn() > System.currentTimeMillis());
        // the client credentials went to the token request alone, not to whichever host asks next
        assertNull(Authenticator.requestPasswordAuthentication("other.example", null, 443, "https", "", "basic"));

        // now fresh: handed over at once, no request to the token server
        int requests = cloud.requests().size();
        // Reloading the app page changes the last URL back, so the next callback is clearly new;
        // with the token now fresh, it arrives without waiting and the stub's request count does
        // not change.
        web.loadUrl(APP);
        bridge.requestCarrierToken();
        assertEquals("javascript:carrierToken('" + token + "', 'cor5c7c', 'alice')", shadowOf(web).getLastLoadedUrl());
        assertEquals(requests, cloud.requests().size());
    }

    @Test
    public void aRefusedRefreshShowsTheServersErrorAndKeepsTheSite() throws Exception {
        // The stub does not accept this refresh token, so the refresh request is refused.
        expiredToken("revoked-token", "carrier");
        WebView web = openSite(id);
        ((WebAppWebViewActivity) shadowOf(web).getJavascriptInterface("AndroidBridge")).requestCarrierToken();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The alert shows the server's error text as it is; the page gets no callback, and the
        // stored refresh token is left in place.
        assertEquals("Invalid grant", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());
        assertEquals("revoked-token", sites.getSiteInformation(id).getCtsRefreshToken());
        // The last request the stub saw went to the token endpoint, which shows the refresh was
        // attempted.
        assertEquals("/token", cloud.requests().get(cloud.requests().size() - 1).path);
    }
}
