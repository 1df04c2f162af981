/*
 * Tests the site list screen over the real site table and the shared GlobalData singleton. Sites
 * are inserted straight into the table; then the list activity is built and its ListView rows are
 * inspected or clicked. Touches are dispatched as raw MotionEvents, and the view is measured and
 * laid out by hand so that changed rows are placed before they are read. Results are checked in
 * the table, in files under the app's files directory, in the intents the list starts, and in
 * GlobalData flags.
 */
package com.melvodex.ultraconnect;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvodex.ultraconnect.activities.MenuActivity;
import com.melvodex.ultraconnect.activities.SiteAddEditActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultrasyncplus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The site list — stored sites, edit mode (reorder, delete), open and edit a site, hidden options, location prompt. */
@RunWith(RobolectricTestRunner.class)
public class SiteListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TableSite sites;

    @Before
    public void setUp() {
        sites = Database.getDatabase(app).openTableSite();
    }

    /**
     * Resets the edit-mode and serial-prefix flags, which tests here switch on through the menu or
     * directly.
     */
    @After
    public void tearDown() {
        // GlobalData is one object for the whole run
        GlobalData.getGlobalData().setEditMode(false);
        GlobalData.getGlobalData().setSerialNumberSiteDescriptionPrefix(false);
    }

    /**
     * Package-visible helper that fills the remaining fields with a fixed passcode, user, PIN and
     * 0; arrange sets the list order.
     */
    static long addSite(TableSite sites, String name, String description, String serial, long arrange) {
        return sites.insert(name, description, serial, "12345678", "User 1", "1234", 0, arrange);
    }

    /**
     * Polls for up to 200 rounds, about 2 seconds of real time, and stops as soon as the condition
     * holds. It does not fail on timeout; callers assert afterwards.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10); // real time for Picasso's decoding threads,
            SystemClock.sleep(10); // Robolectric's clock for its dispatcher's delayed batch
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The ListView only has children for visible rows, indexed from the first visible position, so
     * the adapter position is shifted by it; a row that is not laid out gives null.
     */
    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStoredSitesWithSerialPrefixAndBackground() throws Exception {
        addSite(sites, "Home", "House", "SN-HOME", 1);
        addSite(sites, "Shop", "Corner", "SN-SHOP", 2);
        // With the prefix on, each description is shown as "serial:description".
        GlobalData.getGlobalData().setSerialNumberSiteDescriptionPrefix(true);

        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        ListView view = list.findViewById(R.id.site_listview);
        // Both rows fit on screen, so the ListView has exactly two children.
        assertEquals(2, view.getChildCount());
        assertEquals("Home", text(row(view, 0), R.id.site_name));
        assertEquals("SN-HOME:House", text(row(view, 0), R.id.site_description));
        assertEquals("SN-SHOP:Corner", text(row(view, 1), R.id.site_description));
        ImageView background = row(view, 1).findViewById(R.id.siteBgImageView);
        // The row background is decoded asynchronously, so the test waits for the drawable before
        // checking it.
        waitFor(() -> background.getDrawable() != null);
        assertNotNull(background.getDrawable());
    }

    private static void touch(ListView list, int action, float x, float y) {
        // Single-pointer event at x, y with a down time of 0; it is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void relayout(View view) {
        // Runs pending main-thread work first, then measures and lays out at the view's current
        // size, so the rows reflect adapter changes.
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    @Test
    public void editModeReordersByDraggingAndDeletesRowAndImage() throws Exception {
        long home = addSite(sites, "Home", "", "SN-1", 1);
        addSite(sites, "Shop", "", "SN-2", 2);
        long barn = addSite(sites, "Barn", "", "SN-3", 3);
        File barnImage = new File(app.getFilesDir(), barn + ".jpg");
        // An empty file named <id>.jpg stands as Barn's image, so the test can check that deleting
        // the site removes it.
        assertTrue(barnImage.createNewFile());

        ActivityController<SiteListActivity> controller = Robolectric.buildActivity(SiteListActivity.class).setup();
        SiteListActivity list = controller.get();
        ListView view = list.findViewById(R.id.site_listview);
        // The edit menu item switches the list into edit mode, which shows the drag handles and
        // delete icons.
        shadowOf(list).clickMenuItem(R.id.action_edit_site);
        relayout(view);

        // drag Home by its handle onto the last row
        View handle = row(view, 0).findViewById(R.id.drag_handle);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // Down at the centre of row 0's handle, then up at the centre of row 2, with no move
        // events between. The drop is expected to take effect on the up event alone.
        touch(view, MotionEvent.ACTION_DOWN, handle.getLeft() + handle.getWidth() / 2f, row(view, 0).getTop() + row(view, 0).getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, row(view, 2).getTop() + row(view, 2).getHeight() / 2f);
        relayout(view);
        assertEquals("Home", text(row(view, 2), R.id.site_name));
        // The table is read after pause, where the new order is expected to be saved: Shop, Barn,
        // then Home.
        controller.pause();
        ArrayList<Site> stored = sites.getAllSitesList();
        assertEquals("Shop", stored.get(0).getSiteName());
        assertEquals("Barn", stored.get(1).getSiteName());
        assertEquals(home, stored.get(2).getId());

        // delete Barn (now second): its delete icon, then the confirming bin
        controller.resume();
        relayout(view);
        // Deleting takes two steps: the row's remove icon first, then the bin it reveals. The bin
        // removes both the row and Barn's image file.
        row(view, 1).findViewById(R.id.site_click_remove).performClick();
        row(view, 1).findViewById(R.id.click_remove).performClick();
        assertNull(sites.getSiteInformation(barn));
        assertEquals(2, sites.entryCount());
        assertFalse(barnImage.exists());
    }

    @Test
    public void tappingARowOpensTheSiteAndTheGearOpensTheEditor() {
        addSite(sites, "Home", "", "SN-1", 1);
        long shop = addSite(sites, "Shop", "", "SN-2", 2);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        ListView view = list.findViewById(R.id.site_listview);

        // Tapping position 1 starts the web app with the row's id and the position 1 in
        // "KEY_SELECTED_SITE_INDEX".
        view.performItemClick(row(view, 1), 1, view.getItemIdAtPosition(1));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(WebAppWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(shop, open.getLongExtra("id", -1));
        assertEquals(1, open.getIntExtra("KEY_SELECTED_SITE_INDEX", -1));

        // The gear icon on the same row starts the form in edit mode for that site.
        row(view, 1).findViewById(R.id.site_settings).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(SiteAddEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit", edit.getStringExtra("action"));
        assertEquals(shop, edit.getLongExtra("id", -1));
    }

    @Test
    public void firstSitesDescriptionTurnsOnTheHiddenOptions() {
        // A first site whose description contains "OpenSesame" sets the flag when the list is set
        // up. After deleting it, a new list with a plain first site clears the flag, so the flag
        // is worked out again on each setup.
        long home = addSite(sites, "Home", "my OpenSesame site", "SN-1", 1);
        Robolectric.buildActivity(SiteListActivity.class).setup();
        assertTrue(GlobalData.getGlobalData().isOpenSesame());

        sites.delete(home);
        addSite(sites, "Shop", "plain", "SN-2", 2);
        Robolectric.buildActivity(SiteListActivity.class).setup();
        assertFalse(GlobalData.getGlobalData().isOpenSesame());
    }

    @Test
    public void locationOffPromptOpensLocationSettingsWhenASiteHasGeoFeatures() {
        // Location mode is turned off. With no geo features, no dialog appears; after
        // setGeoActions(1), the next list shows the prompt.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        long id = addSite(sites, "Home", "", "SN-1", 1);
        Robolectric.buildActivity(SiteListActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        Site site = sites.getSiteInformation(id);
        site.setGeoActions(1);
        sites.update(site);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the button click before reading the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void noSitesShowsTheWelcomeNoteAndClearsDealerValues() {
        // A cached dealer value made of four '#'-separated parts; with no sites stored, the list
        // is expected to clear it.
        GlobalData.getGlobalData().cacheDealerValues("branch#brand#relay#SN-1");
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.site_list_welcome).getVisibility());
        // With no sites, the list view is made invisible rather than gone, while the welcome note
        // shows.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.site_listview).getVisibility());
        assertTrue(android.text.TextUtils.isEmpty(GlobalData.getGlobalData().getDealerValues()));
    }

    @Test
    public void readingTheSitesLeavesNoCursorOpen() {
        addSite(sites, "Home", "", "SN-1", 1);
        // The close guard is reset after the insert, so only the read below is counted; an
        // unclosed cursor would show up as an error.
        ShadowCloseGuard.reset();
        assertEquals(1, sites.getAllSitesList().size());
        assertEquals(0, ShadowCloseGuard.getErrors().size());
    }
}
