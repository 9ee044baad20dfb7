package com.elrofen.caller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Keeps this app alive in the background so the PBX server can reach us AND
 * we can receive an incoming call while networked. It does NOT have its own
 * SIP connection — that lives in the singleton SipEngine; this service just
 * promotes the process to a foreground process and holds CPU/Wi-Fi locks.
 */
public class SipForegroundService extends Service {

    private static final String TAG = "SipForegroundService";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";

    public static final String CHANNEL_ID = "sip_service";
    public static final int NOTIFICATION_ID = 1001;

    /**
     * Volatile because other threads may call isRunning(). It is set only after the service
     * reached the foreground, and cleared in onDestroy.
     */
    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    private PowerManager.WakeLock cpuLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        Notification notification = buildNotification(this, title, text);

        // Start with the full set of types (including microphone when granted);
        // if the system rejects that, retry with phoneCall only so the service
        // still runs and can take the call.
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundTypes(this));
        } catch (Exception e) {
            Log.w(TAG, "startForeground with microphone type failed, retrying with phoneCall only", e);
            try {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, phoneCallType());
            } catch (Exception e2) {
                Log.e(TAG, "Could not start foreground service", e2);
                // If neither type set is accepted, stop the service. Returning NOT_STICKY keeps
                // the system from recreating a service that cannot go foreground.
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        acquireLocks();
        // This is reached only when startForeground succeeded. The failure path returns before
        // setting it.
        running = true;

        // Make sure the SIP stack is running while we're alive.
        SipEngine engine = SipEngine.get(this);
        // restore is queued through post: it runs after onStartCommand returns, and a failure is logged.
        engine.post(engine::restore);

        // STICKY restarts may deliver a null intent, which the null checks above turn into the
        // default title and text.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        releaseLocks();
        super.onDestroy();
    }

    static Notification buildNotification(Context ctx, String title, String text) {
        createChannel(ctx);

        Intent openApp = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent for every build.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(
                ctx, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(title != null ? title : "Alaap PBX Connected")
                .setContentText(text != null ? text : "কল গ্রহণের জন্য প্রস্তুত")
                .setColor(0xFF38BDF8)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                // Show the notification right away instead of letting the OS
                // delay it.
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(contentIntent)
                .build();
    }

    private static void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel is created once. Later builds reuse it, and so keep any changes the user
        // made to its settings.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "PBX connection",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("আলাপ PBX-এর সাথে সংযোগ চালু রাখে যাতে ইনকামিং কল আসে");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /** Baseline type we always request. */
    private static int phoneCallType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
        }
        // Pre-Q the system decides; 0 means "default" which is fine.
        return 0;
    }

    /**
     * Foreground types to declare. startForeground() can be rejected if the
     * app is missing the permission a type needs, so we only add MICROPHONE
     * when RECORD_AUDIO has actually been granted.
     */
    private static int foregroundTypes(Context ctx) {
        int types = phoneCallType();
        boolean micGranted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // The MICROPHONE type is only added from API 30 (R).
        if (micGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        return types;
    }

    @SuppressLint({"WakelockTimeout", "AcquireWakelockWithoutTimeout"})
    private void acquireLocks() {
        // onStartCommand can run many times for one instance. The null checks make sure each lock
        // is created and acquired only once.
        if (cpuLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ElrofenCaller:sip");
            // Not reference-counted, so one release() in releaseLocks frees the lock no matter how
            // many times acquire() ran.
            cpuLock.setReferenceCounted(false);
            cpuLock.acquire(); // held for the lifetime of the service
        }
        if (wifiLock == null) {
            // WifiManager is taken from the application context rather than the service.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ElrofenCaller:sip");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        }
    }

    private void releaseLocks() {
        if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        // Clearing the fields lets a later acquireLocks create fresh locks.
        cpuLock = null;
        wifiLock = null;
    }
}
