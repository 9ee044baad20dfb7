/*
 * Bridges a web layer to a native SIP engine, a foreground service, the contacts provider and
 * incoming-call alerts. load() binds a listener to the shared SipEngine and turns its registration
 * and call callbacks into "sipRegistration" and "sipCall" events; it also handles a launch intent
 * that carries a tel: number or an answer action. Plugin methods post engine work onto the engine
 * through sip.post. Most of them resolve at once, so success means the work was queued, while
 * sipGetState, sipCall and setSpeaker resolve from inside the posted task. A static instance lets
 * notification taps reach the web layer, and the lifecycle hooks keep CallAlerts.appVisible in
 * step with whether the activity is in the foreground.
 */
package com.elrofen.caller;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Exposes the native SIP engine, the foreground service, contacts and
 * incoming-call alerts to the web layer.
 */
@CapacitorPlugin(
    name = "CallService",
    permissions = {
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS })
    }
)
public class CallServicePlugin extends Plugin {

    private static final String TAG = "CallServicePlugin";

    // The live plugin instance, so notification actions can be forwarded
    // to the web layer through emitAction.
    private static CallServicePlugin instance;

    // Obtained once in load() through SipEngine.get; every later engine call goes through this
    // reference.
    private SipEngine sip;
    // Held in a field so that handleOnDestroy can remove exactly the listener object this instance
    // registered.
    private SipEngine.Listener sipListener;

    // Sets instance and the listener before looking at the launch intent, so events caused by an
    // answer from that intent can reach the web layer.
    @Override
    public void load() {
        instance = this;
        sip = SipEngine.get(getContext());

        // SIP registration and call state arrive as plain data events
        // ("sipRegistration", "sipCall") so the web layer can react.
        sipListener = new SipEngine.Listener() {
            @Override
            public void onRegistration(String state, String detail) {
                JSObject e = new JSObject();
                e.put("state", state);
                e.put("message", detail);
                // The final true asks Capacitor to retain the event until a listener consumes it,
                // so a state change that arrives before the web page subscribes is not lost.
                notifyListeners("sipRegistration", e, true);
            }

            @Override
            public void onCall(String state, String number, String name, String detail) {
                if ("incoming".equals(state)) {
                    // The lock-screen window flags are applied before the event is sent, so the
                    // page can draw the call screen over the keyguard.
                    showOverLockScreen(true);
                }
                JSObject e = new JSObject();
                e.put("state", state);
                e.put("number", number);
                e.put("name", name);
                e.put("cause", detail);
                // When a call ends, the recorded file (if any) rides
                // along so the web layer can handle it.
                if ("end".equals(state)) {
                    e.put("recording", sip.takeLastRecording());
                }
                notifyListeners("sipCall", e, true);
            }
        };
        sip.setListener(sipListener);

        // With no activity (for example when the plugin loads without one), launch-intent handling
        // and the lock-screen check are skipped.
        Activity a = getActivity();
        if (a != null) {
            Intent launch = a.getIntent();
            // Runs before the answer check, so one intent can both dial a number and answer a
            // call.
            handleDialIntent(launch);
            if (launch != null && CallAlerts.ACTION_ANSWER.equals(launch.getAction())) {
                // Launched by the answer action: answer the call and reset
                // the action so it is not handled again.
                launch.setAction(Intent.ACTION_MAIN);
                // Alerts are settled on the calling thread first, so ringing stops even before the
                // engine runs the answer task.
                CallAlerts.onCallSettled(getContext());
                sip.post(sip::answer);
            }
            // If a call is already ringing, surface it over the lock screen.
            sip.post(() -> {
                // hasIncoming is read inside the posted task, on the engine side, rather than on
                // the thread running load().
                if (sip.hasIncoming()) showOverLockScreen(true);
            });
        }
    }

    /** If the app was opened by a `tel:` link, hand that number to the
     *  web app via a 'dial' event, then clear the intent data so the
     *  same number isn't re-processed after backgrounding and resuming. */
    private void handleDialIntent(Intent intent) {
        // Intents with no data URI, such as a plain launcher start, leave without sending any
        // event.
        if (intent == null || intent.getData() == null) return;
        if (!"tel".equals(intent.getData().getScheme())) return;

        // For the URI "tel:012345" the scheme-specific part is "012345", which becomes the
        // "number" field of the dial event.
        String number = intent.getData().getSchemeSpecificPart();
        if (number == null || number.isEmpty()) return;

        // Clearing the data is what stops a later read of the same activity intent from sending
        // the dial event again.
        intent.setData(null);

        JSObject e = new JSObject();
        e.put("number", number);
        notifyListeners("dial", e, true);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // A static flag that resume sets true and that pause and destroy set false.
        CallAlerts.appVisible = true;
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        CallAlerts.appVisible = false;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared here as well, since a destroy may not follow a pause of this same instance.
        CallAlerts.appVisible = false;
        // Only detach the listener; the engine itself stays registered.
        sip.post(() -> sip.removeListener(sipListener));
        // A newer plugin instance that has already replaced the static reference keeps its
        // registration.
        if (instance == this) instance = null;
        super.handleOnDestroy();
    }

    /** Forward a notification-action tap to the web layer. */
    static void emitAction(String action) {
        // With no live instance, the action is dropped without any event.
        if (instance != null) instance.fire(action);
    }

    private void fire(String action) {
        JSObject e = new JSObject();
        e.put("action", action);
        // Sent as a "callAction" event whose "action" field holds "show" or "answer" from
        // handleOnNewIntent, or whatever string emitAction passes.
        notifyListeners("callAction", e, true);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        handleDialIntent(intent);

        // Dial handling above runs for every new intent; intents without an action stop here.
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case CallAlerts.ACTION_SHOW_CALL:
                // Body tap: bring the app to the call screen.
                fire("show");
                break;
            case CallAlerts.ACTION_ANSWER:
                // Answer button: stop the alert, answer, and tell the web layer.
                CallAlerts.onCallSettled(getContext());
                sip.post(sip::answer);
                // The web layer gets "answer" right away, before the posted answer task has
                // actually run.
                fire("answer");
                break;
        }
    }

    /* ---------- SIP engine ---------- */

    @PluginMethod
    public void sipRegister(PluginCall call) {
        // Defaults of "" let a missing value and an empty value fail the same required-field
        // check.
        String username = call.getString("username", "");
        String password = call.getString("password", "");
        String domain = call.getString("domain", "");
        if (username.isEmpty() || domain.isEmpty()) {
            call.reject("username and domain are required");
            return;
        }
        // authUser, proxy, displayName and stun are optional and reach the engine as empty strings
        // when absent; transport falls back to "udp".
        String authUser = call.getString("authUser", "");
        String proxy = call.getString("proxy", "");
        String displayName = call.getString("displayName", "");
        String transport = call.getString("transport", "udp");
        String stun = call.getString("stun", "");
        // The values are captured by the lambda; resolving right away means the registration
        // result arrives only through sipRegistration events.
        sip.post(() -> sip.register(username, authUser, password, domain,
                proxy, displayName, transport, stun));
        call.resolve();
    }

    @PluginMethod
    public void sipUnregister(PluginCall call) {
        sip.post(sip::unregister);
        call.resolve();
    }

    @PluginMethod
    public void sipGetState(PluginCall call) {
        // Snapshot on the engine thread for consistency.
        sip.post(() -> {
            JSObject out = new JSObject();
            for (Map.Entry<String, Object> e : sip.state().entrySet()) {
                out.put(e.getKey(), e.getValue());
            }
            call.resolve(out);
        });
    }

    @PluginMethod
    public void sipCall(PluginCall call) {
        // An empty target is passed through unchanged, and the engine's boolean result alone
        // decides between resolve and reject.
        String to = call.getString("to", "");
        sip.post(() -> {
            if (sip.call(to)) call.resolve();
            else call.reject("Call could not be started");
        });
    }

    @PluginMethod
    public void sipAnswer(PluginCall call) {
        // Alerts are settled in the same way as the notification's answer action, so both paths
        // silence the ringing.
        CallAlerts.onCallSettled(getContext());
        sip.post(sip::answer);
        call.resolve();
    }

    @PluginMethod
    public void sipDecline(PluginCall call) {
        // Declining also settles alerts; hangup below does not, so ending an active call's alerts
        // is left to callEnded.
        CallAlerts.onCallSettled(getContext());
        sip.post(sip::decline);
        call.resolve();
    }

    @PluginMethod
    public void sipHangup(PluginCall call) {
        sip.post(sip::hangup);
        call.resolve();
    }

    @PluginMethod
    public void sipMute(PluginCall call) {
        // Boolean.TRUE.equals turns a null result into false, so the primitive never unboxes a
        // null.
        boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
        sip.post(() -> sip.setMuted(muted));
        call.resolve();
    }

    @PluginMethod
    public void sipHold(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        sip.post(() -> sip.setHold(on));
        call.resolve();
    }

    @PluginMethod
    public void sipDtmf(PluginCall call) {
        // An empty digit is forwarded as is, and the engine decides what to do with it.
        String digit = call.getString("digit", "");
        sip.post(() -> sip.sendDtmf(digit));
        call.resolve();
    }

    @PluginMethod
    public void sipRecord(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        sip.post(() -> sip.setRecording(on));
        call.resolve();
    }

    @PluginMethod
    public void sipSetAutoRecord(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        sip.post(() -> sip.setAutoRecord(on));
        call.resolve();
    }

    /** Delete a recording file by path. */
    @PluginMethod
    public void deleteRecording(PluginCall call) {
        // An empty path short-circuits, so deleteRecording is never called and "deleted" is false;
        // unlike the SIP methods, this runs on the calling thread without sip.post.
        String path = call.getString("path", "");
        JSObject out = new JSObject();
        out.put("deleted", !path.isEmpty() && sip.deleteRecording(path));
        call.resolve(out);
    }

    /* ---------- Contacts (native) ----------
     * Reads the Contacts Provider directly. */

    @PluginMethod
    public void getContacts(PluginCall call) {
        // Without the grant, Capacitor keeps the call and later invokes the method named here,
        // which must match contactsPermissionCallback exactly.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "contactsPermissionCallback");
            return;
        }
        loadContacts(call);
    }

    @PermissionCallback
    private void contactsPermissionCallback(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            loadContacts(call);
        } else {
            // The "DENIED" code lets the web layer tell a refusal apart from a read failure.
            call.reject("Contacts permission denied", "DENIED");
        }
    }

    private void loadContacts(PluginCall call) {
        JSArray out = new JSArray();
        // A contact with several numbers gives several rows; keep each
        // distinct number once per contact.
        Set<String> seen = new HashSet<>();
        // The order of this projection fixes the column indexes used below: 0 is contact id, 1 is
        // name, 2 is number.
        String[] projection = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Rows come sorted by display name using locale-aware collation; the try-with-resources
        // closes the cursor even when the loop throws.
        try (Cursor c = getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC")) {
            while (c != null && c.moveToNext()) {
                String raw = c.getString(2);
                if (raw == null) continue;
                // Keeps only digits and plus, then strips a leading +880 or 880: "+880 (12) 345"
                // becomes "+88012345", keyed as "012345", the same key as "012-345".
                String number = raw.replaceAll("[^0-9+]", "");
                if (number.isEmpty()) continue;
                // Treat local and international forms of the same
                // Bangladeshi number as one contact row.
                String normalised = number.replaceFirst("^\\+?880", "0");
                // The contact id is part of the key, so one number saved under two different
                // contacts still yields two rows.
                String key = c.getString(0) + "|" + normalised;
                if (!seen.add(key)) continue;
                String name = c.getString(1);
                JSObject o = new JSObject();
                // The output number is the stripped form, not the normalised one, and the number
                // stands in for a missing name.
                o.put("name", name != null ? name : number);
                o.put("number", number);
                out.put(o);
            }
        } catch (Exception e) {
            Log.w(TAG, "Reading contacts failed", e);
            // Returning here keeps the rejected call from also being resolved below.
            call.reject("Could not read contacts: " + e.getMessage());
            return;
        }
        JSObject result = new JSObject();
        result.put("contacts", out);
        call.resolve(result);
    }

    /* ---------- Foreground service ---------- */

    @PluginMethod
    public void startService(PluginCall call) {
        // The permission prompt is not awaited, so the service start is attempted whether or not
        // it is granted.
        requestNotificationPermission();

        Context ctx = getContext();
        // The title and text have built-in defaults when the caller supplies none.
        Intent intent = new Intent(ctx, SipForegroundService.class)
                .putExtra(SipForegroundService.EXTRA_TITLE, call.getString("title", "Alaap PBX Connected"))
                .putExtra(SipForegroundService.EXTRA_TEXT, call.getString("text", "কল গ্রহণের জন্য প্রস্তুত"));
        try {
            ContextCompat.startForegroundService(ctx, intent);
            call.resolve();
        } catch (Exception e) {
            // The system may refuse to start the service; report it to the caller.
            Log.w(TAG, "startForegroundService failed", e);
            call.reject("Foreground service could not start: " + e.getMessage());
        }
    }

    // Starting defers to startService, which then resolves or rejects this same call; the return
    // keeps it from being settled twice.
    @PluginMethod
    public void updateService(PluginCall call) {
        // If the service is not running, start it; otherwise just refresh
        // its notification.
        if (!SipForegroundService.isRunning()) {
            startService(call);
            return;
        }
        // title and text are read without defaults, so either may be null when passed to the
        // builder.
        Notification n = SipForegroundService.buildNotification(
                getContext(),
                call.getString("title"),
                call.getString("text"));
        // With notifications disabled the refresh is skipped, but the call still resolves.
        if (canPostNotifications()) {
            // Posting under the service's own id replaces its notification instead of adding a new
            // one.
            NotificationManagerCompat.from(getContext()).notify(SipForegroundService.NOTIFICATION_ID, n);
        }
        call.resolve();
    }

    @PluginMethod
    public void stopService(PluginCall call) {
        // Resolves whether or not the service was running.
        getContext().stopService(new Intent(getContext(), SipForegroundService.class));
        call.resolve();
    }

    /* ---------- Call alerts ---------- */

    @PluginMethod
    public void showIncomingCall(PluginCall call) {
        // The window flags are set first, so the alert that follows can show over a locked screen.
        showOverLockScreen(true);   // surface the call over the lock screen

        // The caller defaults to "Unknown" and the number to an empty string.
        CallAlerts.onIncoming(getContext(),
            call.getString("caller", "Unknown"),
            call.getString("number", ""));

        call.resolve();
    }

    @PluginMethod
    public void stopRinging(PluginCall call) {
        CallAlerts.onCallSettled(getContext());
        call.resolve();
    }

    @PluginMethod
    public void callEnded(PluginCall call) {
        // Order matters: alerts end, the lock-screen flags are dropped, the speaker route is
        // cleared, and only then does the mode go back to normal, because
        // setSpeakerInternal(false) never changes the mode itself.
        CallAlerts.onCallEnded(getContext());
        showOverLockScreen(false);
        setSpeakerInternal(false);   // call ended: back to default routing
        // Give the audio route back to the rest of the system.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        call.resolve();
    }

    @PluginMethod
    public void setRingMode(PluginCall call) {
        // The mode string defaults to "phone" and is interpreted by CallAlerts.
        CallAlerts.setRingMode(getContext(), call.getString("mode", "phone"));
        call.resolve();
    }

    @PluginMethod
    public void testRingtone(PluginCall call) {
        CallAlerts.testRingtone(getContext(), sip);
        call.resolve();
    }

    /** Surface the app over the lock screen while an incoming call rings. */
    private void showOverLockScreen(boolean show) {
        // With no activity there is no window to change, so the method does nothing.
        Activity a = getActivity();
        if (a == null) return;
        // Window changes must run on the UI thread, and callers include engine callbacks and
        // posted tasks.
        a.runOnUiThread(() -> {
            // From API 27 the activity methods replace the window flags that older versions use
            // for showing over the lock screen and waking the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                a.setShowWhenLocked(show);
                a.setTurnScreenOn(show);
            } else {
                int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                if (show) a.getWindow().addFlags(flags);
                else a.getWindow().clearFlags(flags);
            }
            // The keep-screen-on flag is handled the same way on every version.
            if (show) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Prefer the native engine's audio path; fall back to AudioManager.
        sip.post(() -> {
            // When the engine reports false, the AudioManager fallback runs, still inside the
            // posted task, and the call resolves after either path.
            if (!sip.setSpeaker(on)) setSpeakerInternal(on);
            call.resolve();
        });
    }

    /**
     * Route call audio through the loudspeaker or the earpiece.
     * Android 12+ (API 31) replaced setSpeakerphoneOn() with a device
     * picker API; older versions still use the boolean setter.
     */
    private void setSpeakerInternal(boolean on) {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The mode is switched only when turning the speaker on; turning it off leaves the mode
        // for callEnded to reset.
        if (on) am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (on) {
                // If no built-in speaker is listed, the loop ends without choosing a device and
                // only the mode change remains.
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        am.setCommunicationDevice(d);
                        return;
                    }
                }
            } else {
                // Clearing the communication device lets the system return to its default route,
                // such as the earpiece or a headset.
                am.clearCommunicationDevice();
            }
        } else {
            am.setSpeakerphoneOn(on);
        }
    }

    /* ---------- Status ---------- */

    @PluginMethod
    public void getStatus(PluginCall call) {
        Context ctx = getContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

        JSObject out = new JSObject();
        // Reports whether the foreground service is running, whether notifications can post,
        // whether the app is exempt from battery optimisation, and whether full-screen intents are
        // allowed.
        out.put("serviceRunning", SipForegroundService.isRunning());
        out.put("notifications", canPostNotifications());
        out.put("ignoringBatteryOptimizations",
                pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        out.put("fullScreenIntent", canUseFullScreenIntent());
        call.resolve(out);
    }

    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        Context ctx = getContext();
        try {
            // The direct per-app prompt is tried first; if starting it throws, the general
            // optimisation list is opened instead.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ctx.getPackageName()));
            getActivity().startActivity(intent);
        } catch (Exception e) {
            // The direct prompt failed; fall back to the settings list.
            getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
        call.resolve();
    }

    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        Context ctx = getContext();
        Intent intent;
        // From API 34 there is a per-app full-screen-intent settings page; older versions open the
        // app's notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + ctx.getPackageName()));
        } else {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        }
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        requestNotificationPermission();
        call.resolve();
    }

    private boolean canPostNotifications() {
        // areNotificationsEnabled reflects the user's notification toggle for the app, which also
        // reads as off when the permission is refused on newer releases.
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    }

    private boolean canUseFullScreenIntent() {
        // Below API 34 no per-app check is available here, so the result is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        return nm.canUseFullScreenIntent();
    }

    private void requestNotificationPermission() {
        // The prompt is needed only from API 33 and needs an activity; it is not awaited, so
        // callers continue right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[] { Manifest.permission.POST_NOTIFICATIONS }, 7001);
            }
        }
    }
}
