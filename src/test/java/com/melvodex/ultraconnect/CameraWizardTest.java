package com.melvodex.ultraconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvodex.ultraconnect.activities.CameraSetupWizardActivity;
import com.melvodex.ultraconnect.activities.HelpVideosActivity;
import com.melvodex.ultraconnect.activities.MenuActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.NetworkUtility;
import com.melvodex.ultraconnect.stubs.CameraApStub;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultrasyncplus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The camera setup wizard against the relay and camera stand-ins; help videos. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CameraWizardTest {

    /**
     * The two MACs differ only in the last byte; the LAN MAC, upper-cased and without colons, is
     * 0A123456789B, which the camera list is checked for.
     */
    private static final String AP_MAC = "0a:12:34:56:78:9a", LAN_MAC = "0a:12:34:56:78:9b";
    private final Application app = RuntimeEnvironment.getApplication();
    private RelayServerStub cloud;
    private RelayServerStub.Site panel;
    private CameraApStub camera;
    private WebView web;
    private ShadowWebView page;

    @Before
    public void setUp() throws Exception {
        cloud = new RelayServerStub(app.getString(R.string.apikey));
        cloud.start();
        panel = cloud.addSite("SN-CAM", "12345678");
        cloud.addUser("SN-CAM", "User 1", "1234", 1);
        // The capability entries are added before any wizard starts, so the panel reports these
        // requests with their versions from the first time the app asks.
        panel.capabilities.put("GET /user/api/panel/wifi", "3.0.0");
        panel.capabilities.put("PUT /user/api/panel/wifi", "3.0.0");
        panel.capabilities.put("POST /user/api/panel/cameras", "1.0.0");
        // The camera stub is given the same login name and password resources the app reads, so
        // the app can sign in to it.
        camera = new CameraApStub(AP_MAC, LAN_MAC, app.getString(R.string.CAM_MAC_UNAME), app.getString(R.string.CAM_MAC_USER_PWD));
        camera.start();
        // The wizard reaches the camera through this shared address rather than through a fixed
        // one.
        GlobalData.getGlobalData().putSharedString("cameraApAddress", camera.address());
        // Each test starts with the phone on HomeNet; joinTheCamera later switches it to the
        // camera's access point.
        joinWifi("HomeNet", "f0:00:00:00:00:01");
    }

    @After
    public void tearDown() {
        camera.stop();
        cloud.stop();
    }

    /**
     * Replaces the WifiManager's connection info with a completed connection to the given SSID and
     * BSSID; the camera's access point is joined with AP_MAC as the BSSID.
     */
    private void joinWifi(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * 4000 rounds of 25 ms give about 100 seconds, enough for slow wizard steps such as the camera
     * reboot.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Opens the site with its PIN stored, then its menu's "New device setup", and leaves page 2 once
     * the panel's Wi-Fi is read.
     */
    private CameraSetupWizardActivity openWizard() throws Exception {
        // The same serial, password, user and PIN as the panel stub, with the PIN stored in the
        // row.
        long id = Database.getDatabase(app).openTableSite().insert("Home", "", "SN-CAM", "12345678", "User 1", "1234", 0, 1);
        WebAppWebViewActivity site = Robolectric.buildActivity(WebAppWebViewActivity.class,
                new Intent(app, WebAppWebViewActivity.class).putExtra("id", id)).setup().get();
        WebView siteWeb = site.findViewById(R.id.wv_site);
        waitFor(() -> "file:///android_asset/www/index.html".equals(shadowOf(siteWeb).getLastLoadedUrl()));
        // The menu is started for a result, so its intent is read with
        // getNextStartedActivityForResult.
        site.findViewById(R.id.web_menu).performClick();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                shadowOf(site).getNextStartedActivityForResult().intent).setup().get();
        // New device setup must be visible for this logged-in site before it is tapped.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_new_device_setup).getVisibility());
        menu.findViewById(R.id.menu_new_device_setup).performClick();
        CameraSetupWizardActivity wizard = Robolectric.buildActivity(CameraSetupWizardActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        web = wizard.findViewById(R.id.webView);
        page = shadowOf(web);
        // Idling 250 ms lets the wizard's delayed first page load happen before show(1) looks for
        // it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        show(1);
        tap("continue");
        show(2);
        // Page 2 shows a progress dialog while the panel's Wi-Fi is read; pressing continue before
        // it closes would go ahead without the panel's network.
        waitFor(() -> !busy()); // the panel's Wi-Fi was read
        tap("continue");
        return wizard;
    }

    /** From page 5: joins the camera's soft-AP and comes to its login page (8). */
    private void joinTheCamera() throws Exception {
        show(5);
        joinWifi("CAM-AP", AP_MAC);
        // continue_p is tapped only after the phone is on the camera's access point; page 7 then
        // reports success through a URL containing title_text_succ.
        tap("continue_p");
        show(7);
        waitFor(() -> page.getLastLoadedUrl().contains("title_text_succ"));
        tap("continue");
        show(8);
    }

    /** Waits for wizard page n, then finishes loading it as the WebView would. */
    private void show(int n) throws Exception {
        // Only the prefix up to ?lang= is matched, so the language value does not matter.
        String url = "file:///android_asset/wizard/cw_" + n + ".html?lang=";
        waitFor(() -> page.getLastLoadedUrl().startsWith(url));
        // Opening the asset fails the test if the page is not shipped in the app's assets.
        app.getAssets().open("wizard/cw_" + n + ".html").close(); // the page ships with the app
        // The shadow WebView does not load pages itself, so the wizard's per-page setup runs only
        // when onPageFinished is called here.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
    }

    /** The page's action:// link. */
    private void tap(String action) {
        page.getWebViewClient().onPageStarted(web, "action://" + action, null);
    }

    /** The page's script calling ANDROID.method(args). */
    private static void js(ShadowWebView page, String method, String... args) throws Exception {
        // Looks up the object registered as "ANDROID" and calls its public method with as many
        // String parameters as there are arguments; an exception thrown by the bridge comes back
        // wrapped in InvocationTargetException.
        Object bridge = page.getJavascriptInterface("ANDROID");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /**
     * The wizard's progress dialog is taken to be the latest dialog; busy is true only while that
     * dialog is showing.
     */
    private static boolean busy() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    @Test
    public void setsUpACameraFromTheFirstPageToItsNewNameInTheList() throws Exception {
        // With Wi-Fi enabled and an SSID on the panel, the wizard skips page 3 and goes from page
        // 2 to page 4.
        panel.wifiEnabled = true;
        panel.wifiSsid = "HomeNet";
        panel.wifiKey = "home-pass-1";
        CameraSetupWizardActivity wizard = openWizard();
        show(4); // the panel is on Wi-Fi: no page asking for it
        tap("continue");
        joinTheCamera(); // a new camera: its first password
        // The camera is not yet activated, so the first admin password both activates it and
        // becomes its admin password.
        js(page, "camUserDetails", "admin", "Cam-Pass1");
        show(9);
        assertTrue(camera.activated);
        assertEquals("Cam-Pass1", camera.adminPass);
        // Page 9 is prefilled through a javascript: URL with the SSID the panel reported.
        assertTrue(page.getLastLoadedUrl().contains("value = 'HomeNet'"));

        tap("continue");
        // The router details are written to the camera, and the test waits until the camera stub
        // holds the SSID.
        js(page, "accessRouterDetails", "HomeNet", "home-pass-1");
        waitFor(() -> "HomeNet".equals(camera.ssid));
        assertEquals("home-pass-1", camera.wifiKey);
        // The panel's LAN list holding the camera's LAN MAC is what the app sees as the camera
        // having joined the panel's network.
        panel.lan.add(camera.lanMac); // the camera joined the panel's network
        String rebooting = app.getString(R.string.dialog_rebooting_cam);
        // The test first waits for the dialog titled with the rebooting text, then for it to
        // close, and only then expects page 11.
        waitFor(() -> busy() && ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle) != null
                && rebooting.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString()));
        waitFor(() -> !busy());
        show(11);
        tap("continue");
        show(12);
        tap("continue");
        show(13);
        // Page 13 moves on to page 14 by itself, without a tap.
        show(14);
        // Page 14 receives the panel's camera list through a javascript: sendCameraList call that
        // includes the new camera's LAN MAC.
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:sendCameraList("));
        assertTrue(page.getLastLoadedUrl().contains("0A123456789B"));

        js(page, "renameCamera", "1");
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(name).getView()).getChildAt(0)).setText("Porch");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> page.getLastLoadedUrl().contains("'Porch ✏️'"));
        assertEquals("Porch", panel.cameras.get(0).name);

        // When the camera reaches the cloud, the connection test leads to page 17, and the stub's
        // last stream settings request carries the camera's web key.
        js(page, "testCameraConnection");
        show(17);
        assertEquals(panel.cameras.get(0).vkey, cloud.last("/cproxy/1.0/settings/stream").params.get("webkey"));
        // done on page 17 finishes the wizard.
        tap("done");
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void discoveryRenameAndWiFiFailWhenThePanelDoesNotAnswer() throws Exception {
        long id = Database.getDatabase(app).openTableSite().insert("Home", "", "SN-CAM", "12345678", "User 1", "1234", 0, 1);
        // Logging in first gives the API calls a session, and the Wi-Fi write succeeds while the
        // stub is still running.
        APIManager.getInstance().loginSite(Database.getDatabase(app).openTableSite().getSiteInformation(id), null, "1234");
        assertTrue(APIManager.putWiFiCredentials(id, "HomeNet", "home-pass-1"));
        cloud.stop(); // a network error: no response at all
        // With the server stopped, discovery, rename and the Wi-Fi write each return false instead
        // of throwing.
        assertFalse(APIManager.triggerCameraDiscovery(id));
        assertFalse(APIManager.renameCamera("Porch", 1, id));
        assertFalse(APIManager.putWiFiCredentials(id, "HomeNet", "home-pass-1"));
    }

    @Test
    public void releasingTheWiFiRouteDropsItsNetworkRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Routing to Wi-Fi registers exactly one network callback, and releasing the route
        // unregisters it.
        NetworkUtility.getInstance().routeTrafficToWifiSSID(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        NetworkUtility.getInstance().releaseBoundedNetworkRoute();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void cellularPanelTakesTheWiFiAndAWrongCameraPasswordIsRefused() throws Exception {
        panel.interfaceType = "1"; // on cellular: the wizard asks for the Wi-Fi and writes it to the panel
        // An activated camera with a known password makes page 8 check the existing admin password
        // instead of setting a new one.
        camera.activated = true;
        camera.adminPass = "Old-Pass1";
        openWizard();
        show(3);
        // On cellular the wizard shows page 3, and the router details entered there are written to
        // the panel before page 4.
        js(page, "writeRouterDetails", "HomeNet", "home-pass-1");
        show(4);
        assertTrue(panel.wifiEnabled);
        assertEquals("HomeNet", panel.wifiSsid);
        assertEquals("home-pass-1", panel.wifiKey);

        tap("continue");
        joinTheCamera();
        // A wrong password brings up the incorrect-admin alert, and page 8 is shown again after
        // the alert is dismissed.
        js(page, "camUserDetails", "admin", "Wrong-Pass1");
        String incorrect = app.getString(R.string.alert_incorrect_admin_details);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && incorrect.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        show(8);
        js(page, "camUserDetails", "admin", "Old-Pass1");
        show(9);
        assertTrue(page.getLastLoadedUrl().contains("value = 'HomeNet'"));
    }

    @Test
    public void hubWiFiIsPrefilledAsSentAndAPasswordNotWrittenStopsTheSetup() throws Exception {
        panel.wifiEnabled = true;
        panel.wifiSsid = "HomeNet";
        // The key holds a literal %20, which must reach the page unchanged.
        panel.wifiKey = "net%20pass-1";
        camera.activated = true;
        camera.adminPass = "Old-Pass1";
        openWizard();
        show(4);
        tap("continue");
        joinTheCamera();
        js(page, "camUserDetails", "admin", "Old-Pass1");
        show(9);
        // the WebView decodes %20 in a javascript: URL; the page must get the key as the hub sent it
        assertTrue(page.getLastLoadedUrl().contains("value = 'net\\x2520pass-1'"));

        tap("continue");
        show(10);
        camera.stop(); // out of reach: the new password is never written
        // The camera is stopped, so writing the new password fails and the error_writing_config
        // alert is shown.
        js(page, "camNewUserDetails", "admin", "New-Pass1");
        String failed = app.getString(R.string.error_writing_config);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void camerasThatAllFailTheConnectionTestAreShownAsNotConnected() throws Exception {
        // The camera's LAN MAC is already on the panel's network before the wizard opens.
        panel.lan.add(LAN_MAC); // a camera already on the panel's network
        openWizard();
        show(4);
        tap("continue_p"); // wired: straight to the sync
        show(12);
        tap("continue");
        show(13);
        show(14);
        panel.cameras.clear(); // the camera no longer reaches the cloud
        js(page, "testCameraConnection");
        Thread.sleep(120_000); // the connection test's two-minute window
        // Page 16 lists the camera with the not-connected text once the test window has passed.
        show(16);
        assertTrue(page.getLastLoadedUrl().contains(app.getString(R.string.txt_not_connected)));
    }

    @Test
    @Config(qualifiers = "en-rAU")
    public void helpVideosFromTheMenuOpenTheLinks() throws Exception {
        // The en-AU qualifier is what puts lang=en-AU into the help page's URL below.
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        list.findViewById(R.id.site_list_menu).performClick();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_help_videos_layout).getVisibility());
        menu.findViewById(R.id.menu_help_videos_layout).performClick();
        HelpVideosActivity help = Robolectric.buildActivity(HelpVideosActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowWebView videos = shadowOf((WebView) help.findViewById(R.id.webView));
        assertEquals("file:///android_asset/wizard/cw_99.html?lang=en-AU&device=android", videos.getLastLoadedUrl());
        app.getAssets().open("wizard/cw_99.html").close();

        // The homeowner call starts an ACTION_VIEW intent for the homeowner help videos link.
        js(videos, "loadHomeownerHelpVideos");
        Intent open = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(GlobalData.HOMEOWNER_HELP_VIDEOS_LINK, open.getDataString());

        FutureTask<Object> bridgeCall = new FutureTask<>(() -> { js(videos, "displayDealerVideosExplDialog"); return null; });
        new Thread(bridgeCall).start(); // the page calls the bridge on the WebView's own thread
        // get waits for the bridge call and rethrows any failure it had; the main looper is then
        // idled so the dialog the call posted is shown.
        bridgeCall.get();
        shadowOf(getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The dialog's positive button starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
    }
}
