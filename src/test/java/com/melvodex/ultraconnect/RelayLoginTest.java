/*
 * Drives APIManager's panel login against a RelayServerStub that is started before each test and
 * stopped after it, then checks what the stub received and what APIManager kept. A successful
 * login must leave the returned session open on the server and cached for getSessionRaw. A wrong
 * PIN must yield the server's error text and an empty cached session. The services field must go
 * with the first login, be left out of a repeat, and come back once its recorded timestamp is a
 * week old.
 */
package com.melvodex.ultraconnect;

import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

/** The panel login through the relay (stand-in server), the cached session and the service-hash resend rule. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RelayLoginTest {

    private RelayServerStub cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new RelayServerStub(RuntimeEnvironment.getApplication().getString(R.string.apikey));
        cloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Registers the serial on the stub with passcode 12345678 and User 1 with PIN 1234, and builds
     * a matching Site. Each test passes its own id and serial, so per-serial entries such as
     * _services stay apart.
     */
    private Site site(long id, String serial) {
        cloud.addSite(serial, "12345678");
        cloud.addUser(serial, "User 1", "1234", 1);
        Site site = new Site();
        site.setId(id);
        site.setSerialNumber(serial);
        site.setPasscode("12345678");
        site.setPanelUsername("User 1");
        return site;
    }

    @Test
    public void loginCachesTheSession() throws Exception {
        Site site = site(7, "SN-LOGIN");
        String response = APIManager.getInstance().loginSite(site, null, "1234");

        String session = new JSONObject(response).getString("session");
        assertTrue(cloud.isSessionOpen(session));
        assertEquals(session, new JSONObject(APIManager.getInstance().getSessionRaw(site)).getString("session"));
    }

    @Test
    public void wrongPinGivesTheServersErrorAndNoSession() {
        Site site = site(8, "SN-PIN");
        String wrongPin = APIManager.getInstance().loginSite(site, null, "9999");
        assertEquals("Invalid user name or PIN", APIManager.getError(wrongPin, null));
        assertEquals("", APIManager.getInstance().getSessionRaw(site));
    }

    @Test
    public void serviceHashIsResentOnlyWhenAWeekOld() throws Exception {
        Site site = site(9, "SN-SERVICES");
        APIManager.getInstance().loginSite(site, null, "1234");
        assertNotNull(cloud.last("/user/api/panel/login").params.get("services"));

        APIManager.getInstance().loginSite(site, null, "1234");
        assertNull(cloud.last("/user/api/panel/login").params.get("services"));

        // the hash was sent a week ago
        Field services = APIManager.class.getDeclaredField("_services");
        services.setAccessible(true);
        JSONObject sent = ((JSONObject) services.get(null)).getJSONObject("SN-SERVICES");
        // ts is moved back by 7 * 24 * 3600 = 604800, a week in seconds, which is enough for the
        // next login to send the hash again.
        sent.put("ts", sent.getLong("ts") - 7 * 24 * 3600);
        APIManager.getInstance().loginSite(site, null, "1234");
        assertNotNull(cloud.last("/user/api/panel/login").params.get("services"));
    }
}
