/*
 * Opens a stored site end to end under Robolectric against a RelayServerStub, which is started
 * with one panel and one user before each test and stopped after it. Tests build each activity
 * from the intent the previous one started. They pass results back by hand with receiveResult and
 * wait for network replies by polling while idling the main looper. Assertions read the WebView's
 * last loaded URL (including javascript: calls into the page), the JavaScript bridge, the
 * clipboard, the cloud's sessions and the alert dialogs shown.
 */
package com.melvodex.ultraconnect;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvodex.ultraconnect.activities.GetSitePinActivity;
import com.melvodex.ultraconnect.activities.MenuActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.activities.WebViewActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Open a site (PIN, relay.json, login, the web app and its bridge), the in-site menu and logout. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OpenSiteTest {

    /**
     * The bundled web app. Once the last loaded URL equals this, login has succeeded and the page
     * is shown.
     */
    private static final String APP = "file:///android_asset/www/index.html";
    private RelayServerStub cloud;
    /**
     * Kept so a test can change the panel's menu and capabilities before the site is opened.
     */
    private RelayServerStub.Site panel;

    @Before
    public void setUp() throws Exception {
        cloud = new RelayServerStub(RuntimeEnvironment.getApplication().getString(R.string.apikey));
        cloud.start();
        // Matches the serial and password that addSite stores. User 1 with PIN 1234 is the only
        // valid login.
        panel = cloud.addSite("SN-OPEN", "12345678");
        cloud.addUser("SN-OPEN", "User 1", "1234", 1);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * The stored PIN decides the path: empty makes the app ask for it, "1234" logs in and "9999"
     * is refused.
     */
    private static long addSite(String pin) {
        return Database.getDatabase(RuntimeEnvironment.getApplication()).openTableSite()
                .insert("Joe's Home", "", "SN-OPEN", "12345678", "User 1", pin, 0, 1);
    }

    /**
     * Polls for up to 200 × 25 ms, about five seconds. It idles the main looper so callbacks
     * posted from request threads run, then fails the test if the condition is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String lastUrl(WebAppWebViewActivity site) {
        // Reads from the WebView's shadow, so javascript: URLs the activity loads count as loads
        // too.
        return shadowOf((WebView) site.findViewById(R.id.wv_site)).getLastLoadedUrl();
    }

    /** Opens the site as a tap in the site list does, with the PIN stored, until the login's answer is shown. */
    private static ActivityController<WebAppWebViewActivity> openSite(long id) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebAppWebViewActivity.class).putExtra("id", id);
        ActivityController<WebAppWebViewActivity> site = Robolectric.buildActivity(WebAppWebViewActivity.class, open).setup();
        // The wait ends on whichever comes first: the app page loaded, an alert shown or the
        // activity finishing. Callers check which one happened.
        waitFor(() -> APP.equals(lastUrl(site.get())) || ShadowAlertDialog.getLatestAlertDialog() != null
                || site.get().isFinishing());
        return site;
    }

    private static MenuActivity openMenu(WebAppWebViewActivity site) {
        // The menu button starts MenuActivity for a result. The caller delivers that result back
        // to the site with receiveResult.
        site.findViewById(R.id.web_menu).performClick();
        Intent ask = shadowOf(site).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MenuActivity.class, ask).setup().get();
    }

    @Test
    public void tapSiteAsksPinLogsInAndServesTheWebApp() throws Exception {
        // An empty stored PIN, so the PIN screen must come first.
        addSite("");
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.site_listview);
        // Row 0 is the only site in the list.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        WebAppWebViewActivity site = Robolectric.buildActivity(WebAppWebViewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // Before logging in, the site activity starts the PIN screen for a result.
        ShadowActivity.IntentForResult ask = shadowOf(site).getNextStartedActivityForResult();
        GetSitePinActivity pin = Robolectric.buildActivity(GetSitePinActivity.class, ask.intent).setup().get();
        ((EditText) pin.findViewById(R.id.get_pin_edit)).setText("1234");
        pin.findViewById(R.id.get_pin_ok).performClick();
        // Robolectric does not pass results between separately built activities, so the PIN
        // screen's result code and intent are handed back by hand.
        shadowOf(site).receiveResult(ask.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());

        waitFor(() -> APP.equals(lastUrl(site)));
        // Opening the asset throws if it is absent, so the URL the WebView loaded refers to a page
        // in the APK.
        site.getAssets().open("www/index.html").close(); // the page ships with the app
        WebView web = site.findViewById(R.id.wv_site);
        // The object registered as "AndroidBridge" is the activity itself, so its methods are
        // called directly as the page would call them.
        WebAppWebViewActivity bridge = (WebAppWebViewActivity) shadowOf(web).getJavascriptInterface("AndroidBridge");
        JSONObject info = new JSONObject(bridge.getSiteInfo());
        assertEquals("Joe's Home", info.getJSONObject("static").getString("name"));
        // The session in the login answer must be open on the cloud; the timeout step later checks
        // that it is closed.
        assertTrue(cloud.isSessionOpen(info.getJSONObject("panel_rsp").getString("session")));

        bridge.copyToClipboard("User 1");
        ClipboardManager clipboard = (ClipboardManager) site.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("User 1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // This broadcast makes the activity push fresh site data into the page as
        // javascript:siteData(...).
        LocalBroadcastManager.getInstance(site).sendBroadcast(new Intent("com.melvodex.ultraconnect.UPDATE_SITEDATA"));
        shadowOf(Looper.getMainLooper()).idle();
        // The argument starts with a JavaScript string literal. JSONTokener.nextValue reads that
        // quoted string, and its content is itself the site JSON that is parsed next.
        String call = lastUrl(site), arg = call.substring("javascript:siteData(".length());
        assertTrue(call.startsWith("javascript:siteData("));
        assertEquals("Joe's Home", new JSONObject((String) new JSONTokener(arg).nextValue())
                .getJSONObject("static").getString("name"));

        // a page other than the app's gets no site data
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/", null);
        assertEquals("", bridge.getSiteInfo());

        // three minutes without use: the page is told and the session ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // The last call into the page is submitMenu(999), and then the activity finishes.
        assertEquals("javascript:submitMenu(999);", lastUrl(site));
        assertTrue(site.isFinishing());
        // The logout request runs off the main thread, so the session count is polled until it
        // reaches 0.
        waitFor(() -> cloud.openSessions() == 0);
    }

    @Test
    public void menuTellsThePageOpensLegacyPagesAndSitesLogsOut() throws Exception {
        panel.menu[0] = 0; // no Advanced
        panel.capabilities.put("POST /user/api/panel/user", "3.0.0"); // users in the app
        ActivityController<WebAppWebViewActivity> controller = openSite(addSite("1234"));
        WebAppWebViewActivity site = controller.get();
        // Kept to compare with the header of the legacy page and to check the logout at the end.
        String session = new JSONObject(site.getSiteInfo()).getJSONObject("panel_rsp").getString("session");

        MenuActivity menu = openMenu(site);
        assertEquals(View.GONE, menu.findViewById(R.id.menu_advanced).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_change_pin).getVisibility());
        menu.findViewById(R.id.menu_devices_lights).performClick();
        // The result is delivered while the activity is paused and it resumes afterwards, which is
        // the order in which Android calls onActivityResult.
        controller.pause();
        shadowOf(site).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        controller.resume();
        // The Devices/Lights menu item becomes a gotoTab('lights') call into the web app, not a
        // new screen.
        assertEquals("javascript:gotoTab('lights');", lastUrl(site));

        menu = openMenu(site);
        menu.findViewById(R.id.menu_settings).performClick();
        // Settings opens a separate WebViewActivity instead of sending a result back to the site.
        Intent legacy = shadowOf(menu).getNextStartedActivity();
        WebView page = Robolectric.buildActivity(WebViewActivity.class, legacy).setup().get().findViewById(R.id.webView);
        assertEquals("https://" + RelayServerStub.RELAY_HOST + "/muser/config2.htm", shadowOf(page).getLastLoadedUrl());
        // The legacy page reuses the web app's login by sending the same session in the
        // X-UHS-Session header.
        assertEquals(session, shadowOf(page).getLastAdditionalHttpHeaders().get("X-UHS-Session"));

        menu = openMenu(site);
        menu.findViewById(R.id.menu_sites).performClick();
        // Choosing Sites returns to the site list, so the site activity finishes and logs out.
        shadowOf(site).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        assertTrue(site.isFinishing());
        waitFor(() -> !cloud.isSessionOpen(session));
    }

    /** A failed load of url, as WebView reports it to its client. */
    private static void failLoad(WebView web, String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary between calls; every other field is fixed, and
        // the error is always a timeout.
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            public CharSequence getDescription() { return "net::ERR_TIMED_OUT"; }
        });
    }

    @Test
    public void pageMenuAlertsSetUpTheTabsAndOnlyPageLoadErrorsShowAnAlert() throws Exception {
        WebAppWebViewActivity site = openSite(addSite("1234")).get();
        WebView web = site.findViewById(R.id.wv_site);
        WebChromeClient page = shadowOf(web).getWebChromeClient();
        // A JsResult with a no-op receiver, so the chrome client can confirm or cancel it without
        // a real page.
        JsResult result = new JsResult(r -> { });
        // The page reports state through alert messages of the form "name:payload". After
        // setAppMode, the activity asks for the menu names with an alert call of its own.
        page.onJsAlert(web, APP, "setAppMode:1", result);
        assertEquals("javascript:alert('getMenuNames:' + getMenuNames());", lastUrl(site));
        // Names, visibility flags and icons arrive in three separate alerts. With two entries,
        // tab2 is labelled "Lights" and tab3 is hidden.
        page.onJsAlert(web, APP, "getMenuNames:[\"Overview\",\"Lights\"]", result);
        page.onJsAlert(web, APP, "getMenu:[1,1]", result);
        page.onJsAlert(web, APP, "getMenuIcons:[\"circle\",\"circle\"]", result);
        Button lights = site.findViewById(R.id.tab2);
        assertEquals("Lights", lights.getText().toString());
        assertEquals(View.GONE, site.findViewById(R.id.tab3).getVisibility());
        // Tabs are numbered from 1 but menu indexes from 0, so the second tab sends submitMenu(1).
        lights.performClick();
        assertEquals("javascript:submitMenu(1);", lastUrl(site));

        // A failed sub-resource, such as an image, must not raise an alert.
        failLoad(web, "https://cdn.example/logo.png", false); // an image of the page
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A failed main-frame load of the app page shows an alert.
        failLoad(web, APP, true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void wrongPinShowsTheServersErrorAndAPanelWithoutStatusOpensLegacyPages() throws Exception {
        // The stored PIN 9999 does not match the cloud's 1234, so login is refused and the alert
        // shows the server's own message.
        WebAppWebViewActivity site = openSite(addSite("9999")).get();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid user name or PIN", shadowOf(alert).getMessage().toString());
        assertEquals(0, cloud.openSessions());

        // Without the panel status capability, the site is opened in the legacy WebViewActivity
        // instead of the web app.
        panel.capabilities.remove("GET /user/api/panel/status");
        // Clears the earlier alert, because otherwise openSite's wait would end at once on the old
        // dialog.
        ShadowAlertDialog.reset();
        site = openSite(addSite("1234")).get();
        Intent legacy = shadowOf(site).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), legacy.getComponent().getClassName());
        WebView page = Robolectric.buildActivity(WebViewActivity.class, legacy).setup().get().findViewById(R.id.webView);
        // The root URL only appears after a wait, so the legacy page's load is polled for.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("https://" + RelayServerStub.RELAY_HOST + "/", shadowOf(page).getLastLoadedUrl());
    }
}
