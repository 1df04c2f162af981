/*
 * Shares site SN-SHARE from its web app and then opens the resulting link. share stores the site
 * and registers a text/plain handler so that ACTION_SEND resolves. It then opens
 * WebAppWebViewActivity, calls its AndroidBridge methods with details read back from getSiteInfo,
 * and returns the sent text. One test follows the link through MainActivity, the EULA and the site
 * list until a second site with the same credentials exists. The other replaces the link's k
 * parameter and expects an error dialog and no new site.
 */
package com.melvodex.ultraconnect;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.melvodex.ultraconnect.activities.EulaActivity;
import com.melvodex.ultraconnect.activities.MainActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Share a site's credentials from its web app as a link, and add the site by opening the link. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShareSiteTest {

    private static final String APP = "file:///android_asset/www/index.html";
    /**
     * Extra name under which SiteListActivity receives a link to add. The second test uses it to
     * hand the link over without going through MainActivity.
     */
    private static final String LINK_EXTRA = "com.melvodex.ultraconnect.APP_LINK_ADD_SITE";
    private RelayServerStub cloud;
    private TableSite sites;
    private WebAppWebViewActivity site;

    @Before
    public void setUp() throws Exception {
        cloud = new RelayServerStub(RuntimeEnvironment.getApplication().getString(R.string.apikey));
        cloud.start();
        cloud.addSite("SN-SHARE", "12345678");
        // User number 1007 is registered so that the shared cache_id, 1007 % 1000 = 7, can be told
        // apart from the number itself.
        cloud.addUser("SN-SHARE", "User 7", "4321", 1007);
        sites = Database.getDatabase(RuntimeEnvironment.getApplication()).openTableSite();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart, about 5 seconds in all, idling the main looper
        // between checks.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens site "Home", presses the page's "Send user" and returns the text handed to ACTION_SEND. */
    private String share() throws Exception {
        long id = sites.insert("Home", "", "SN-SHARE", "12345678", "User 7", "4321", 0, 1);
        ResolveInfo mail = new ResolveInfo(); // a mail app that takes text/plain
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.example";
        mail.activityInfo.name = "mail.example.Compose";
        // Registers the handler for exactly this action and type, so the share intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebAppWebViewActivity.class).putExtra("id", id);
        site = Robolectric.buildActivity(WebAppWebViewActivity.class, open).setup().get();
        WebView web = site.findViewById(R.id.wv_site);
        waitFor(() -> APP.equals(shadowOf(web).getLastLoadedUrl()));
        WebAppWebViewActivity bridge = (WebAppWebViewActivity) shadowOf(web).getJavascriptInterface("AndroidBridge");
        // The bridge is the activity itself. Its site info JSON holds the static credentials and a
        // panel_rsp carrying the user number, and both are passed back as the page would pass them
        // for its Send user button.
        JSONObject info = new JSONObject(bridge.getSiteInfo()), s = info.getJSONObject("static");
        bridge.emailUserDetails(new JSONObject().put("UserID", "" + info.getJSONObject("panel_rsp").getInt("user_no"))
                .put("SerialNumber", s.getString("id")).put("Passcode", s.getString("passcode"))
                .put("UserName", s.getString("lgname")).put("PIN", s.getString("lgpin")).toString());
        Intent[] sent = new Intent[1];
        // Keeps the first intent in sent[0] and stops once one has started, since
        // getNextStartedActivity removes the intent it returns.
        waitFor(() -> sent[0] != null || (sent[0] = shadowOf(site).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("Home", sent[0].getStringExtra(Intent.EXTRA_SUBJECT));
        return sent[0].getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Uri linkIn(String text) {
        // Cuts the text from the first occurrence of DEEP_LINK_URL to the end, so the link has to
        // be the last thing in the message.
        return Uri.parse(text.substring(text.indexOf(GlobalData.DEEP_LINK_URL)));
    }

    @Test
    public void sharedLinkOpensTheAppAndAddsTheSite() throws Exception {
        Uri link = linkIn(share());
        assertEquals("7", cloud.last("/user/api/app/cache").params.get("cache_id")); // user number % 1000
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest routes a browsable VIEW of this link to MainActivity.
        assertEquals(MainActivity.class.getName(),
                site.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // Firebase's init provider is registered by hand under the app's provider authority before
        // MainActivity starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melvodex.ultrasyncplus.firebaseinitprovider");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(site.isFinishing()); // open screens are logged out
        // Runs main-looper tasks posted up to 3 seconds ahead; after that, MainActivity has
        // started the EULA screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent eulaIntent = shadowOf(main).getNextStartedActivity();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
        eula.findViewById(R.id.button_eula_accept).performClick();
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class,
                shadowOf(eula).getNextStartedActivity()).setup().get();

        // The site is added in the background, so the count is polled. It becomes the second row
        // after Home and is named Home (1) because the name Home is taken.
        waitFor(() -> sites.getAllSitesList().size() == 2);
        Site added = sites.getAllSitesList().get(1);
        assertEquals("Home (1)", added.getSiteName());
        assertEquals("SN-SHARE", added.getSerialNumber());
        assertEquals("12345678", added.getPasscode());
        assertEquals("User 7", added.getPanelUsername());
        assertEquals("4321", added.getPanelPin());
        ListView rows = list.findViewById(R.id.site_listview);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home (1)", ((TextView) rows.getChildAt(1).findViewById(R.id.site_name)).getText().toString());
    }

    @Test
    public void linkWithAnotherKeyIsRefused() throws Exception {
        Uri link = linkIn(share());
        // Keeps the same query keys in the same order and replaces only k, with another 32-byte
        // key encoded URL-safe without padding or wrapping.
        String otherKey = Base64.encodeToString(new byte[32], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Uri wrong = link.buildUpon().clearQuery().appendQueryParameter("s", link.getQueryParameter("s"))
                .appendQueryParameter("k", otherKey).appendQueryParameter("i", link.getQueryParameter("i"))
                .appendQueryParameter("u", link.getQueryParameter("u")).build();

        Robolectric.buildActivity(SiteListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SiteListActivity.class).putExtra(LINK_EXTRA, wrong)).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_cache_cred),
                shadowOf(alert).getMessage().toString());
        // Only the site stored by share() remains.
        assertEquals(1, sites.getAllSitesList().size());
    }
}
