package com.elrofen.caller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

/**
 * Everything that reaches the user when a call comes in while the app is not on
 * screen: the looping phone ringtone + vibration, waking the display to open
 * the incoming-call screen, and a full-screen/action notification for devices
 * that block background activity launches.
 *
 * All entry points run their work on the main thread.
 */
final class CallAlerts {

    private static final String TAG = "CallAlerts";
    static final String INCOMING_CHANNEL_ID = "incoming_calls";
    static final int INCOMING_NOTIFICATION_ID = 1002;

    private static final String PREFS = "elrofen";
    private static final String PREF_RING_MODE = "ringMode"; // "phone" | "loud"

    /** Actions carried by the incoming-call notification buttons. */
    static final String ACTION_ANSWER = "com.elrofen.caller.ANSWER";
    static final String ACTION_DECLINE = "com.elrofen.caller.DECLINE";
    static final String ACTION_SHOW_CALL = "com.elrofen.caller.SHOW_CALL";

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static PowerManager.WakeLock screenLock;
    private static MediaPlayer ringer;
    private static Ringtone ringtone; // fallback only
    private static Vibrator vibrator;
    private static int savedAlarmVolume = -1; // Loud mode override, restored on stop

    /** True while the app is on screen; then no notification or launch is needed. */
    static volatile boolean appVisible = false;

    private CallAlerts() {}

    /** Re-posts to the main looper unless the caller is already there. */
    private static boolean onMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) return true;
        main.post(work);
        return false;
    }

    /** An inbound call arrived: wake the screen, ring and show the call screen. */
    static void onIncoming(Context context, String who, String number) {
        Context ctx = context.getApplicationContext();
        // The queued re-run captures only the application context, so a pending call never keeps
        // an Activity alive.
        if (!onMain(() -> onIncoming(ctx, who, number))) return;
        wakeScreen(ctx);
        startRinging(ctx);
        // While the app is visible, the screen still wakes and the phone rings, but no
        // notification or launch happens.
        if (appVisible) return;

        // Belt and suspenders: the full-screen notification shows the call
        // screen even where the direct launch below is refused.
        postIncomingNotification(ctx, who, number);

        // The launch comes after the notification, so the full-screen intent is already posted if
        // this start is refused.
        openCallScreen(ctx);
    }

    /** A call was answered, declined or missed before connecting: stop the alert. */
    static void onCallSettled(Context context) {
        Context ctx = context.getApplicationContext();
        if (!onMain(() -> onCallSettled(ctx))) return;
        stopRinging(ctx);
    }

    /** The call ended entirely: stop the alert and let the screen turn off again. */
    static void onCallEnded(Context context) {
        Context ctx = context.getApplicationContext();
        if (!onMain(() -> onCallEnded(ctx))) return;
        stopRinging(ctx);
        releaseScreen();
    }

    /** Brings MainActivity (and therefore the incoming-call screen) to the front. */
    private static void openCallScreen(Context ctx) {
        try {
            ctx.startActivity(activityIntent(ctx, ACTION_SHOW_CALL));
        } catch (Exception e) {
            // Background launches may be refused; the full-screen pending
            // intent covers that case.
            Log.i(TAG, "Background activity start refused, relying on the full-screen notification", e);
        }
    }

    /** Starts MainActivity on top of whatever is in front, with the given action. */
    static Intent activityIntent(Context ctx, String action) {
        // NEW_TASK is required when starting from a non-Activity context. REORDER_TO_FRONT and
        // SINGLE_TOP reuse a running MainActivity instead of stacking a new one.
        return new Intent(ctx, MainActivity.class)
            .setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /* --- Screen wake ------------------------------------------------------ */

    private static void wakeScreen(Context ctx) {
        // Any previous lock is released first, so a second incoming call never leaves the earlier
        // lock held.
        releaseScreen();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP: light the screen. The timeout backstops a
        // missed release.
        screenLock = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE,
            "ElrofenCaller:incoming");
        // After 60 s the lock expires on its own, even if onCallEnded never runs.
        screenLock.acquire(60_000L);
    }

    private static void releaseScreen() {
        if (screenLock != null && screenLock.isHeld()) screenLock.release();
        screenLock = null;
    }

    /* --- Ringing ---------------------------------------------------------- */

    /** "phone" (default, silent-switch aware) or "loud" (alarm-volume bypass). */
    static void setRingMode(Context ctx, String mode) {
        // Any value other than "loud", including null, is stored as "phone".
        prefs(ctx).edit().putString(PREF_RING_MODE, "loud".equals(mode) ? "loud" : "phone").apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Uri ringtoneUri(Context ctx) {
        // Each step falls back to a more generic sound when the one before yields null.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        return uri;
    }

    /**
     * Starts the looping ringtone and/or vibration, honouring the app's ring
     * mode and the phone's ringer mode. Any alert already running is stopped first.
     */
    static void startRinging(Context context) {
        Context ctx = context.getApplicationContext();
        if (!onMain(() -> startRinging(ctx))) return;
        // Stopping first also restores any saved alarm volume. Without it, a second loud start
        // would save the already-maxed volume and later "restore" to max.
        stopRinging(ctx); // idempotent re-select

        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        boolean loud = "loud".equals(prefs(ctx).getString(PREF_RING_MODE, "phone"));
        // Loud mode always sounds and vibrates. Phone mode: NORMAL rings and vibrates, VIBRATE
        // only vibrates, SILENT does neither.
        boolean playSound = loud || ringerMode == AudioManager.RINGER_MODE_NORMAL;
        boolean doVibrate = loud || ringerMode != AudioManager.RINGER_MODE_SILENT;

        if (playSound) {
            // Drop any lingering in-call audio-manager state so the ringtone
            // stream isn't left in call mode.
            am.setMode(AudioManager.MODE_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();

            if (loud) {
                // Saved before raising the volume. While this is -1, stopRinging has nothing to
                // restore.
                savedAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
                try {
                    // Flag 0 changes the volume without showing the system volume panel.
                    am.setStreamVolume(AudioManager.STREAM_ALARM,
                        am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                } catch (SecurityException e) {
                    Log.w(TAG, "Cannot raise alarm volume (Do Not Disturb)", e);
                }
            }
            // Loud mode plays as an alarm so it ignores the silent switch.
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(loud ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            try {
                ringer = new MediaPlayer();
                ringer.setAudioAttributes(attrs);
                ringer.setDataSource(ctx, ringtoneUri(ctx));
                ringer.setLooping(true);
                // Synchronous prepare on the main thread, so start() can follow right away.
                ringer.prepare();
                ringer.start();
            } catch (Exception e) {
                // Fall back to the framework Ringtone if MediaPlayer fails.
                Log.w(TAG, "MediaPlayer ringtone failed, falling back to Ringtone", e);
                // Frees the half-built player and nulls ringer, so stopRinging never touches a
                // broken instance.
                releaseRinger();
                ringtone = RingtoneManager.getRingtone(ctx, ringtoneUri(ctx));
                if (ringtone != null) {
                    ringtone.setAudioAttributes(attrs);
                    // Before API 28 Ringtone cannot loop, so the fallback plays the tone only
                    // once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
                    ringtone.play();
                }
            }
        }

        if (doVibrate) {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Repeat index 0 restarts at the zero-length wait, so the motor runs 800 ms on and 600
            // ms off, a 1.4 s cycle, until cancel().
            long[] pattern = {0, 800, 600}; // ms: wait, on, off
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        }
    }

    /** Stops the ringtone, vibration, and the incoming-call notification. Idempotent. */
    static void stopRinging(Context context) {
        Context ctx = context.getApplicationContext();
        if (!onMain(() -> stopRinging(ctx))) return;
        releaseRinger();
        if (ringtone != null) {
            ringtone.stop();
        }
        ringtone = null;

        // Only loud mode sets this, so phone-mode stops leave the alarm volume alone.
        if (savedAlarmVolume >= 0) {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            try {
                am.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
            } catch (SecurityException ignored) {
                // Volume stays raised; nothing useful to do while DND persists.
            }
            savedAlarmVolume = -1;
        }

        if (vibrator != null) vibrator.cancel();
        vibrator = null;

        // The notification is cleared here too, so every path that stops the ringing also removes
        // the call notification.
        NotificationManagerCompat.from(ctx).cancel(INCOMING_NOTIFICATION_ID);
    }

    /** Self-test: rings for 5 s like a real incoming call. */
    static void testRingtone(Context context, SipEngine sip) {
        Context ctx = context.getApplicationContext();
        startRinging(ctx);
        // Runs 5000 ms later on the main looper.
        main.postDelayed(() -> {
            // A real call may have started ringing meanwhile — don't cut it off.
            if (!sip.hasIncoming()) stopRinging(ctx);
        }, 5000L);
    }

    private static void releaseRinger() {
        if (ringer == null) return;
        try {
            // isPlaying can throw in some player states; release still runs afterwards.
            if (ringer.isPlaying()) ringer.stop();
        } catch (IllegalStateException ignored) {
            // Player in an invalid state; nothing to stop.
        }
        ringer.release();
        ringer = null;
    }

    /* --- Incoming-call notification -------------------------------------- */

    private static void postIncomingNotification(Context ctx, String who, String number) {
        // With notifications disabled, only the direct launch in onIncoming remains.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;
        createIncomingChannel(ctx);

        // The request codes 1, 2 and 3 keep the three PendingIntents distinct. UPDATE_CURRENT
        // refreshes extras on a repeat post.
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent show = PendingIntent.getActivity(ctx, 3,
            activityIntent(ctx, ACTION_SHOW_CALL), piFlags);
        PendingIntent answer = PendingIntent.getActivity(ctx, 1,
            activityIntent(ctx, ACTION_ANSWER), piFlags);
        PendingIntent decline = PendingIntent.getBroadcast(ctx, 2,
            new Intent(ctx, CallActionReceiver.class).setAction(ACTION_DECLINE), piFlags);

        // The number is appended only when it is non-empty and differs from the title. With who =
        // "101" and number = "101", only the fixed label is shown.
        String detail = !number.isEmpty() && !number.equals(who)
            ? number + " · Alaap PBX ইনকামিং কল"
            : "Alaap PBX ইনকামিং কল";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, INCOMING_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle(who)
            .setContentText(detail)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setColor(0xFF22C55E) // accent
            .setContentIntent(show)
            .setFullScreenIntent(show, true);

        Notification notification;
        // If the CallStyle build throws, the fallback builder rebuilds the notification from
        // scratch with plain Decline/Answer buttons carrying the same intents.
        try {
            Person caller = new Person.Builder().setName(who).setImportant(true).build();
            notification = builder
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer))
                .build();
        } catch (Exception e) {
            Log.w(TAG, "CallStyle unavailable, using plain actions", e);
            notification = new NotificationCompat.Builder(ctx, INCOMING_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(who)
                .setContentText(detail)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(show)
                .setFullScreenIntent(show, true)
                .addAction(0, "Decline", decline)
                .addAction(0, "Answer", answer)
                .build();
        }

        try {
            // On API 33+ posting throws without the notification permission. The direct launch
            // still runs.
            NotificationManagerCompat.from(ctx).notify(INCOMING_NOTIFICATION_ID, notification);
        } catch (SecurityException e) {
            Log.w(TAG, "Notification permission missing", e);
        }
    }

    private static void createIncomingChannel(Context ctx) {
        // Channels exist only from API 26. Older versions use the builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Once a channel exists, the system keeps its sound and importance settings, so it is
        // created only once and never updated.
        if (nm.getNotificationChannel(INCOMING_CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            INCOMING_CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("ইনকামিং কল স্ক্রিন");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // No sound/vibration here: CallAlerts plays the ringtone and
        // vibration itself.
        channel.setSound(null, null);
        channel.enableVibration(false);
        nm.createNotificationChannel(channel);
    }
}
