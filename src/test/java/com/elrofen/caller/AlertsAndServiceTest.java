/*
 * Tests the incoming-call alerts and the foreground service: ringtone, vibration, the call
 * notification with its answer and decline actions, wake and Wi-Fi locks, ring modes, and the
 * settings screens the bridge opens. setUp gives every MediaPlayer a playable medium and records
 * each one created, so ringing() can inspect the newest. The other helpers read Robolectric
 * shadows for vibration, notifications and started activities. Call tests go through
 * incomingWhileHidden: register, hide the activity, have a FarPhone dial in, then act on the
 * notification as Android would. tearDown ends any alerts through CallAlerts.onCallEnded before
 * restarting.
 */
package com.elrofen.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlertsAndServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during the test, in creation order, filled by the create listener
     * set in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Set fresh in setUp for each test and used by every helper that drives the bridge or the
     * activity.
     */
    private WebLayer web;

    @Before
    public void setUp() {
        // Each data source reports a 60 000 ms duration and no preparation delay. Any ringtone
        // therefore prepares at once and keeps playing through the test's idle periods.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        web = WebLayer.start(null, "sipRegistration", "sipCall", "callAction");
    }

    @After
    public void tearDown() throws Exception {
        CallAlerts.onCallEnded(app);
        WebLayer.restartProcess();
    }

    private boolean ringing() {
        // Only the newest player counts, since a new alert creates a new player. The result is
        // false when no player was ever created.
        return !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /**
     * Returns null once the notification has been cancelled; several tests assert exactly that.
     */
    private Notification callNotification() {
        return shadowOf(notifications).getNotification(CallAlerts.INCOMING_NOTIFICATION_ID);
    }

    /**
     * Finds the action by its intent's action string. An AssertionError names any action that is
     * missing.
     */
    private PendingIntent action(Notification n, String action) {
        for (Notification.Action a : n.actions) {
            if (action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) return a.actionIntent;
        }
        throw new AssertionError("no action " + action);
    }

    /** What Android does with the notification's activity intent: hands it to the running MainActivity. */
    private void tap(PendingIntent pending) throws Exception {
        pending.send();
        // Consumes the recorded activity start, so later getNextStartedActivity checks see only
        // starts that came after the tap.
        web.controller.newIntent(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Pausing and stopping the activity is what makes the app treat itself as hidden. Clearing the
     * started-activity queue first means the next start seen is the alert's own. The caller owns
     * the returned FarPhone and must stop its core.
     */
    private FarPhone incomingWhileHidden() {
        web.call("sipRegister", AccountTest.register("101", "pw101", WebLayer.PBX));
        web.event("sipRegistration", "ok");
        web.controller.pause().stop();
        shadowOf(app).clearNextStartedActivities();
        FarPhone far = new FarPhone("102", "Far Phone");
        far.dial("101");
        web.event("sipCall", "incoming");
        return far;
    }

    @Test
    public void foregroundServiceHoldsItsLocksUntilStopped() throws Exception {
        // startService only records a start request. The test takes the recorded intent and runs
        // the service lifecycle itself.
        web.call("startService", "{\"title\":\"PBX\",\"text\":\"Ready\"}");
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<SipForegroundService> service =
                Robolectric.buildService(SipForegroundService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("PBX", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_call, n.getSmallIcon().getResId());
        // While running, the service must hold a CPU wake lock and exactly one Wi-Fi lock. Both
        // are checked again after destroy.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        WifiManager wifi = app.getSystemService(WifiManager.class);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        JSONObject status = web.call("getStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("serviceRunning"));
        assertTrue(status.getBoolean("notifications"));
        assertFalse(status.getBoolean("ignoringBatteryOptimizations"));
        assertTrue(status.has("fullScreenIntent"));

        // While running, an update replaces the notification posted under NOTIFICATION_ID.
        web.call("updateService", "{\"title\":\"Busy line\"}");
        assertEquals("Busy line", shadowOf(notifications).getNotification(SipForegroundService.NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TITLE));

        // stopService records a stop for the service class. Destroying the controller plays the
        // system's part and must release both locks. After that, getStatus reports the service as
        // not running.
        web.call("stopService", "{}");
        assertEquals(SipForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(cpu.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertFalse(web.call("getStatus", "{}").getJSONObject("data").getBoolean("serviceRunning"));

        // Not running: the update starts it, with the default title.
        web.call("updateService", "{}");
        service = Robolectric.buildService(SipForegroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 2);
        assertEquals("Alaap PBX Connected", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        service.destroy();
    }

    @Test
    public void hiddenAppWakesRingsAndIsAnsweredFromTheNotification() throws Exception {
        FarPhone far = incomingWhileHidden();
        try {
            // A screen wake lock is held while a hidden call rings. It must be released once the
            // call ends, which the last check confirms.
            PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
            assertTrue(screen.isHeld());
            assertTrue(ringing());
            assertTrue(vibrating());
            Notification n = callNotification();
            assertEquals("Far Phone", n.extras.getString(Notification.EXTRA_TITLE));
            assertNotNull(n.fullScreenIntent);
            // Besides posting the notification, the hidden app starts the call screen straight
            // away with ACTION_SHOW_CALL.
            assertEquals(CallAlerts.ACTION_SHOW_CALL, shadowOf(app).getNextStartedActivity().getAction());

            // The self-test rings for 5 s, and leaves a real call's ringing alone.
            web.call("testRingtone", "{}");
            // Idling 6 s passes the self-test's 5 s stop. The call's ringtone must still be
            // playing, so the self-test's stop leaves it alone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertTrue(ringing());

            // Answer reaches the web layer as a callAction event, and the call is then answered.
            // StreamsRunning on the far side confirms media. Ringing, vibration and the
            // notification must all be gone afterwards.
            tap(action(n, CallAlerts.ACTION_ANSWER));
            assertEquals("answer", web.event("callAction", null).getString("action"));
            web.event("sipCall", "connected");
            far.await(Call.State.StreamsRunning);
            assertFalse(ringing());
            assertFalse(vibrating());
            assertNull(callNotification());

            far.call.terminate();
            web.event("sipCall", "end");
            assertFalse(screen.isHeld());
        } finally {
            far.core.stop();
        }
    }

    @Test
    public void notificationBodyShowsAndDeclineDeclines() throws Exception {
        FarPhone far = incomingWhileHidden();
        try {
            Notification n = callNotification();
            // Tapping the body only brings the call forward, reported as action show, and the call
            // keeps ringing.
            tap(n.contentIntent);
            assertEquals("show", web.event("callAction", null).getString("action"));

            // The decline intent is sent without being handed to the activity. pump runs the
            // pending work before the event is read. The far side must see 486, and the alerts
            // must stop.
            action(n, CallAlerts.ACTION_DECLINE).send();
            WebLayer.pump();
            assertEquals("decline", web.event("callAction", null).getString("action"));
            assertEquals(486, far.endCode());
            assertFalse(ringing());
            assertNull(callNotification());
        } finally {
            far.core.stop();
        }
    }

    @Test
    public void ringModesFollowTheSettingAndThePhone() throws Exception {
        // Visible: it rings, with no notification.
        web.call("showIncomingCall", "{\"caller\":\"Alice\",\"number\":\"01711000000\"}");
        assertTrue(ringing());
        assertNull(callNotification());
        web.call("stopRinging", "{}");
        assertFalse(ringing());

        // Paused, the same call also vibrates and posts the notification, on the
        // notification-ringtone usage. The notification text puts the number before a fixed
        // suffix.
        web.controller.pause();
        web.call("showIncomingCall", "{\"caller\":\"Alice\",\"number\":\"01711000000\"}");
        assertTrue(ringing());
        assertTrue(vibrating());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
                shadowOf(players.get(players.size() - 1)).getAudioAttributes().getUsage());
        assertEquals("01711000000 · Alaap PBX ইনকামিং কল",
                callNotification().extras.getString(Notification.EXTRA_TEXT));
        web.call("stopRinging", "{}");
        assertFalse(ringing());
        assertFalse(vibrating());
        assertNull(callNotification());

        // In the default mode the phone's ringer mode decides: vibrate gives vibration only, and
        // silent gives neither.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        web.call("showIncomingCall", "{\"caller\":\"Alice\"}");
        assertFalse(ringing());
        assertTrue(vibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        web.call("showIncomingCall", "{\"caller\":\"Alice\"}");
        assertFalse(ringing());
        assertFalse(vibrating());

        // Loud mode ignores the silent ringer. It rings on the alarm usage with vibration and
        // raises alarm volume to its maximum. Setting the volume to 2 beforehand lets the test
        // check that callEnded restores exactly 2.
        web.call("setRingMode", "{\"mode\":\"loud\"}");
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        web.call("showIncomingCall", "{\"caller\":\"Alice\"}");
        assertTrue(ringing());
        assertTrue(vibrating());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(players.get(players.size() - 1)).getAudioAttributes().getUsage());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        // Setting MODE_IN_COMMUNICATION first shows that callEnded returns audio to normal mode,
        // and it also releases the screen lock.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        web.call("callEnded", "{}");
        assertFalse(ringing());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(screen.isHeld());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // Quiet mode with a normal ringer plays the test ringtone on the notification-ringtone
        // usage. Idling 5 s reaches its stop.
        web.call("setRingMode", "{\"mode\":\"quiet\"}");
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        web.call("testRingtone", "{}");
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
                shadowOf(players.get(players.size() - 1)).getAudioAttributes().getUsage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ringing());
    }

    @Test
    public void systemSettingsOpenTheirScreens() throws Exception {
        web.call("requestBatteryExemption", "{}");
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.elrofen.caller", battery.getDataString());

        // Where the prompt can't open, the settings list does.
        shadowOf(app).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new android.content.pm.ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "BatteryList";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        web.call("requestBatteryExemption", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).checkActivities(false);

        web.call("openFullScreenIntentSettings", "{}");
        Intent fullScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.getAction());
        assertEquals("package:com.elrofen.caller", fullScreen.getDataString());

        // The permission request goes through the activity, recorded with its permission array and
        // request code 7001.
        web.call("requestNotifications", "{}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(web.controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(7001, shadowOf(web.controller.get()).getLastRequestedPermission().requestCode);
    }
}
