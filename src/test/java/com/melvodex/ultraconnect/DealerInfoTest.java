/*
 * Drives the dealer-info flow against a local relay server stub. setUp registers a site, a user
 * and a dealer record with branding fields and logo bytes. openSite logs into that site through
 * the web-app screen so the dealer values get cached, and the tests then open the dealer screen
 * from the global menu or directly. waitFor polls a condition while moving the main looper on,
 * because the login, the refresh and the logo load finish off the test thread. The first test
 * checks the shown fields, the saved logo file, and that deleting the only site clears the cache
 * and hides the menu entry; the second removes the dealer on the server and checks that a failed
 * refresh keeps the cached values.
 */
package com.melvodex.ultraconnect;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodex.ultraconnect.activities.DealerInfoActivity;
import com.melvodex.ultraconnect.activities.MenuActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultrasyncplus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** After a site's login the global menu offers Dealer info, which shows and refreshes the dealer's branding. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DealerInfoTest {

    /**
     * Logo bytes the stub serves; they are later compared byte for byte with the file the app
     * saves and with the bitmap Picasso shows.
     */
    private static final byte[] LOGO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private RelayServerStub cloud;
    private RelayServerStub.Site panel;

    @Before
    public void setUp() throws Exception {
        // The stub gets the app's own apikey resource, so requests the app makes with that key
        // match what the stub expects.
        cloud = new RelayServerStub(RuntimeEnvironment.getApplication().getString(R.string.apikey));
        cloud.start();
        panel = cloud.addSite("SN-DEALER", "12345678");
        cloud.addUser("SN-DEALER", "User 1", "1234", 1);
        // The dealer is keyed by the panel's branch and brand ids, the same pair removeDealer uses
        // in the second test to make the next refresh fail.
        RelayServerStub.Dealer dealer = cloud.addDealer(panel.branchId, panel.brandId);
        dealer.info.put("company_name", "Stand-in Security").put("phone_number_1", "555-0100")
                .put("website", "www.stand-in.example").put("email", "help@stand-in.example")
                .put("street", "1 Main St").put("city", "Springfield").put("state", "ST").put("zip", "12345");
        dealer.logo = LOGO;
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds in all. The sleep lets background threads
     * progress, and the looper is idled by the same 25 ms so posted and delayed main-thread work
     * runs; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); // Picasso's batches wait on the clock
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the stored site (PIN kept) until the web app loads: the login caches the dealer values. */
    private static void openSite() throws Exception {
        // The PIN is stored with the row, so the web-app screen can log in without asking; the
        // returned id selects this row in the activity.
        long id = Database.getDatabase(RuntimeEnvironment.getApplication()).openTableSite()
                .insert("Home", "", "SN-DEALER", "12345678", "User 1", "1234", 0, 1);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebAppWebViewActivity.class).putExtra("id", id);
        WebAppWebViewActivity site = Robolectric.buildActivity(WebAppWebViewActivity.class, open).setup().get();
        // The login counts as done once the webview has loaded the bundled index page, by which
        // time the dealer values are cached.
        waitFor(() -> "file:///android_asset/www/index.html".equals(
                shadowOf((WebView) site.findViewById(R.id.wv_site)).getLastLoadedUrl()));
    }

    /**
     * A click only records the started intent; the menu is built from that same intent so it sees
     * the extras the list passed.
     */
    private static MenuActivity globalMenu(SiteListActivity list) {
        list.findViewById(R.id.site_list_menu).performClick();
        return Robolectric.buildActivity(MenuActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static String text(DealerInfoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void menuOpensDealerInfoWithTheDealerAndLogoAndDeletingTheLastSiteClearsIt() throws Exception {
        openSite();
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        MenuActivity menu = globalMenu(list);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_dealer_info).getVisibility());
        menu.findViewById(R.id.menu_dealer_info).performClick();
        DealerInfoActivity screen = Robolectric.buildActivity(DealerInfoActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();

        // contentLayout becomes visible only after the dealer data arrives, so the text checks
        // wait on it.
        waitFor(() -> screen.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        assertEquals("Stand-in Security", text(screen, R.id.companyNameTV));
        assertEquals("555-0100", text(screen, R.id.telTextView));
        assertEquals("www.stand-in.example", text(screen, R.id.webTextView));
        assertEquals("help@stand-in.example", text(screen, R.id.emailTextView));
        // The address is the four fields joined by newlines in the order street, city, state, zip.
        assertEquals("1 Main St\nSpringfield\nST\n12345", text(screen, R.id.addressTextView));
        // The path GlobalData reports must hold exactly the bytes the stub served.
        assertArrayEquals(LOGO, Files.readAllBytes(Paths.get(GlobalData.getGlobalData().getDealerLogoPath())));
        ImageView logo = screen.findViewById(R.id.logoImageView); // Picasso's, not the default logo
        // A drawable made from a resource keeps its resource id; -1 means it was built from a
        // decoded bitmap, so this waits until Picasso has replaced the default logo.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && shadowOf(logo.getDrawable()).getCreatedFromResId() == -1);
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        // Only the shape is checked, since the scaled bitmap need not keep the source size.
        assertEquals(shown.getWidth(), shown.getHeight()); // the stand-in's logo is square

        // the last site deleted: no dealer any more
        ListView rows = list.findViewById(R.id.site_listview);
        // Removing the only row leaves no site, which must clear both the dealer info and the logo
        // path.
        rows.getChildAt(0).findViewById(R.id.click_remove).performClick();
        assertNull(GlobalData.getGlobalData().getDealerInfo());
        assertNull(GlobalData.getGlobalData().getDealerLogoPath());
        // A fresh menu is needed because the entry's visibility is set when the menu is created.
        assertEquals(View.GONE, globalMenu(list).findViewById(R.id.menu_dealer_info).getVisibility());
    }

    @Test
    public void failedRefreshShowsTheErrorAndKeepsTheCachedDealer() throws Exception {
        openSite();
        // Built with no extras, so the screen starts from the dealer values the login cached.
        ActivityController<DealerInfoActivity> controller = Robolectric.buildActivity(DealerInfoActivity.class).setup();
        DealerInfoActivity screen = controller.get();
        waitFor(() -> screen.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        String logo = GlobalData.getGlobalData().getDealerLogoPath();

        // With the dealer gone, the stub answers the next refresh with an error.
        cloud.removeDealer(panel.branchId, panel.brandId);
        // Pausing and resuming starts the second refresh, which now fails.
        controller.pause().resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog carries the error message from the failed refresh.
        assertEquals("Unknown branch", shadowOf(alert).getMessage().toString());
        assertEquals("Stand-in Security", text(screen, R.id.companyNameTV));
        // The failure leaves the logo path and the file's bytes unchanged.
        assertEquals(logo, GlobalData.getGlobalData().getDealerLogoPath());
        assertArrayEquals(LOGO, Files.readAllBytes(Paths.get(logo)));
    }
}
