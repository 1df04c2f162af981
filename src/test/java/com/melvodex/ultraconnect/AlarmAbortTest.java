/*
 * Tests AlarmAbortFragment against a RelayServerStub that is started fresh for each test, with
 * panel SN-ALARM, one user and area 1 armed away. Each test inserts a matching site row, shows the
 * fragment over SiteListActivity with the arguments a notification would carry, and then polls
 * with waitFor while idling the main looper until the fragment's background checks have finished.
 * The tests then press its buttons and check the stub's area state and recorded requests, the
 * latest alert dialog, started intents and whether the fragment is still added. The first test
 * covers the camera images and aborting the alarm; the second covers an alarm that is already
 * cancelled, going to the site and closing the dialog.
 */
package com.melvodex.ultraconnect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.fragments.AlarmAbortFragment;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alarm abort dialog, shown with a notification's arguments: area status, camera images, abort, go to site, close. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AlarmAbortTest {

    /**
     * Started in setUp and stopped in tearDown, so no state carries over between tests.
     */
    private RelayServerStub cloud;
    private RelayServerStub.Site panel;

    @Before
    public void setUp() throws Exception {
        cloud = new RelayServerStub(RuntimeEnvironment.getApplication().getString(R.string.apikey));
        cloud.start();
        // The serial and the value 12345678 must match the site row that addSite inserts, or the
        // app would reach a panel the stub does not know.
        panel = cloud.addSite("SN-ALARM", "12345678");
        cloud.addUser("SN-ALARM", "User 1", "1234", 1);
        // Area 1 armed away stands for an alarm that is still active; the second test clears this
        // flag to get the "already cancelled" path.
        panel.area(1).away = true;
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about ten seconds, and idles the main looper each
     * round so that UI work posted by background threads runs; the final assert fails the test on
     * timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The dialog over the site list, with the arguments a notification of an alarm in area 1 carries. */
    private static AlarmAbortFragment show(SiteListActivity host, long siteId) throws Exception {
        Bundle args = new Bundle();
        // The database row id of the site; the same key appears as an extra on the intent that the
        // go-to-site button starts.
        args.putLong("id", siteId);
        args.putBoolean("notificationEvents", true);
        args.putString("NotifyMessage", "Alarm in Area 1");
        // The metadata's t is the current time in epoch seconds, computed when the dialog is
        // shown.
        args.putString("NotifyMetadata", new JSONObject().put("a", 1).put("abt", 60)
                .put("t", System.currentTimeMillis() / 1000).toString());
        AlarmAbortFragment abort = new AlarmAbortFragment();
        abort.setArguments(args);
        abort.show(host.getSupportFragmentManager(), "abort");
        // Idling runs the fragment transaction, so getView is non-null by the time ready reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return abort;
    }

    /** Waits until the area's status is checked (armed) and the camera images are looked for. */
    private static View ready(AlarmAbortFragment abort) throws InterruptedException {
        View dialog = abort.getView();
        // Ready means both conditions hold together: the progress bar is hidden and the left
        // (abort) button is enabled.
        waitFor(() -> dialog.findViewById(R.id.progressBarMain).getVisibility() == View.GONE
                && dialog.findViewById(R.id.leftBtn).isEnabled());
        return dialog;
    }

    private static long addSite() {
        // The serial, the value 12345678, the user name and the code are the ones setUp gave the
        // stub; the call returns the new row id.
        return Database.getDatabase(RuntimeEnvironment.getApplication()).openTableSite()
                .insert("Home", "", "SN-ALARM", "12345678", "User 1", "1234", 0, 1);
    }

    /** The images of the site's cameras that Picasso asked the camera proxy for, "MAC webkey". */
    private List<String> imagesAsked() {
        List<String> asked = new ArrayList<>();
        // Only requests to the camera proxy's image path for this serial count; each becomes "MAC
        // webkey" so it can be compared with the stub's camera list.
        for (RelayServerStub.Request r : cloud.requests()) {
            if (r.host.equals(RelayServerStub.CPROXY_HOST) && r.path.equals("/cproxy/1.0/image")
                    && "SN-ALARM".equals(r.params.get("id"))) {
                asked.add(r.params.get("MAC") + " " + r.params.get("webkey"));
            }
        }
        return asked;
    }

    @Test
    public void anArmedAreasAlarmIsAbortedWithTheCamerasImagesShown() throws Exception {
        long id = addSite();
        // the panel has found its two cameras (as the camera wizard has it do)
        panel.capabilities.put("POST /user/api/panel/cameras", "1.0.0");
        panel.lan.add("00:11:22:33:44:01");
        panel.lan.add("00:11:22:33:44:02");
        Site site = Database.getDatabase(RuntimeEnvironment.getApplication()).openTableSite().getSiteInformation(id);
        // Login and discovery run before the dialog opens, so the site already has its cameras
        // when the fragment looks for images.
        APIManager.getInstance().loginSite(site, null, "1234");
        assertTrue(APIManager.triggerCameraDiscovery(id));

        SiteListActivity host = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        AlarmAbortFragment abort = show(host, id);
        View dialog = ready(abort);
        assertEquals("Alarm in Area 1", ((TextView) dialog.findViewById(R.id.bodyTV)).getText().toString());

        ViewPager images = dialog.findViewById(R.id.viewPager);
        // Two cameras give two pages, and pressing the next arrow moves from page 0 to page 1.
        assertEquals(2, images.getAdapter().getCount());
        dialog.findViewById(R.id.nextImageView).performClick();
        assertEquals(1, images.getCurrentItem());
        List<String> cameras = new ArrayList<>();
        for (RelayServerStub.Camera c : panel.cameras) cameras.add(c.mac + " " + c.vkey);
        // Both cameras' images must be requested, matched by MAC address and key.
        waitFor(() -> imagesAsked().containsAll(cameras));

        dialog.findViewById(R.id.leftBtn).performClick(); // a busy dialog, then the outcome
        // A ProgressDialog is itself an AlertDialog and is shown first, so the wait skips it until
        // the outcome dialog appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.getString(R.string.msg_alarm_aborted), shadowOf(done).getMessage().toString());
        // The abort has to disarm area 1 in the stub and remove the fragment.
        assertFalse(panel.area(1).away);
        assertFalse(abort.isAdded());
    }

    @Test
    public void anAlarmAlreadyCancelledClosesAndTheButtonsGoToTheSiteOrClose() throws Exception {
        long id = addSite();
        SiteListActivity host = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        // With area 1 not armed, the dialog reports that the alarm is already cancelled and
        // removes itself without waiting for a button press.
        panel.area(1).away = false;
        AlarmAbortFragment abort = show(host, id);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(host.getString(R.string.alarm_already_cancelled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(abort.isAdded());

        // Area 1 is rearmed so that the next two dialogs reach their ready state.
        panel.area(1).away = true;
        abort = show(host, id);
        ready(abort).findViewById(R.id.rightBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The right button must open WebAppWebViewActivity for the same site id with
        // notificationEvents true, and close the dialog.
        Intent site = shadowOf(host).getNextStartedActivity();
        assertEquals(WebAppWebViewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(id, site.getLongExtra("id", -1));
        assertTrue(site.getBooleanExtra("notificationEvents", false));
        assertFalse(abort.isAdded());

        abort = show(host, id);
        // The close icon only dismisses the dialog; no check is made for a started activity.
        ready(abort).findViewById(R.id.closeDialogIV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(abort.isAdded());
    }
}
