/*
 * Robolectric tests that drive the site web view's live-view and clip calls against a local
 * RelayServerStub holding one site, one user and one camera, then check what reaches
 * VLCMediaPlayerActivity. setUp starts the stub and stores a matching site row, and that row's id
 * opens WebAppWebViewActivity in every test; tearDown stops the stub. The activities do network
 * work off the main thread and post results back, so waitFor, openSite and nextStarted poll while
 * idling the main looper. lastOtp reads the stub's record of issued one-time passwords, so each
 * expected RTSP URL carries the OTP the server actually handed out last.
 */
package com.melvodex.ultraconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.activities.VLCMediaPlayerActivity;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.asynctasks.CameraListTask;
import com.melvodex.ultraconnect.database.Database;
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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Live view (OTP → player, SD/HD, two-way audio) and clips (download, cache, play, share) from the site's web app. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CameraVideoTest {

    /**
     * RTSP is the prefix of every expected live URL: the stub's cproxy host on port 8054, to which
     * each test appends a stream path such as /live/med and an otp query.
     */
    private static final String MAC = "0011223344AA", RTSP = "rtsp://" + RelayServerStub.CPROXY_HOST + ":8054";
    private RelayServerStub cloud;
    private RelayServerStub.Camera camera;
    private long siteId;

    @Before
    public void setUp() throws Exception {
        // The stub is built with the app's own apikey resource, so requests the app makes with
        // that key are accepted.
        cloud = new RelayServerStub(RuntimeEnvironment.getApplication().getString(R.string.apikey));
        cloud.start();
        // The serial, password, user name and PIN given to the stub are the same values stored in
        // the local site row below, which is what lets the app log in.
        cloud.addSite("SN-CAM", "12345678");
        cloud.addUser("SN-CAM", "User 1", "1234", 1);
        camera = cloud.addCamera("SN-CAM", MAC);
        // siteId is the row id that the "id" extra names when the web view activity is opened.
        siteId = Database.getDatabase(RuntimeEnvironment.getApplication()).openTableSite()
                .insert("Home", "", "SN-CAM", "12345678", "User 1", "1234", 0, 1);
    }

    @After
    public void tearDown() {
        // Stopping the stub after each test means the next test starts with a fresh server and an
        // empty request log.
        cloud.stop();
    }

    /**
     * Polls at most 200 times with 25 ms sleeps, about five seconds in all, idling the main looper
     * each round so posted callbacks run; the final assert fails the test if the condition never
     * became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The site opened as a tap in the site list does, once the web app is shown. */
    private WebAppWebViewActivity openSite() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebAppWebViewActivity.class).putExtra("id", siteId);
        WebAppWebViewActivity site = Robolectric.buildActivity(WebAppWebViewActivity.class, open).setup().get();
        WebView web = site.findViewById(R.id.wv_site);
        // Returns only once the bundled index.html was loaded, so the activity's play calls run
        // with the web app in place.
        waitFor(() -> "file:///android_asset/www/index.html".equals(shadowOf(web).getLastLoadedUrl()));
        return site;
    }

    /** The next screen the activity starts, waiting for it. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // peek waits without consuming the intent; getNextStartedActivity then removes it, so a
        // later call sees the following start rather than this one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String videoPath(Intent player) {
        // Checking the target class first makes a start of the wrong screen fail here instead of
        // yielding a null path.
        assertEquals(VLCMediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        return player.getStringExtra("com.melvodex.ultrasyncplus.VIDEO_FILE_PATH");
    }

    /** FileProvider keeps its roots process-wide, resolved against the dirs of the test that first used it: forget them. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // sCache is FileProvider's private static root cache, reached by reflection; it is cleared
        // here before sharing, and also by ChangeBackgroundTest before it creates its own
        // provider.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static String lastOtp(RelayServerStub.Camera camera) {
        // The stub appends one entry per OTP it issues, so the last entry belongs to the most
        // recent live request.
        return camera.otps.get(camera.otps.size() - 1);
    }

    @Test
    public void liveViewGetsAnOtpOpensThePlayerAndSwitchesToHd() throws Exception {
        WebAppWebViewActivity site = openSite();
        site.playLive(MAC, ""); // the page's Live button: no key or cproxy, so cameras.json first
        // Without a key or cproxy host the path is just "/", so the expected URL is the RTSP root
        // followed by "?otp=".
        Intent live = nextStarted(site);
        assertEquals(RTSP + "/?otp=" + lastOtp(camera), videoPath(live));

        // the web app with the panel's camera list: SD path unless the camera is in the site's HD list
        site.playLive(MAC, "", camera.vkey, RelayServerStub.CPROXY_HOST, "/live/high", "/live/med", "1", "0", camera.ckey);
        live = nextStarted(site);
        // The two full calls differ only in the seventh argument: "1" here gives the med path and
        // a shown talk button, while "0" below gives the high path and a hidden one.
        assertEquals(RTSP + "/live/med?otp=" + lastOtp(camera), videoPath(live));
        VLCMediaPlayerActivity player = Robolectric.buildActivity(VLCMediaPlayerActivity.class, live).setup().get();
        assertTrue(player.findViewById(R.id.vlc_talk_button).isShown());
        Button quality = player.findViewById(R.id.vlc_quality_button);
        // The button names the quality a click switches to, so it reads HD while the SD stream
        // plays.
        assertEquals("HD", quality.getText().toString());
        // The click fetches a fresh OTP and swaps the VideoView's URI, so the test waits for
        // /live/high and then checks the new OTP is the one in the URI.
        quality.performClick();
        VideoView video = player.findViewById(R.id.vlc_video_view);
        waitFor(() -> shadowOf(video).getVideoURIString().contains("/live/high"));
        assertEquals(RTSP + "/live/high?otp=" + lastOtp(camera), shadowOf(video).getVideoURIString());

        site.playLive(MAC, "", camera.vkey, RelayServerStub.CPROXY_HOST, "/live/high", "/live/med", "0", "0", camera.ckey);
        live = nextStarted(site);
        assertEquals(RTSP + "/live/high?otp=" + lastOtp(camera), videoPath(live));
        player = Robolectric.buildActivity(VLCMediaPlayerActivity.class, live).setup().get();
        assertFalse(player.findViewById(R.id.vlc_talk_button).isShown()); // no audio output
        // Four OTPs in total: the first playLive, the second playLive, the HD switch, and the
        // third playLive.
        assertEquals(4, camera.otps.size());
    }

    @Test
    public void anOtpErrorShowsTheAlert() throws Exception {
        WebAppWebViewActivity site = openSite();
        // A web key the stub does not know makes the OTP request fail, and the stub's error text
        // is shown in an alert.
        site.playLive(MAC, "", "not-a-key", RelayServerStub.CPROXY_HOST, "/live/high", "/live/med");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Unknown camera or web key", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No started activity proves the player is not opened after an OTP error.
        assertNull(shadowOf(site).getNextStartedActivity());
    }

    @Test
    public void clipDownloadsIsCachedPlaysAndShares() throws Exception {
        // A 60 KiB clip with one marker byte at index 7, so the byte comparison cannot pass on a
        // blank file of the same size.
        byte[] clip = new byte[60 * 1024];
        clip[7] = 42;
        camera.clips.put("clip1.mp4", clip);
        WebAppWebViewActivity site = openSite();
        site.playClip(MAC, "", "clip1.mp4");
        Intent play = nextStarted(site);
        // The clip is cached in the app's data dir under the camera MAC, a dash and the clip name.
        File cached = new File(site.getApplicationInfo().dataDir, MAC + "-clip1.mp4");
        assertEquals(cached.getPath(), videoPath(play));
        assertArrayEquals(clip, Files.readAllBytes(cached.toPath()));

        // the page's intercepted clip link: the cached clip plays without a download; a stale one is fetched again
        WebView web = site.findViewById(R.id.wv_site);
        // The page's clip links are intercepted through shouldOverrideUrlLoading; the MAC and ref
        // parameters select the same cached file that playClip wrote.
        String link = "http://dummy/intercept/clip?index=0&MAC=" + MAC + "&ref=clip1.mp4";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertEquals(cached.getPath(), videoPath(nextStarted(site)));
        // Still one clip request after the link was followed, so the cached file was played
        // without a second download.
        assertEquals(1, cloud.requests().stream().filter(r -> r.path.equals("/cproxy/1.0/html5/clip")).count());
        // Backdating the file by three hours makes it count as stale, and following the link again
        // downloads it anew.
        cached.setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        // Waiting for the player start ensures the second download has finished before the
        // requests are counted.
        nextStarted(site);
        assertEquals(2, cloud.requests().stream().filter(r -> r.path.equals("/cproxy/1.0/html5/clip")).count());

        VLCMediaPlayerActivity player = Robolectric.buildActivity(VLCMediaPlayerActivity.class, play).setup().get();
        // The player is given the local cached path as its video URI, not a network URL.
        assertEquals(cached.getPath(), shadowOf((VideoView) player.findViewById(R.id.vlc_video_view)).getVideoURIString());
        // Roots are forgotten so the share's FileProvider resolves them against this test's
        // external cache dir.
        forgetFileProviderRoots();
        player.findViewById(R.id.vlc_share_button).performClick();
        // The share click starts a chooser whose EXTRA_INTENT holds the actual send intent with
        // the stream Uri.
        Intent share = nextStarted(player).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.melvodex.ultrasyncplus.provider", shared.getAuthority());
        // Sharing copies the clip into the external cache under the same name, and the shared
        // content Uri goes through the app's provider authority.
        assertArrayEquals(clip, Files.readAllBytes(new File(player.getExternalCacheDir(), MAC + "-clip1.mp4").toPath()));
    }

    @Test
    public void cameraListTaskOpensThePlayerForTheSitesCamera() throws Exception {
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        // The task is started from the site list with the PIN, and like the web app it opens the
        // player on the med path with a fresh OTP.
        new CameraListTask(list, siteId, "1234", 0).execute();
        Intent live = nextStarted(list);
        assertEquals(RTSP + "/live/med?otp=" + lastOtp(camera), videoPath(live));
        // The two-way-audio bundle is JSON whose twa_url is a wss URL on the cproxy host carrying
        // the camera's MAC and web key.
        assertTrue(new JSONObject(live.getStringExtra("com.melvodex.ultrasyncplus.TWA_BUNDLE")).getString("twa_url")
                .startsWith("wss://" + RelayServerStub.CPROXY_HOST + "/cproxy/1.0/twa?MAC=" + MAC + "&webkey=" + camera.vkey));
    }
}
