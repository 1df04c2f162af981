/*
 * Tests each brand screen by starting its activity directly and driving it with clicks,
 * WebViewClient URL callbacks or menu items. The checks read the GlobalData shared flags, the
 * intents the shadows record as started, the loaded URLs and the action bar. LINK names an extra
 * that carries a Uri through the tour and onboarding screens to the screen each one opens next.
 * The home test inserts a real site row so the page's site data and links have an id to use.
 */
package com.melvodex.ultraconnect;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.melvodex.ultraconnect.activities.AppTourActivity;
import com.melvodex.ultraconnect.activities.BTHomeActivity;
import com.melvodex.ultraconnect.activities.BTOnboardingActivity;
import com.melvodex.ultraconnect.activities.BTWebviewActivity;
import com.melvodex.ultraconnect.activities.SiteAddEditActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.activities.WebViewActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultrasyncplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The brand screens (app tour, onboarding, home and web pages) started on their own, without the drawer shell. */
@RunWith(RobolectricTestRunner.class)
public class BrandScreensTest {

    /**
     * The extra key under which the Uri travels; the tests pass link in and expect the same value
     * on the next screen's intent.
     */
    private static final String LINK = "com.melvodex.ultraconnect.APP_LINK_ADD_SITE";
    /**
     * Only compared for equality, so any parseable URI would do.
     */
    private final Uri link = Uri.parse("https://dp.sitelink.example/site?s=a");

    /**
     * Compares the class name of the intent's component, that is, the screen the intent targets.
     */
    private static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void tourEndsStoringItsFlagAndOpensSiteListWithTheLink() {
        // The flag is set to true first, so the later assertFalse, which reads with a default of
        // true, passes only if the screen explicitly stored false.
        GlobalData.getGlobalData().putSharedBool("btOnboardScreens", true);
        AppTourActivity tour = Robolectric.buildActivity(AppTourActivity.class, new Intent().putExtra(LINK, link)).setup().get();
        TextView cancel = tour.findViewById(R.id.cancelTextView);
        // Eight clicks, one more than the seven needed from page 0, still leave the pager on page
        // 7, the last page.
        for (int i = 0; i < 8; i++) {
            tour.findViewById(R.id.nextTextView).performClick();
        }
        assertEquals(7, ((ViewPager) tour.findViewById(R.id.appTourViewPager)).getCurrentItem());
        // On the last page the cancel label reads "done" and the next button is hidden.
        assertEquals(tour.getString(R.string.str_done), cancel.getText().toString());
        assertEquals(View.GONE, tour.findViewById(R.id.nextTextView).getVisibility());

        cancel.performClick();
        // With true as the default, this passes only if the tour wrote false when it finished.
        assertFalse(GlobalData.getGlobalData().getSharedBool("btOnboardScreens", true));
        Intent next = shadowOf(tour).getNextStartedActivity();
        assertStarted(SiteListActivity.class, next);
        assertEquals(link, next.getParcelableExtra(LINK));
    }

    @Test
    public void onboardingStoresTheProfileAndOpensHomeWithTheLink() {
        GlobalData.getGlobalData().putSharedBool("btOnboardScreens", true);
        BTOnboardingActivity onboarding = Robolectric.buildActivity(BTOnboardingActivity.class, new Intent().putExtra(LINK, link)).setup().get();
        ViewPager pager = onboarding.findViewById(R.id.viewPager);
        View next = onboarding.findViewById(R.id.nextButton);
        next.performClick();
        // The customer profile choice on the second page has to store BTUserProfileType as true.
        pager.getChildAt(1).findViewById(R.id.customerProfileLayout).performClick();
        assertTrue(GlobalData.getGlobalData().getSharedBool("BTUserProfileType", false));
        next.performClick();
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.backButton).getVisibility());
        // Reads the text of the last page view the pager holds, which must mention adding the
        // alarm system.
        TextView lastPage = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.onboardContentText);
        assertTrue(lastPage.getText().toString().contains("add your alarm system"));
        // Nothing may be started before the final next press.
        assertNull(shadowOf(onboarding).getNextStartedActivity());

        // The last next press clears the onboarding flag and opens BTHomeActivity with the same
        // link.
        next.performClick();
        assertFalse(GlobalData.getGlobalData().getSharedBool("btOnboardScreens", true));
        Intent home = shadowOf(onboarding).getNextStartedActivity();
        assertStarted(BTHomeActivity.class, home);
        assertEquals(link, home.getParcelableExtra(LINK));
    }

    @Test
    public void homeShowsTheSiteAndItsLinksOpenTheEditorAndSite() throws Exception {
        TableSite sites = Database.getDatabase(RuntimeEnvironment.getApplication()).openTableSite();
        Site office = sites.getSiteInformation(sites.insert("Office", "Shop", "SN-B", "12345678", "User 1", "1234", 0, 1));

        // Only create runs at first, so the page URL loaded during creation can be read before
        // start and resume.
        ActivityController<BTHomeActivity> controller = Robolectric.buildActivity(BTHomeActivity.class).create();
        BTHomeActivity home = controller.get();
        WebView page = home.findViewById(R.id.webView);
        String pageUrl = shadowOf(page).getLastLoadedUrl();
        assertTrue(pageUrl.startsWith("file:///android_asset/bt_wizards/bt_home.html?lang="));
        controller.start().resume().visible();
        // A null drawer_layout shows that the screen runs without the drawer shell.
        assertNull(home.findViewById(R.id.drawer_layout));
        assertEquals(home.getString(R.string.bt_menu_home), home.getSupportActionBar().getTitle());

        // the page asks for its sites on load (a WebView keeps the page's URL across javascript: calls)
        page.loadUrl(pageUrl);
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, "native://getSitesInfo"));
        String sitesInfo = shadowOf(page).getLastLoadedUrl();
        assertTrue(sitesInfo, sitesInfo.startsWith("javascript:try{setSitesInfo(") && sitesInfo.contains("\"countAllSites\":1"));
        assertTrue(sitesInfo.contains("SN-B"));

        // Loading the page URL again makes it the last loaded URL once more, so the next checks
        // start from the page.
        page.loadUrl(pageUrl);

        // editSiteInfo/<id> has to open SiteAddEditActivity in "edit" mode for that row id.
        assertTrue(client.shouldOverrideUrlLoading(page, "native://editSiteInfo/" + office.getId()));
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertStarted(SiteAddEditActivity.class, edit);
        assertEquals("edit", edit.getStringExtra("action"));
        assertEquals(office.getId(), edit.getLongExtra("id", -1));

        // viewSite/<id> has to open WebViewActivity for the same row id.
        assertTrue(client.shouldOverrideUrlLoading(page, "native://viewSite/" + office.getId()));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertStarted(WebViewActivity.class, open);
        assertEquals(office.getId(), open.getLongExtra("id", -1));
    }

    @Test
    public void webPageLoadsTheBundledPageWithTitleAddsSiteAndGoesBack() {
        // The title becomes the action bar title, and the source names the bundled page under
        // bt_wizards.
        Intent start = new Intent().putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_TITLE", "App FAQs")
                .putExtra("com.melvodex.ultrasyncplus.BT_WEBPAGE_SOURCE", "bt_app_faqs.html");
        BTWebviewActivity web = Robolectric.buildActivity(BTWebviewActivity.class, start).setup().get();
        WebView page = web.findViewById(R.id.webView);
        assertNull(web.findViewById(R.id.drawer_layout));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/bt_wizards/bt_app_faqs.html?lang="));
        ActionBar bar = web.getSupportActionBar();
        assertEquals("App FAQs", bar.getTitle());
        // The DISPLAY_HOME_AS_UP bit being set means the up arrow is shown.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "redirect://add_site"));
        Intent add = shadowOf(web).getNextStartedActivity();
        assertStarted(SiteAddEditActivity.class, add);
        assertEquals("add", add.getStringExtra("action"));
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // tel: link below ends in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no dialer installed
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:0123456789"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no application"));

        // The home (up) item has to be handled, returning true, and finish the screen.
        assertTrue(web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(web.isFinishing());
    }
}
