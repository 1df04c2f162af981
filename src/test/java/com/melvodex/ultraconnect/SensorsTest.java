package com.melvodex.ultraconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvodex.ultraconnect.activities.SensorListActivity;
import com.melvodex.ultraconnect.activities.SensorWizardActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sensors of an open site: the list, learning and naming a new sensor, its settings, a full panel and a learn that fails or times out. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SensorsTest {

    /**
     * Prefix of the wizard pages in the app's assets. Checks use startsWith because each load
     * appends a query string after the page name.
     */
    private static final String PAGES = "file:///android_asset/wizards/";
    private RelayServerStub cloud;
    private RelayServerStub.Site panel;

    @Before
    public void setUp() throws Exception {
        cloud = new RelayServerStub(RuntimeEnvironment.getApplication().getString(R.string.apikey));
        cloud.start();
        // Kept so tests can set the stub site's sensors, transmitting and learnSeconds fields
        // directly, shaping what the panel reports.
        panel = cloud.addSite("SN-SENS", "12345678");
        cloud.addUser("SN-SENS", "User 1", "1234", 1);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The site stored and open: logged in as the site's web app does, so APIManager holds its session. */
    private static long openSite() {
        TableSite sites = Database.getDatabase(RuntimeEnvironment.getApplication()).openTableSite();
        long id = sites.insert("Home", "", "SN-SENS", "12345678", "User 1", "1234", 0, 1);
        // Logs in through APIManager with PIN 1234 so that it holds a session. A null from
        // getError means the login succeeded, and the returned row id is what the screens receive
        // in the id extra.
        String login = APIManager.getInstance().loginSite(sites.getSiteInformation(id), null, "1234");
        assertNull(APIManager.getError(login, null));
        return id;
    }

    private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        // Polls up to seconds * 40 times, 25 ms apart, so seconds = 5 gives 200 polls, about 5 s.
        // Idling the main looper between polls lets results posted from background work run. The
        // final assert fails the test if the condition never held.
        for (int i = 0; i < seconds * 40 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean tasksDone() {
        // Casts the shared AsyncTask pool to ThreadPoolExecutor to read getActiveCount. Zero means
        // no task is running at that moment, though one may still be queued.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    /** The rows the list shows, "<name>|<slot label>". */
    private static List<String> rows(SensorListActivity list) {
        RecyclerView view = list.findViewById(R.id.recyclerView);
        // Forcing measure and layout into a 1000 x 2000 area makes the RecyclerView create and
        // bind child views. getChildCount then reflects the rows that fit in that area.
        view.measure(0, 0);
        view.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(((TextView) view.getChildAt(i).findViewById(R.id.sensorNameTV)).getText() + "|"
                    + ((TextView) view.getChildAt(i).findViewById(R.id.sensorNumberTV)).getText());
        }
        return rows;
    }

    private static String url(SensorWizardActivity wizard) {
        return shadowOf((WebView) wizard.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The page follows a native:// link. */
    private static void link(SensorWizardActivity wizard, String url) {
        WebView web = wizard.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The page calls the ANDROID bridge, as its body's afterload attribute makes it do. */
    private static void afterLoad(SensorWizardActivity wizard, String method) throws Exception {
        Object bridge = shadowOf((WebView) wizard.findViewById(R.id.webView)).getJavascriptInterface("ANDROID");
        // getMethod finds only public methods, so executeAfterLoadTask has to be public on the
        // bridge class. setAccessible also covers a bridge class that is not itself public.
        Method call = bridge.getClass().getMethod("executeAfterLoadTask", String.class);
        call.setAccessible(true);
        call.invoke(bridge, method);
    }

    /** The sensor type link of the first wizard page, as the app ships it. */
    private static String typeLink(Context context, String label) throws Exception {
        try (InputStream in = context.getAssets().open("wizards/sw_first.html")) {
            // The \A delimiter reads the whole asset as one string. The pattern takes the href of
            // the first anchor whose text begins with label.
            Matcher m = Pattern.compile("href='([^']*)'>" + label).matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Test
    public void learnANewSensorNameItAndChangeItsSettings() throws Exception {
        // Slot 1 holds a sensor while sensors[1] stays null, so the add button must offer slot 2
        // and the new sensor's default name is Sensor 2.
        panel.sensors[0] = new JSONObject().put("num", "1").put("name", "Front door");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SensorListActivity.class).putExtra("id", openSite());
        ActivityController<SensorListActivity> controller = Robolectric.buildActivity(SensorListActivity.class, open).setup();
        SensorListActivity list = controller.get();
        waitFor(() -> rows(list).equals(Arrays.asList("Front door|Sensor 1")), 5);

        // add: the wizard opens on the lowest free slot; the motion sensor is chosen and triggered
        list.findViewById(R.id.addSensorBtn).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(2, add.getIntExtra("SlotNumber", 0));
        SensorWizardActivity wizard = Robolectric.buildActivity(SensorWizardActivity.class, add).setup().get();
        assertTrue(url(wizard).startsWith(PAGES + "sw_first.html?"));
        link(wizard, typeLink(wizard, "Motion"));
        assertTrue(url(wizard).startsWith(PAGES + "sw_search.html?"));
        // Set before learning starts, so the stub reports this serial and device as transmitting
        // when the wizard polls.
        panel.transmitting = new JSONObject().put("ser", "A1B2C3D4").put("dev", "2");
        afterLoad(wizard, "albg_learnSensor");
        waitFor(() -> url(wizard).startsWith(PAGES + "sw_enrolled.html?"), 10);
        afterLoad(wizard, "prefillSensor");
        assertTrue(url(wizard).contains("swName.setAttribute('value', 'Sensor 2');"));
        link(wizard, "native://doneRename/Hallway");
        waitFor(wizard::isFinishing, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        JSONObject learned = panel.sensors[1];
        assertEquals("Hallway|A1B2C3D4|2|4|1", learned.getString("name") + "|" + learned.getString("ser") + "|"
                + learned.getString("dev") + "|" + learned.getString("type") + "|" + learned.getString("tamper"));

        // The list reloads only after it gets the wizard's result, which is handed back here by
        // hand.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, new Intent());
        waitFor(() -> rows(list).equals(Arrays.asList("Front door|Sensor 1", "Hallway|Sensor 2")), 5);

        // edit: the tapped sensor's settings are read, tamper turned off and saved
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(1).findViewById(R.id.sensorListRow).performClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        SensorWizardActivity details = Robolectric.buildActivity(SensorWizardActivity.class, edit).setup().get();
        assertTrue(url(details).startsWith(PAGES + "sw_details.html?"));
        afterLoad(details, "albg_getSensorDetails");
        waitFor(() -> url(details).startsWith("javascript:displaySensorDetails"), 5);
        assertEquals("javascript:displaySensorDetails(\"Hallway\", 4, 0, 1, \"A1B2C3D4\", 1);", url(details));
        link(details, "native://changeSensorSettings/bool/tamper/false");
        link(details, "native://albg_saveSensorDetails");
        waitFor(() -> url(details).startsWith(PAGES + "sw_success.html?"), 5);
        assertEquals("0", panel.sensors[1].getString("tamper"));
        link(details, "native://doneSensorUpdate");
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

        // closing the list tells the site's web app to reload its data
        int[] updates = {0};
        // The receiver is registered just before the close, so only broadcasts sent while the list
        // is torn down are counted; exactly one is expected.
        LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("com.melvodex.ultraconnect.UPDATE_SITEDATA"));
        controller.pause().stop().destroy();
        // LocalBroadcastManager delivers through a main-thread Handler, so the looper is idled
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, updates[0]);
    }

    @Test
    public void aNameWithAnApostropheReachesTheDetailsPageWhole() throws Exception {
        panel.sensors[0] = new JSONObject().put("num", "1").put("name", "Kid's room").put("ser", "A1B2C3D4").put("type", "4");
        // Built directly for slot 1, without the list; the stored sensor has no dev or tamper
        // field.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SensorWizardActivity.class).setAction("101")
                .putExtra("id", openSite()).putExtra("SlotNumber", 1);
        SensorWizardActivity details = Robolectric.buildActivity(SensorWizardActivity.class, edit).setup().get();
        afterLoad(details, "albg_getSensorDetails");
        waitFor(() -> url(details).startsWith("javascript:displaySensorDetails"), 5);
        // Double quotes around the name keep the apostrophe in Kid's room from ending the
        // JavaScript string argument.
        assertEquals("javascript:displaySensorDetails(\"Kid's room\", 4, -1, 1, \"A1B2C3D4\", 1);", url(details));
    }

    @Test
    public void aFullPanelShowsTheMaxSensorsAlert() throws Exception {
        // Every slot holds a sensor, so none is free for adding.
        for (int i = 0; i < panel.sensors.length; i++) panel.sensors[i] = new JSONObject().put("name", "Zone " + (i + 1));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SensorListActivity.class).putExtra("id", openSite());
        SensorListActivity list = Robolectric.buildActivity(SensorListActivity.class, open).setup().get();
        waitFor(() -> rows(list).size() == panel.sensors.length, 5);

        list.findViewById(R.id.actionAddSensor).performClick();
        // A full panel starts no activity and shows the alert instead.
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.max_sensors_added), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void aPollErrorShowsOneDialogAndALearnTimesOutAfterAMinute() throws Exception {
        Intent add = new Intent(RuntimeEnvironment.getApplication(), SensorWizardActivity.class).setAction("100")
                .putExtra("id", openSite()).putExtra("SlotNumber", 1);
        SensorWizardActivity wizard = Robolectric.buildActivity(SensorWizardActivity.class, add).setup().get();
        link(wizard, typeLink(wizard, "Door / window"));

        panel.learnSeconds = 0; // the panel leaves learn mode at once: the first poll is refused
        afterLoad(wizard, "albg_learnSensor");
        // Waits until no AsyncTask is running and a dialog is shown, then idles once more so that
        // any late second dialog would appear before counting.
        waitFor(() -> tasksDone() && !ShadowDialog.getShownDialogs().isEmpty(), 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The panel is not learning", shadowOf(failed).getMessage().toString());

        panel.learnSeconds = 120; // try again: nothing transmits
        // Pressing the positive button restarts learning. With nothing transmitting, the wizard
        // gives up after its timeout, so the wait allows 75 s, longer than the minute named in the
        // test.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2, 75);
        assertEquals(wizard.getString(R.string.learn_sensor_timeout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither attempt enrolled anything in slot 1.
        assertNull(panel.sensors[0]);
    }
}
