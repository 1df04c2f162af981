/*
 * Checks the global menu opened from the site list and from three screens that start it with no
 * extras, then a drawer in one home screen and the About screen. Each test builds activities with
 * Robolectric, clicks a view and reads the next started intent to see where the click led.
 * menuFromTheSiteList repeats that path to get a fresh menu for each check, because a click can
 * finish the menu, as About does. tearDown switches off the edit mode that one test turns on
 * through GlobalData.
 */
package com.melvodex.ultraconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melvodex.ultraconnect.activities.AboutActivity;
import com.melvodex.ultraconnect.activities.BTHomeActivity;
import com.melvodex.ultraconnect.activities.DealerInfoActivity;
import com.melvodex.ultraconnect.activities.HelpVideosActivity;
import com.melvodex.ultraconnect.activities.HubSetupActivity;
import com.melvodex.ultraconnect.activities.LanguageSelectionActivity;
import com.melvodex.ultraconnect.activities.MenuActivity;
import com.melvodex.ultraconnect.activities.NotificationServiceActivity;
import com.melvodex.ultraconnect.activities.SettingsActivity;
import com.melvodex.ultraconnect.activities.SiteAddEditActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultrasyncplus.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The global menu from the site list and from the screens that open it without extras; About. */
@RunWith(RobolectricTestRunner.class)
public class GlobalMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Edit mode is set through GlobalData and would otherwise carry over into later tests.
        GlobalData.getGlobalData().setEditMode(false);
    }

    private MenuActivity menuFromTheSiteList() {
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        list.findViewById(R.id.site_list_menu).performClick();
        return Robolectric.buildActivity(MenuActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the class name of the activity the click started, or null when it started none, such
     * as when it opened a dialog or only switched a mode. Reading the next started intent consumes
     * it, so each call sees only its own click.
     */
    private static String click(MenuActivity menu, int id) {
        menu.findViewById(id).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void globalMenuOpensEachScreen() {
        MenuActivity menu = menuFromTheSiteList();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_general).getVisibility());
        // Opened from the site list, the menu shows only the general section, and dealer info
        // stays hidden while no dealer values are cached.
        assertEquals(View.GONE, menu.findViewById(R.id.menu_site_specific).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_dealer_info).getVisibility());
        assertEquals(AboutActivity.class.getName(), click(menu, R.id.menu_about));
        assertTrue(menu.isFinishing());
        assertEquals(SettingsActivity.class.getName(), click(menuFromTheSiteList(), R.id.menu_global));
        assertEquals(LanguageSelectionActivity.class.getName(), click(menuFromTheSiteList(), R.id.menu_languages));
        // help videos are offered in the auto-selected language "en"
        assertEquals(HelpVideosActivity.class.getName(), click(menuFromTheSiteList(), R.id.menu_help_videos_layout));

        // Edit list starts no activity: it turns on edit mode, which makes a newly built site list
        // label its edit button "done".
        assertNull(click(menuFromTheSiteList(), R.id.menu_edit_list));
        assertTrue(GlobalData.getGlobalData().isEditMode());
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        assertEquals(list.getString(R.string.str_done), ((TextView) list.findViewById(R.id.site_list_edit)).getText().toString());
    }

    @Test
    public void hubSetupAsksForConfirmationAndDealerInfoShowsWhenKnown() {
        MenuActivity menu = menuFromTheSiteList();
        // Hub setup opens a confirmation dialog first instead of starting an activity.
        assertNull(click(menu, R.id.menu_hub_setup_layout));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button starts nothing and leaves the menu open.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());
        click(menu, R.id.menu_hub_setup_layout);
        // The positive button is what starts HubSetupActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HubSetupActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        Database.getDatabase(app).openTableSite().insert("Home", "", "SN-1", "12345678", "User 1", "1234", 0, 1);
        // Dealer values are cached in the '#'-separated form ending with SN-1, the serial of the
        // site just inserted, which makes the menu show the dealer entry.
        GlobalData.getGlobalData().cacheDealerValues("branch#brand#relay#SN-1");
        menu = menuFromTheSiteList();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_dealer_info).getVisibility());
        assertEquals(DealerInfoActivity.class.getName(), click(menu, R.id.menu_dealer_info));
    }

    @Test
    public void screensThatPassNoExtrasOpenTheGlobalMenu() {
        long id = Database.getDatabase(app).openTableSite().insert("Home", "", "SN-1", "12345678", "User 1", "1234", 0, 1);
        // Each screen is matched by index with its menu button in buttons, so the two arrays must
        // stay in the same order.
        Activity[] screens = {
                Robolectric.buildActivity(SiteAddEditActivity.class, new Intent().putExtra("action", "add")).setup().get(),
                Robolectric.buildActivity(NotificationServiceActivity.class, new Intent().putExtra("id", id)).setup().get(),
                Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get()};
        int[] buttons = {R.id.edit_site_menu, R.id.notification_service_menu, R.id.lang_selection_menu};
        for (int i = 0; i < screens.length; i++) {
            screens[i].findViewById(buttons[i]).performClick();
            Intent open = shadowOf(screens[i]).getNextStartedActivity();
            // These screens start the menu with no extras, and the menu must then fall back to the
            // general section only.
            assertNull(open.getExtras());
            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, open).setup().get();
            assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_general).getVisibility());
            assertEquals(View.GONE, menu.findViewById(R.id.menu_site_specific).getVisibility());
        }
    }

    @Test
    public void drawerFaqsRowDrawnIntoAPlainItemsRowExpands() {
        // Sets the app info the drawer reads before BTHomeActivity is created.
        GlobalData.getGlobalData().setAppInfor("com.melvodex.redcare", "1.0", 1, app.getString(R.string.ultra_languages), 0, app.getSharedPreferences("default", 0));
        BTHomeActivity home = Robolectric.buildActivity(BTHomeActivity.class).setup().get();
        ExpandableListView drawer = home.findViewById(R.id.expandableListView);
        ExpandableListAdapter items = drawer.getExpandableListAdapter();
        int faqs = 4; // Home, Manage Sites, manuals, videos, FAQs
        // Passing group 0's view as the convertView makes the adapter reuse a plain items row for
        // the FAQs group, which is the case under test.
        View row = items.getGroupView(faqs, false, items.getGroupView(0, false, null, drawer), drawer);
        // a tap is left to the list, which expands the group
        assertFalse(row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        // Neither touch event is consumed by the row, so the list itself handles the tap.
        assertFalse(row.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 1, 1, 0)));
        drawer.performItemClick(row, faqs, faqs);
        shadowOf(Looper.getMainLooper()).idle();
        // The group expands and no activity is started.
        assertTrue(drawer.isGroupExpanded(faqs));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersionAndBuild() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0 (Build 0001)", ((TextView) about.findViewById(R.id.text_about_version)).getText().toString());
        // The back button finishes the screen.
        about.findViewById(R.id.button_about_back).performClick();
        assertTrue(about.isFinishing());
    }
}
