/*
 * Exercises the settings screens reached from the site list, checking results through
 * TableSetting, GlobalData and shared preferences rather than through the views. GlobalData is a
 * singleton, so tearDown turns the open-sesame and serial-prefix flags off again. The helpers open
 * settings the way a user does, drive a spinner by calling its listener, and fill in and confirm
 * the latest text dialog.
 */
package com.melvodex.ultraconnect;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.melvodex.ultraconnect.activities.AboutActivity;
import com.melvodex.ultraconnect.activities.EditDeviceNameActivity;
import com.melvodex.ultraconnect.activities.LanguageSelectionActivity;
import com.melvodex.ultraconnect.activities.MainActivity;
import com.melvodex.ultraconnect.activities.SettingsActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSetting;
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

/** Settings (orientation, serial prefix, beta, the hidden options), language selection, device name. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final GlobalData globalData = GlobalData.getGlobalData();

    @After
    public void tearDown() {
        globalData.setOpenSesame(false);
        globalData.setSerialNumberSiteDescriptionPrefix(false);
    }

    private SettingsActivity settingsFromTheSiteList() {
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        list.findViewById(R.id.button_settings).performClick();
        // Opens SettingsActivity from the very intent the site list's settings button started, so
        // any extras the list adds are kept.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called directly, with the position as both position and id, so the
        // choice is handled at once.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private static void confirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Relies on the latest dialog's custom view having an EditText as its first child. The
        // text is set there and the positive button pressed, and idling then runs anything the
        // click posts.
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) content.getChildAt(0)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void orientationSerialPrefixAndBetaAreStored() {
        TableSetting table = Database.getDatabase(app).openTableSetting();
        SettingsActivity settings = settingsFromTheSiteList();
        select(settings.findViewById(R.id.orientation_spinner), 2);
        // Position 2 is stored as orientation 2 and leads to SENSOR_LANDSCAPE, which a freshly
        // created AboutActivity requests.
        assertEquals(2, table.getAppOrientation());
        // applied to every screen on resume
        AboutActivity next = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, next.getRequestedOrientation());

        // One click turns the prefix switch on, and the flag is written both to the setting table
        // and to GlobalData.
        settings.findViewById(R.id.switch_settings_serial_number_prefix).performClick();
        assertTrue(table.getSerialNumberSiteDescriptionPrefix());
        assertTrue(globalData.isSerialNumberSiteDescriptionPrefix());

        settings.findViewById(R.id.beta_features_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(table.getBetaFeaturesStatus());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(settings.getString(R.string.beta_popup_msg_updated)));
    }

    @Test
    public void hiddenOptionsChooseServerHtmlAppUrlAndVlcCache() {
        // A stored site with opensesame in its second field is what this test relies on to show
        // the hidden server spinner.
        Database.getDatabase(app).openTableSite().insert("Home", "opensesame", "SN-1", "12345678", "User 1", "1234", 0, 1);
        SettingsActivity settings = settingsFromTheSiteList();
        Spinner servers = settings.findViewById(R.id.opensesame);
        assertEquals(View.VISIBLE, servers.getVisibility());
        select(servers, 3);
        assertEquals(3, globalData.getxServer_selected());

        settings.findViewById(R.id.htmlAppButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.typeUrlBtn).performClick();
        // The URL is stored trimmed, so " myapp " becomes myapp. A blank entry is ignored and the
        // earlier value kept.
        confirm(" myapp ");
        assertEquals("myapp", globalData.getHtml5AppUrl());
        settings.findViewById(R.id.htmlAppButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.typeUrlBtn).performClick();
        confirm("  ");
        assertEquals("myapp", globalData.getHtml5AppUrl());

        settings.findViewById(R.id.vlcCacheButton).performClick();
        // 50 becomes 100, non-numeric text leaves 100 in place, and 99999999999, which is beyond
        // int range, yields 3000.
        confirm("50");
        assertEquals(100, globalData.getVlcNetworkCache());
        settings.findViewById(R.id.vlcCacheButton).performClick();
        confirm("fast");
        assertEquals(100, globalData.getVlcNetworkCache());
        settings.findViewById(R.id.vlcCacheButton).performClick();
        confirm("99999999999");
        assertEquals(3000, globalData.getVlcNetworkCache());
    }

    @Test
    public void languageIsStoredAndTheAppRestartsInIt() {
        SettingsActivity settings = settingsFromTheSiteList();
        settings.findViewById(R.id.button_settings_language).performClick();
        LanguageSelectionActivity languages = Robolectric.buildActivity(LanguageSelectionActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = languages.findViewById(R.id.languages_list);

        // the language already in use: nothing stored, no restart
        shadowOf(list).performItemClick(0);
        assertNull(shadowOf(languages).getNextStartedActivity());

        // Item 6 stores language de with an empty country, and records position 6 for the list.
        shadowOf(list).performItemClick(6);
        assertEquals("de", globalData.getSharedString("userLanguage", null));
        assertEquals("", globalData.getSharedString("userCountry", null));
        assertEquals(6, globalData.getSharedInt("selectedLangPosition", -1));
        Intent restart = shadowOf(languages).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Only these two flags are compared, since the intent may carry others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        SiteListActivity list2 = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        // A newly created activity comes up in the stored language, so the locale is applied on
        // creation.
        assertEquals("de", list2.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void deviceNameIsStoredLowerCaseWithoutSpacesOrQuotes() {
        SettingsActivity settings = settingsFromTheSiteList();
        settings.findViewById(R.id.button_notifications).performClick();
        EditDeviceNameActivity edit = Robolectric.buildActivity(EditDeviceNameActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        EditText name = edit.findViewById(R.id.notification_device_name);
        View save = edit.findViewById(R.id.saveButton);

        name.setText("");
        assertFalse(save.isEnabled());
        name.setText("Kitchen Tab's");
        save.performClick();
        // A changed name asks for confirmation first. Once confirmed, the name is stored
        // lower-cased with spaces and the apostrophe removed: Kitchen Tab's becomes kitchentabs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kitchentabs", globalData.getSharedString("deviceName", null));

        // the same name again asks nothing
        ShadowAlertDialog.reset();
        name.setText("KitchenTabs");
        save.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
