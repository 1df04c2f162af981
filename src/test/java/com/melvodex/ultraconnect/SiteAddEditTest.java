/*
 * Drives the site form through Robolectric against the app's real site table, which is reached
 * through the database singleton for the test application. Tests open the form in one of two ways:
 * as a user would, by tapping the list's edit control and replaying the intent it starts, or
 * directly from an intent carrying "action" and "id" extras. After each click, results are read
 * back from the table, from the toast or alert the form showed, and from the next activity it
 * started. The last test skips the UI and round-trips a partly filled Site through a Parcel.
 */
package com.melvodex.ultraconnect;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.Switch;

import com.melvodex.ultraconnect.activities.ChangeBackgroundActivity;
import com.melvodex.ultraconnect.activities.NotificationServiceActivity;
import com.melvodex.ultraconnect.activities.SiteAddEditActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.activities.SiteLocationServicesActivity;
import com.melvodex.ultraconnect.activities.ThirdPartyProductsActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultrasyncplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Add or edit a site — the form's checks, insert with its own arrange slot and default background, update, feature buttons. */
@RunWith(RobolectricTestRunner.class)
public class SiteAddEditTest {

    /**
     * The tests expect each run to begin with an empty site table, as the entry counts of 0 and 1
     * checked below show.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TableSite sites = Database.getDatabase(app).openTableSite();

    /**
     * Sets only the five text fields the form validates; the description field and the switches
     * keep whatever the form loaded.
     */
    private static void fill(SiteAddEditActivity form, String name, String serial, String passcode, String user, String pin) {
        ((EditText) form.findViewById(R.id.edittext_site_name)).setText(name);
        ((EditText) form.findViewById(R.id.edittext_serialnmber)).setText(serial);
        ((EditText) form.findViewById(R.id.edittext_passcode)).setText(passcode);
        ((EditText) form.findViewById(R.id.edittext_username)).setText(user);
        ((EditText) form.findViewById(R.id.edittext_pin)).setText(pin);
    }

    /**
     * The list's edit button only records the intent it starts in the shadow activity, so that
     * intent is fetched and used to build the form, with whatever extras the list put on it.
     */
    private SiteAddEditActivity openAddFromTheList() {
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        list.findViewById(R.id.site_list_edit).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(SiteAddEditActivity.class, add).setup().get();
    }

    @Test
    public void addFromTheListInsertsWithItsOwnArrangeSlotAndADefaultBackground() {
        // An existing site with arrange value 5; the new site is expected to take 6, the slot
        // after it.
        sites.insert("Home", "", "SN-1", "12345678", "User 1", "1234", 0, 5);
        SiteAddEditActivity form = openAddFromTheList();
        // The name is padded with spaces and the PIN is empty. The stored name is expected to be
        // trimmed, and an empty PIN does not block the add, unlike the three-digit PIN in the next
        // test.
        fill(form, " Shop ", "SN-2", "87654321", "User 2", "");
        form.findViewById(R.id.button_add_edit_site).performClick();

        // The new site is read as the second entry, after Home, which was stored first with the
        // lower arrange value.
        Site shop = sites.getAllSitesList().get(1);
        assertEquals("Shop", shop.getSiteName());
        assertEquals("SN-2", shop.getSerialNumber());
        assertEquals(6, shop.getArrange());
        File background = new File(app.getFilesDir(), shop.getId() + ".jpg");
        assertEquals("default://" + background.getAbsolutePath(), shop.getModeImage());
        assertTrue(background.length() > 0);
        assertEquals(form.getString(R.string.add_new_site_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formRejectsEmptyNameShortOrZeroPasscodeAndShortPin() {
        SiteAddEditActivity form = openAddFromTheList();
        // Three rules are broken at once: an empty name, a 7-digit passcode and a 3-digit PIN. All
        // three messages are expected in a single alert, and the form stays open.
        fill(form, "", "SN-1", "1234567", "User 1", "123");
        form.findViewById(R.id.buttonDone).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.contains(form.getString(R.string.add_err_empty)));
        assertTrue(message.contains(form.getString(R.string.add_err_short_passcode)));
        assertTrue(message.contains(form.getString(R.string.err_too_short_pin)));
        assertFalse(form.isFinishing());

        // Eight zeros have the right length but are refused as too simple. The alert holds only
        // that message behind a newline, so errors from the earlier click are not carried over.
        fill(form, "Home", "SN-1", "00000000", "User 1", "1234");
        form.findViewById(R.id.buttonDone).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\n" + form.getString(R.string.add_err_simple_passcode), shadowOf(alert).getMessage().toString());
        // Neither rejected click saved anything.
        assertEquals(0, sites.entryCount());
    }

    @Test
    public void editUpdatesTheSiteAndDoneCloses() {
        long id = sites.insert("Home", "", "SN-1", "12345678", "User 1", "1234", 0, 1);
        // The "action" extra selects edit mode and "id" picks the row; the stored fields are
        // loaded into the form during setup, as the serial check shows.
        Intent edit = new Intent(app, SiteAddEditActivity.class).putExtra("action", "edit").putExtra("id", id);
        SiteAddEditActivity form = Robolectric.buildActivity(SiteAddEditActivity.class, edit).setup().get();
        assertEquals("SN-1", ((EditText) form.findViewById(R.id.edittext_serialnmber)).getText().toString());

        ((EditText) form.findViewById(R.id.edittext_description)).setText("Lake house");
        // Done saves the description change in place: the row keeps its id, the count stays at 1,
        // and the form finishes.
        form.findViewById(R.id.buttonDone).performClick();
        assertEquals("Lake house", sites.getSiteInformation(id).getSiteDescription());
        assertEquals(1, sites.entryCount());
        assertTrue(form.isFinishing());
    }

    /** Turns the PIN switch on, types a PIN, opens the menu screen and comes back. */
    private static SiteAddEditActivity menuAndBack(Intent start) {
        // The controller is kept so the lifecycle can be driven after the menu click. The pause,
        // stop, restart, start, resume chain matches the user leaving for the menu screen and
        // returning to the same activity instance.
        ActivityController<SiteAddEditActivity> controller = Robolectric.buildActivity(SiteAddEditActivity.class, start).setup();
        SiteAddEditActivity form = controller.get();
        ((Switch) form.findViewById(R.id.switch_require_pin_for_login)).setChecked(true);
        ((EditText) form.findViewById(R.id.edittext_pin)).setText("5678");
        // The click only records the started menu activity; nothing is actually launched.
        form.findViewById(R.id.edit_site_menu).performClick();
        controller.pause().stop().restart().start().resume();
        return form;
    }

    @Test
    public void pinSwitchAndPinOutlastTheMenuScreen() {
        // a new site keeps what was entered
        SiteAddEditActivity form = menuAndBack(new Intent().putExtra("action", "add"));
        // For a new site, the switch and PIN typed before leaving survive the restart.
        assertTrue(((Switch) form.findViewById(R.id.switch_require_pin_for_login)).isChecked());
        assertEquals("5678", ((EditText) form.findViewById(R.id.edittext_pin)).getText().toString());
        // an edited site shows what is stored
        long id = sites.insert("Home", "", "SN-1", "12345678", "User 1", "1234", 0, 1);
        // For an edited site, the return reloads the stored row, so the switch turned on and PIN
        // 5678 are replaced by what was inserted: switch off and PIN 1234.
        form = menuAndBack(new Intent().putExtra("action", "edit").putExtra("id", id));
        assertFalse(((Switch) form.findViewById(R.id.switch_require_pin_for_login)).isChecked());
        assertEquals("1234", ((EditText) form.findViewById(R.id.edittext_pin)).getText().toString());
    }

    @Test
    public void eachFeatureButtonSavesFirst() {
        SiteAddEditActivity form = openAddFromTheList();
        // A two-digit PIN fails validation, so the background button neither saves the site nor
        // starts a screen.
        fill(form, "Home", "SN-1", "12345678", "User 1", "12");
        form.findViewById(R.id.button_change_background).performClick();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(0, sites.entryCount());

        int[] buttons = {R.id.button_change_background, R.id.button_setup_push_notification,
                R.id.button_setup_location_service, R.id.button_3rd_party_products};
        Class<?>[] screens = {ChangeBackgroundActivity.class, NotificationServiceActivity.class,
                SiteLocationServicesActivity.class, ThirdPartyProductsActivity.class};
        // Each pass types a distinct PIN, 1230 to 1233. The first click inserts the site, and
        // later clicks update that same row, so the count ends at 1. Every started screen receives
        // the row's id in "id".
        for (int i = 0; i < buttons.length; i++) {
            ((EditText) form.findViewById(R.id.edittext_pin)).setText("123" + i);
            form.findViewById(buttons[i]).performClick();
            Site home = sites.getAllSitesList().get(0);
            assertEquals("123" + i, home.getPanelPin());
            Intent next = shadowOf(form).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(home.getId(), next.getLongExtra("id", -1));
        }
        assertEquals(1, sites.entryCount());
    }

    @Test
    public void aSiteWithoutAFullLocationGoesThroughAParcel() {
        // Only latitude and the camera MACs are set; the unset zoom is expected to read back as
        // null, not as a number.
        Site site = new Site();
        site.setLocationLat(51.5);
        site.setHdCameraMacs("AA:BB");
        Parcel parcel = Parcel.obtain();
        site.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written value.
        parcel.setDataPosition(0);
        Site copy = (Site) Site.CREATOR.createFromParcel(parcel);
        assertEquals(51.5, copy.getLocationLat(), 0);
        assertNull(copy.getLocationZoom());
        assertEquals("AA:BB", copy.getHdCameraMacs());
    }
}
