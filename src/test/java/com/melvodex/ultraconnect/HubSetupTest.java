/*
 * Runs hub setup end to end against two local stubs: a relay server holding the panel, the
 * installer and the wizard settings, and a hub stub whose address is saved in shared settings and
 * which is given the relay's session check. The test goes from the site list through the menu and
 * its confirmation dialog, logs in as the installer, waits for the hub's network list, picks a
 * network, enters a Wi-Fi key and a new PIN and saves. It then checks the wizard values and the
 * PIN the relay stub received, and the toast the app shows.
 */
package com.melvodex.ultraconnect;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.melvodex.ultraconnect.activities.HubSetupActivity;
import com.melvodex.ultraconnect.activities.MenuActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultraconnect.stubs.ZwHubStub;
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
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Hub setup from the global menu: installer login through the relay, the hub's Wi-Fi scan and the hub joined to a network. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HubSetupTest {

    private RelayServerStub cloud;
    private ZwHubStub hub;

    @Before
    public void setUp() throws Exception {
        cloud = new RelayServerStub(RuntimeEnvironment.getApplication().getString(R.string.apikey));
        cloud.start();
        // The hub stub gets the relay's session check, so its answers are tied to the installer
        // having logged in through the relay.
        hub = new ZwHubStub(cloud::isSessionOpen);
        // start returns the hub's address, and storing it under zwHubAddress points the app at
        // this stub.
        GlobalData.getGlobalData().putSharedString("zwHubAddress", hub.start());
    }

    @After
    public void tearDown() {
        hub.stop();
        cloud.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 seconds, idling the main looper so results from
        // background calls are delivered.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void type(HubSetupActivity setup, int id, String text) {
        ((EditText) setup.findViewById(id)).setText(text);
    }

    @Test
    public void aDealerJoinsTheHubToAWifiNetworkAndSetsTheInstallerPin() throws Exception {
        RelayServerStub.Site panel = cloud.addSite("SN-HUB", "87654321");
        RelayServerStub.User installer = cloud.addUser("SN-HUB", "installer", "9713", 2);
        // Capabilities are declared for the wizard read, the wizard write and the user endpoint
        // that the save goes through.
        panel.capabilities.put("GET /user/api/panel/wizard", "1.0.0");
        panel.capabilities.put("PUT /user/api/panel/wizard", "1.0.0");
        panel.capabilities.put("POST /user/api/panel/users", "1.0.0");
        // The wizard starts empty, so the values checked at the end can only come from this save.
        panel.wizard.put("ssid", "");
        panel.wizard.put("key", "");
        hub.networks.add("Shop");
        hub.networks.add("Office");

        SiteListActivity sites = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        sites.findViewById(R.id.site_list_menu).performClick();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(sites).getNextStartedActivity()).setup().get();
        menu.findViewById(R.id.menu_hub_setup_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent start = shadowOf(menu).getNextStartedActivity();
        HubSetupActivity setup = Robolectric.buildActivity(HubSetupActivity.class, start).setup().get();

        type(setup, R.id.hub_serial, "SN-HUB");
        type(setup, R.id.hub_passcode, "87654321");
        type(setup, R.id.hub_user, "installer");
        type(setup, R.id.hub_pin, "9713");
        setup.findViewById(R.id.hub_login).performClick();
        ListView networks = setup.findViewById(R.id.hub_wifi_list);
        waitFor(() -> networks.getCount() == 2);

        // The test does not fix the order of the hub's networks, so it looks up the Office row's
        // position.
        int office = networks.getItemAtPosition(0).equals("Office") ? 0 : 1;
        networks.performItemClick(null, office, office);
        type(setup, R.id.hub_wifi_password, "office-key");
        type(setup, R.id.hub_new_pin, "4826");
        setup.findViewById(R.id.hub_save).performClick();
        // The activity finishes once the save is done, which makes it the signal to wait on.
        waitFor(setup::isFinishing);

        assertEquals("Office", panel.wizard.get("ssid"));
        assertEquals("office-key", panel.wizard.get("key"));
        // The stub's user record holds the new PIN.
        assertEquals("4826", installer.pin);
        assertEquals(setup.getString(R.string.hub_setup_saved), ShadowToast.getTextOfLatestToast());
    }
}
