/*
 * Exercises SIP account registration through the bridge against the PBX named by WebLayer.PBX,
 * checking both the sipRegistration events the web layer receives and the PBX's own location
 * table. Each test sends sipRegister or sipUnregister, reads the events in the order they must
 * arrive, and then uses pbxLocation to see whether extension 101 holds a Contact binding or gives
 * "AOR not found". tearDown calls WebLayer.restartProcess after every test, the same call the
 * restart test uses to stand for a process restart.
 */
package com.elrofen.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Expected failure message when the PBX answers 403. Both a wrong password and the unknown
     * extension 199 must map to this same text.
     */
    private static final String WRONG_CREDENTIALS =
            "\u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 / \u098f\u0995\u09cd\u09b8\u099f\u09c7\u09a8\u09b6\u09a8 / \u09a1\u09cb\u09ae\u09c7\u09a8 \u09ae\u09c7\u09b2\u09c7\u09a8\u09bf (SIP 403)";

    @After
    public void tearDown() throws Exception {
        WebLayer.restartProcess();
    }

    /**
     * Values are inserted without JSON escaping, so callers must pass strings free of quotes and
     * backslashes. The tests use only digits and host names.
     */
    static String register(String user, String password, String domain) {
        return "{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"domain\":\"" + domain + "\"}";
    }

    /**
     * While the extension is registered, the returned text contains "Contact", and otherwise it
     * contains "AOR not found". The assertions test for exactly these two substrings.
     */
    static String pbxLocation(String extension) {
        return WebLayer.pbx("ul.lookup", "location", "s:" + extension);
    }

    @Test
    public void registersRefreshesStateAndUnregisters() throws Exception {
        WebLayer web = WebLayer.start(null, "sipRegistration");
        assertTrue(web.call("sipRegister", register("101", "pw101", WebLayer.PBX)).getBoolean("success"));
        // The connecting message comes before the registered one, so these two reads must stay in
        // this order.
        assertEquals("Connecting…", web.event("sipRegistration", null).getString("message"));
        assertEquals("Registered", web.event("sipRegistration", "ok").getString("message"));
        assertTrue(pbxLocation("101"), pbxLocation("101").contains("Contact"));

        JSONObject state = web.call("sipGetState", "{}").getJSONObject("data");
        assertEquals("ok", state.getString("registration"));
        assertEquals("Registered", state.getString("message"));
        // With no call in progress, the state has no call key at all rather than an empty value.
        assertFalse(state.has("call"));

        // The same account again: the current state once more, and no new REGISTER.
        web.call("sipRegister", register("101", "pw101", WebLayer.PBX));
        assertEquals("ok", web.event("sipRegistration", null).getString("state"));
        // After 300 ms with no further event, registering the same account again is shown to have
        // echoed only the current state.
        WebLayer.settle(300);
        assertNull(web.nextEvent("sipRegistration", null));

        // Changed settings: the old account's leaving is not reported as the state.
        web.call("sipRegister", register("101", "pw101", WebLayer.PBX).replace("}", ",\"displayName\":\"Desk\"}"));
        assertEquals("progress", web.event("sipRegistration", null).getString("state"));
        assertEquals("progress", web.event("sipRegistration", null).getString("state"));
        assertEquals("ok", web.event("sipRegistration", null).getString("state"));
        WebLayer.settle(500);
        assertNull(web.nextEvent("sipRegistration", null));
        assertEquals("ok", web.call("sipGetState", "{}").getJSONObject("data").getString("registration"));

        web.call("sipUnregister", "{}");
        assertEquals("Unregistered", web.event("sipRegistration", "cleared").getString("message"));
        // The PBX drops the binding some time after the unregistered event, so this polls for up
        // to 5 s.
        WebLayer.waitFor("the PBX to drop 101", 5000, () -> pbxLocation("101").contains("AOR not found"));
    }

    @Test
    public void failuresGiveTheCodesMessage() throws Exception {
        WebLayer web = WebLayer.start(null, "sipRegistration");
        web.call("sipRegister", register("101", "wrong", WebLayer.PBX));
        assertEquals(WRONG_CREDENTIALS, web.event("sipRegistration", "failed").getString("message"));
        assertTrue(pbxLocation("101"), pbxLocation("101").contains("AOR not found"));

        web.call("sipRegister", register("199", "pw199", WebLayer.PBX));
        assertEquals(WRONG_CREDENTIALS, web.event("sipRegistration", "failed").getString("message"));

        // A missing domain is refused at once with an error reply. The following request, with no
        // username, fails the same way.
        JSONObject missing = web.call("sipRegister", "{\"username\":\"101\",\"password\":\"pw101\"}");
        assertFalse(missing.getBoolean("success"));
        assertEquals("username and domain are required", missing.getJSONObject("error").getString("message"));
        assertFalse(web.call("sipRegister", "{\"domain\":\"" + WebLayer.PBX + "\"}").getBoolean("success"));
    }

    @Test
    public void unreachableServerFails() throws Exception {
        int silentPort;
        // Binding port 0 picks a free UDP port on the PBX host. Closing the socket right away
        // leaves a port with nothing listening, so REGISTER gets no answer. The 60 s wait leaves
        // room for the retries before the failed event with the unreachable-server message
        // arrives.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName(WebLayer.PBX_HOST))) {
            silentPort = free.getLocalPort();
        }
        WebLayer web = WebLayer.start(null, "sipRegistration");
        web.call("sipRegister", register("101", "pw101", WebLayer.PBX_HOST + ":" + silentPort));
        assertEquals("সার্ভারে পৌঁছানো যাচ্ছে না, আবার চেষ্টা করছে…",
                web.event("sipRegistration", "failed", 60_000).getString("message"));
    }

    @Test
    public void serviceRestoresTheSavedAccountAfterARestart() throws Exception {
        WebLayer web = WebLayer.start(null, "sipRegistration");
        web.call("sipRegister", register("101", "pw101", WebLayer.PBX));
        web.event("sipRegistration", "ok");
        // Destroying the activity keeps the saved account. After the restart, the PBX no longer
        // holds 101, so any later binding must come from the service restoring it.
        web.controller.destroy();

        WebLayer.restartProcess();
        assertTrue(pbxLocation("101").contains("AOR not found"));
        Application app = RuntimeEnvironment.getApplication();
        // Starting the service directly plays the system's part after a restart. The engine must
        // be back to ok within 10 s from the saved settings alone.
        Robolectric.buildService(SipForegroundService.class, new Intent(app, SipForegroundService.class))
                .create().startCommand(0, 1);
        WebLayer.waitFor("restored registration", 10_000,
                () -> "ok".equals(SipEngine.get(app).state().get("registration")));
        assertTrue(pbxLocation("101").contains("Contact"));

        // Once unregistered, a restart restores nothing.
        SipEngine.get(app).unregister();
        WebLayer.restartProcess();
        Robolectric.buildService(SipForegroundService.class).create().startCommand(0, 2);
        WebLayer.settle(1000);
        assertEquals("none", SipEngine.get(app).state().get("registration"));
    }
}
