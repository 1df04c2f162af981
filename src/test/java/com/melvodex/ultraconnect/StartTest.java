/*
 * Covers the app's start: defaults written when the application is created, the splash delay in
 * MainActivity, the EULA in first-run and read-only modes, and the inactivity timeout. Time is
 * moved forward with idleFor on the paused main looper, so delays run without real waiting. The
 * "firstRun" shared flag in GlobalData links the EULA and Settings tests.
 */
package com.melvodex.ultraconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;

import com.google.firebase.provider.FirebaseInitProvider;
import com.melvodex.ultraconnect.activities.AboutActivity;
import com.melvodex.ultraconnect.activities.EulaActivity;
import com.melvodex.ultraconnect.activities.MainActivity;
import com.melvodex.ultraconnect.activities.SettingsActivity;
import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSetting;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.global.UltraApp;
import com.melvodex.ultrasyncplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's start — first-run defaults, splash, EULA accept and decline, the licence from Settings, inactivity logout. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunSetsDefaultsAndSplashOpensEula() {
        // The runner has already created the application, so its first-run setup has run: one
        // settings row, prefix off, orientation 0, and a stored userLanguage.
        UltraApp app = (UltraApp) RuntimeEnvironment.getApplication();
        TableSetting settings = Database.getDatabase(app).openTableSetting();
        assertEquals(1, settings.entryCount());
        assertFalse(settings.getSerialNumberSiteDescriptionPrefix());
        assertEquals(0, settings.getAppOrientation());
        assertNotNull(GlobalData.getGlobalData().getSharedString("userLanguage", null));

        // The Firebase init provider is registered under the app's authority before MainActivity
        // is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melvodex.ultrasyncplus.firebaseinitprovider");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing starts after 2900 ms, but the EULA starts once 200 ms more have passed, so the
        // splash delay falls between 2.9 and 3.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(EulaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptStoresFirstRunAndOpensSiteListWithTheLink() {
        // A deep link with a query is passed as a Parcelable extra; after Accept it is expected to
        // reach the site list unchanged.
        Uri link = Uri.parse(GlobalData.DEEP_LINK_URL + "?s=a");
        Intent start = new Intent().putExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE", link);
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, start).setup().get();
        WebView page = eula.findViewById(R.id.eula_webview);
        // Accept can be tapped only once the page has loaded
        Button accept = eula.findViewById(R.id.button_eula_accept);
        assertFalse(accept.isClickable());
        // Calls the page-finished callback directly, which makes Accept clickable.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertTrue(accept.isClickable());
        accept.performClick();

        // Accept stores firstRun as false; the default of true would show that nothing was
        // written.
        assertFalse(GlobalData.getGlobalData().getSharedBool("firstRun", true));
        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(SiteListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getParcelableExtra("com.melvodex.ultraconnect.APP_LINK_ADD_SITE"));
    }

    @Test
    public void declineGoesBackAndAcceptedEulaIsReadOnly() {
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        // Decline finishes the screen and leaves firstRun unset, so it reads as its default of
        // true.
        eula.findViewById(R.id.button_eula_decline).performClick();
        assertTrue(eula.isFinishing());
        assertTrue(GlobalData.getGlobalData().getSharedBool("firstRun", true));

        // accepted earlier: Settings' licence button opens it read-only
        GlobalData.getGlobalData().putSharedBool("firstRun", false);
        // With firstRun false, the EULA built from Settings' licence intent relabels Decline as
        // Back and hides Accept.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_settings_licence).performClick();
        Intent licence = shadowOf(settings).getNextStartedActivity();
        EulaActivity again = Robolectric.buildActivity(EulaActivity.class, licence).setup().get();
        Button decline = again.findViewById(R.id.button_eula_decline);
        assertEquals(again.getString(R.string.back_button), decline.getText().toString());
        assertNotEquals(android.view.View.VISIBLE, again.findViewById(R.id.button_eula_accept).getVisibility());
    }

    @Test
    public void threeIdleMinutesCloseEveryScreenButTheSiteList() {
        // Three screens are live at once, and a touch on one of them is expected to restart the
        // timeout for all.
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // a touch after two minutes starts the three minutes again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // A touch on About at the 2-minute mark restarts the count. At 4 minutes nothing has
        // finished; 61 seconds later, which is 3 minutes and 1 second after the touch, Settings
        // and About finish while the list stays.
        about.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(settings.isFinishing());
        assertFalse(about.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(settings.isFinishing());
        assertTrue(about.isFinishing());
        assertFalse(list.isFinishing());
    }
}
