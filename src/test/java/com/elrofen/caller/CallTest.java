/*
 * Tests calls between the app's extension 101 and FarPhone peers (102, 103) registered on the same
 * PBX: outgoing and incoming calls, failure causes, in-call controls and recording. setUp
 * registers 101 and waits for ok before every test. tearDown stops the far phone's core before the
 * process restart. sipCall events carry the call's state; the end event carries a cause and a
 * recording path, which is empty when nothing was recorded.
 */
package com.elrofen.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private WebLayer web;
    private FarPhone far;

    @Before
    public void setUp() {
        web = WebLayer.start(null, "sipRegistration", "sipCall");
        web.call("sipRegister", AccountTest.register("101", "pw101", WebLayer.PBX));
        web.event("sipRegistration", "ok");
        far = new FarPhone("102", "Far Phone");
    }

    @After
    public void tearDown() throws Exception {
        far.core.stop();
        WebLayer.restartProcess();
    }

    private JSONObject state() {
        // optJSONObject gives null when the reply has no data, which would surface as a
        // NullPointerException in the caller's assertions.
        return web.call("sipGetState", "{}").optJSONObject("data");
    }

    @Test
    public void outgoingCallRingsConnectsAndEndsTerminated() throws Exception {
        // A bare extension is accepted as the target; the next test uses a full SIP URI instead.
        // The outgoing event echoes the number.
        assertTrue(web.call("sipCall", "{\"to\":\"102\"}").getBoolean("success"));
        assertEquals("102", web.event("sipCall", "outgoing").getString("number"));
        web.event("sipCall", "ringing");
        assertEquals("outgoing", state().getString("call"));
        far.answer();
        web.event("sipCall", "connected");
        far.call.terminate();
        JSONObject end = web.event("sipCall", "end");
        // A remote hang-up ends with cause Terminated. With no recording, the recording field is
        // an empty string rather than missing.
        assertEquals("Terminated", end.getString("cause"));
        assertEquals("", end.getString("recording"));
    }

    @Test
    public void outgoingCallFailuresGiveTheirCause() throws Exception {
        // Three failures, each with its own cause: the far side declines Busy; 109 is not
        // registered, giving Not Found; hanging up while it rings gives Canceled.
        web.call("sipCall", "{\"to\":\"sip:102@" + WebLayer.PBX_HOST + "\"}");
        far.await(Call.State.IncomingReceived);
        far.call.decline(Reason.Busy);
        assertEquals("Busy", web.event("sipCall", "end").getString("cause"));

        web.call("sipCall", "{\"to\":\"109\"}");
        assertEquals("Not Found", web.event("sipCall", "end").getString("cause"));

        web.call("sipCall", "{\"to\":\"102\"}");
        web.event("sipCall", "ringing");
        web.call("sipHangup", "{}");
        assertEquals("Canceled", web.event("sipCall", "end").getString("cause"));
        far.await(Call.State.End);
    }

    @Test
    public void callWithoutAccountIsRejected() throws Exception {
        // With no account, sipCall fails in its own reply rather than by a later end event.
        web.call("sipUnregister", "{}");
        JSONObject reply = web.call("sipCall", "{\"to\":\"102\"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Call could not be started", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void incomingCallIsAnsweredAndASecondOneDeclinedBusy() throws Exception {
        far.dial("101");
        JSONObject incoming = web.event("sipCall", "incoming");
        assertEquals("102", incoming.getString("number"));
        assertEquals("Far Phone", incoming.getString("name"));
        assertEquals("incoming", state().getString("call"));
        web.call("sipAnswer", "{}");
        web.event("sipCall", "connected");
        far.await(Call.State.StreamsRunning);

        // During a connected call, a second caller 103 gets a busy event and 486 on its side. The
        // first call must stay in StreamsRunning and connected.
        FarPhone third = new FarPhone("103", "Third");
        try {
            third.dial("101");
            assertEquals("103", web.event("sipCall", "busy").getString("number"));
            assertEquals(486, third.endCode());
        } finally {
            third.core.stop();
        }
        assertEquals(Call.State.StreamsRunning, far.call.getState());
        assertEquals("connected", state().getString("call"));
    }

    @Test
    public void incomingCallDeclinedOrGivenUp() throws Exception {
        far.dial("101");
        web.event("sipCall", "incoming");
        // Declining sends 486 to the caller.
        web.call("sipDecline", "{}");
        assertEquals(486, far.endCode());
        web.event("sipCall", "end");

        // The far phone's recorded states are cleared, so checks on the second call do not see the
        // first call's states.
        far.states.clear();
        far.dial("101");
        web.event("sipCall", "incoming");
        // A caller who hangs up before an answer gives cause Canceled.
        far.call.terminate();
        assertEquals("Canceled", web.event("sipCall", "end").getString("cause"));
    }

    @Test
    public void inCallControls() throws Exception {
        far.dial("101");
        web.event("sipCall", "incoming");
        web.call("sipAnswer", "{}");
        web.event("sipCall", "connected");
        far.await(Call.State.StreamsRunning);

        // The engine's Core is read directly so the microphone state can be checked.
        Core core = WebLayer.core(SipEngine.get(RuntimeEnvironment.getApplication()));
        web.call("sipMute", "{\"muted\":true}");
        assertFalse(core.isMicEnabled());
        web.call("sipMute", "{\"muted\":false}");
        assertTrue(core.isMicEnabled());

        // Hold shows as a paused event locally and as PausedByRemote at the far end, and the state
        // reports held.
        web.call("sipHold", "{\"on\":true}");
        web.event("sipCall", "paused");
        far.await(Call.State.PausedByRemote);
        assertTrue(state().getBoolean("held"));
        web.call("sipHold", "{\"on\":false}");
        web.event("sipCall", "resumed");
        far.await(Call.State.StreamsRunning);

        web.call("sipDtmf", "{\"digit\":\"5\"}");
        // DTMF arrives asynchronously, so this polls up to 5 s until the far side has received
        // exactly "5".
        WebLayer.waitFor("DTMF at the far side", 5000, () -> far.dtmf.toString().equals("5"));

        Call appCall = core.getCalls()[0];
        // Speaker on and off switches the call's output between Speaker and Earpiece, while the
        // audio mode stays normal.
        web.call("setSpeaker", "{\"on\":true}");
        assertEquals(AudioDevice.Type.Speaker, appCall.getOutputAudioDevice().getType());
        web.call("setSpeaker", "{\"on\":false}");
        assertEquals(AudioDevice.Type.Earpiece, appCall.getOutputAudioDevice().getType());
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());

        JSONObject s = state();
        assertEquals("connected", s.getString("call"));
        assertEquals("102", s.getString("number"));
        assertFalse(s.getBoolean("held"));
        assertFalse(s.getBoolean("recording"));
        // Only a lower bound is checked, since the exact duration depends on timing.
        assertTrue(s.getInt("duration") >= 0);

        web.call("sipHangup", "{}");
        assertEquals("Terminated", web.event("sipCall", "end").getString("cause"));
        far.await(Call.State.End);
    }

    @Test
    public void recordingIsCarriedInTheEndEventAndDeleted() throws Exception {
        web.call("sipCall", "{\"to\":\"102\"}");
        far.answer();
        web.event("sipCall", "connected");
        web.call("sipRecord", "{\"on\":true}");
        assertEquals("on", web.event("sipCall", "recording").getString("cause"));
        assertTrue(state().getBoolean("recording"));
        // The 300 ms settle gives the recorder some audio before recording stops.
        WebLayer.settle(300);
        web.call("sipRecord", "{\"on\":false}");
        assertEquals("off", web.event("sipCall", "recording").getString("cause"));
        web.call("sipHangup", "{}");
        String recording = web.event("sipCall", "end").getString("recording");
        // The recording is reported as a media content URI, not a file path.
        assertTrue(recording, recording.startsWith("content://media/"));

        // deleteRecording refuses a plain file path and a content URI outside media. Only the
        // recording's own URI is deleted.
        assertFalse(web.call("deleteRecording", "{\"path\":\"/etc/hostname\"}").getJSONObject("data").getBoolean("deleted"));
        assertFalse(web.call("deleteRecording", "{\"path\":\"content://contacts/1\"}").getJSONObject("data").getBoolean("deleted"));
        assertTrue(web.call("deleteRecording", "{\"path\":\"" + recording + "\"}").getJSONObject("data").getBoolean("deleted"));
    }

    @Test
    public void autoRecordStartsOnceStreamsRun() throws Exception {
        // With auto-record on, answering starts recording without sipRecord, once streams run.
        web.call("sipSetAutoRecord", "{\"on\":true}");
        far.dial("101");
        web.event("sipCall", "incoming");
        web.call("sipAnswer", "{}");
        assertEquals("on", web.event("sipCall", "recording").getString("cause"));
        WebLayer.settle(300);
        far.call.terminate();
        String recording = web.event("sipCall", "end").getString("recording");
        assertTrue(recording, recording.startsWith("content://media/"));
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Music"), "Recordings");
        // No file is left in the app's Recordings folder; the recording is reachable only by its
        // media URI.
        assertEquals(0, dir.listFiles().length);
    }
}
