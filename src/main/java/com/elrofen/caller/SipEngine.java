package com.elrofen.caller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ErrorInfo;
import org.linphone.core.Factory;
import org.linphone.core.NatPolicy;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.linphone.core.Transports;

/**
 * Registers a SIP account with the Linphone core, owns the single active call
 * and reports progress through the Listener. The saved account config lets a
 * registration be restored after a process restart.
 */
final class SipEngine {

    /** Called for registration and call events. */
    interface Listener {
        void onRegistration(String state, String message);

        void onCall(String state, String number, String name, String reason);
    }

    private static final String TAG = "SipEngine";
    private static final String PREF_CONFIG = "account";
    private static final String PUBLIC_FOLDER = Environment.DIRECTORY_MUSIC + "/Elrofen Caller";

    private static SipEngine instance;

    private final Context appContext;
    private final Core core;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final File recordDir;

    private Listener listener;
    private Call current;
    private boolean answered;
    private boolean autoRecord;
    private boolean autoRecordStarted;
    private String activeConfig;
    private String lastRecording = "";

    // The last emitted registration state, replayed when the identical
    // config is registered again.
    private String regState = "none";
    private String regMessage = "";

    private SipEngine(Context ctx) {
        appContext = ctx;
        File base = ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        recordDir = new File(base != null ? base : ctx.getFilesDir(), "Recordings");
        if (!recordDir.exists() && !recordDir.mkdirs()) {
            Log.w(TAG, "Cannot create " + recordDir);
        }

        Factory factory = Factory.instance();
        factory.setDebugMode(false, TAG);

        core = factory.createCore(null, null, ctx);
        core.setUserAgent("ElrofenCaller", "1.0");
        core.setKeepAliveEnabled(true);
        core.setVideoCaptureEnabled(false);
        core.setVideoDisplayEnabled(false);
        core.setMaxCalls(1);
        core.setNativeRingingEnabled(false);
        core.setRing(null);

        Transports transports = factory.createTransports();
        transports.setUdpPort(-1); // random ports
        transports.setTcpPort(-1);
        transports.setTlsPort(-1);
        core.setTransports(transports);

        core.addListener(new CoreListenerStub() {
            @Override
            public void onAccountRegistrationStateChanged(Core c, Account account,
                    RegistrationState state, String message) {
                // A removed account's late answer is not the current state.
                if (account == c.getDefaultAccount()) emitRegistration(state, account);
            }

            @Override
            public void onCallStateChanged(Core c, Call call, Call.State state, String message) {
                handleCallState(call, state);
            }
        });

        core.start();
    }

    static synchronized SipEngine get(Context ctx) {
        if (instance == null) {
            instance = new SipEngine(ctx.getApplicationContext());
        }
        return instance;
    }

    void setListener(Listener l) {
        listener = l;
    }

    void removeListener(Listener l) {
        if (listener == l) listener = null;
    }

    void post(Runnable r) {
        main.post(() -> {
            try {
                r.run();
            } catch (Exception e) {
                Log.e(TAG, "SIP operation failed", e);
            }
        });
    }

    // MARK: - Registration

    /**
     * Registers (or re-registers) with the given account. Skipped when
     * the identical config is already active. displayName may be empty.
     * transport: "udp" | "tcp" | "tls". stun: "stun:host:port" or "".
     */
    void register(String username, String authUser, String password, String domain,
                  String proxy, String displayName, String transport, String stun) {
        String config = String.join("\u0001",
                username, authUser, password, domain, proxy, displayName, transport, stun);
        if (config.equals(activeConfig) && core.getDefaultAccount() != null) {
            // Re-ack the current state instead of registering again.
            emit(regState, regMessage);
            return;
        }
        prefs().edit().putString(PREF_CONFIG, config).apply();
        activeConfig = config;
        registerInternal(username, authUser, password, domain, proxy, displayName, transport, stun);
    }

    /** Restores a previously saved registration after a process restart. */
    void restore() {
        if (core.getDefaultAccount() != null) return;
        String config = prefs().getString(PREF_CONFIG, null);
        if (config == null) return;
        String[] f = config.split("\u0001", -1);
        if (f.length != 8) return;
        activeConfig = config;
        registerInternal(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7]);
    }

    /** A snapshot of the registration state and, if any, the current call. */
    Map<String, Object> state() {
        Map<String, Object> s = new HashMap<>();
        s.put("registration", regState);
        s.put("message", regMessage);
        if (current != null) {
            Address remote = current.getRemoteAddress();
            String number = remote.getUsername() != null
                    ? remote.getUsername() : remote.asStringUriOnly();
            Call.State st = current.getState();
            String callState;
            if (st == Call.State.IncomingReceived) {
                callState = "incoming";
            } else if (current.getDir() == Call.Dir.Outgoing && !answered) {
                callState = "outgoing";
            } else {
                callState = "connected";
            }
            s.put("call", callState);
            s.put("incoming", current.getDir() == Call.Dir.Incoming);
            s.put("number", number);
            s.put("name", remote.getDisplayName() != null ? remote.getDisplayName() : "");
            s.put("duration", current.getDuration());
            s.put("held", st == Call.State.Paused || st == Call.State.Pausing);
            s.put("recording", current.isRecording());
        }
        return s;
    }

    void unregister() {
        prefs().edit().remove(PREF_CONFIG).apply();
        activeConfig = null;
        unregisterInternal();
        emit("cleared", "Unregistered");
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences("elrofen_sip", Context.MODE_PRIVATE);
    }

    private void registerInternal(String username, String authUser, String password, String domain,
                                  String proxy, String displayName, String transport, String stun) {
        unregisterInternal();

        Factory factory = Factory.instance();
        AuthInfo auth = factory.createAuthInfo(
                username, authUser.isEmpty() ? null : authUser, password, null, null, null, null);
        core.addAuthInfo(auth);

        AccountParams params = core.createAccountParams();

        Address identity = factory.createAddress("sip:" + username + "@" + hostOf(domain));
        if (identity == null) {
            emit("failed", "SIP \u09a0\u09bf\u0995\u09be\u09a8\u09be \u09ad\u09c1\u09b2 (\u09a1\u09cb\u09ae\u09c7\u09a8 / \u098f\u0995\u09cd\u09b8\u099f\u09c7\u09a8\u09b6\u09a8 \u09a6\u09c7\u0996\u09c1\u09a8)");
            return;
        }
        if (displayName != null && !displayName.isEmpty()) {
            identity.setDisplayName(displayName);
        }
        params.setIdentityAddress(identity);

        Address server = factory.createAddress("sip:" + (proxy.isEmpty() ? domain : proxy.replaceFirst("^sips?:", "")));
        if (server == null) {
            emit("failed", "সার্ভার ঠিকানা ভুল");
            return;
        }
        server.setTransport(transportOf(transport));
        params.setServerAddress(server);
        params.setRegisterEnabled(true);
        params.setExpires(300);

        if (stun != null && !stun.isEmpty()) {
            NatPolicy nat = core.createNatPolicy();
            nat.setStunServer(stun.replaceFirst("^stuns?:", ""));
            nat.setStunEnabled(true);
            params.setNatPolicy(nat);
        }

        Account account = core.createAccount(params);
        core.addAccount(account);
        core.setDefaultAccount(account);
        emit("progress", "Connecting…");
    }

    private void unregisterInternal() {
        for (Account a : core.getAccountList()) {
            core.removeAccount(a);
        }
        core.clearAllAuthInfo();
    }

    boolean isRegistered() {
        Account a = core.getDefaultAccount();
        return a != null && a.getState() == RegistrationState.Ok;
    }

    private void emitRegistration(RegistrationState state, Account account) {
        switch (state) {
            case Progress:
                emit("progress", "Connecting…");
                break;
            case Ok:
                emit("ok", "Registered");
                break;
            case Cleared:
            case None:
                emit("cleared", "Unregistered");
                break;
            case Failed:
                emit("failed", registrationError(account));
                break;
            default:
                break;
        }
    }

    private static String registrationError(Account account) {
        ErrorInfo info = account.getErrorInfo();
        int code = info != null ? info.getProtocolCode() : 0;
        Reason reason = account.getError();
        // Branch on the SIP protocol code so the message points at the
        // likely cause rather than a generic failure.
        if (code == 401 || code == 403 || code == 407
                || reason == Reason.Unauthorized || reason == Reason.Forbidden) {
            return "\u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 / \u098f\u0995\u09cd\u09b8\u099f\u09c7\u09a8\u09b6\u09a8 / \u09a1\u09cb\u09ae\u09c7\u09a8 \u09ae\u09c7\u09b2\u09c7\u09a8\u09bf (SIP "
                    + (code > 0 ? code : reason.name()) + ")";
        }
        if (code == 404 || reason == Reason.NotFound) {
            return "\u098f\u0987 \u09a1\u09cb\u09ae\u09c7\u09a8\u09c7 \u098f\u0995\u09cd\u09b8\u099f\u09c7\u09a8\u09b6\u09a8 \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf (SIP 404)";
        }
        if (code == 408 || reason == Reason.IOError || code == 0) {
            return "সার্ভারে পৌঁছানো যাচ্ছে না, আবার চেষ্টা করছে…";
        }
        String phrase = info != null ? info.getPhrase() : null;
        return code + (phrase != null && !phrase.isEmpty() ? " " + phrase : "");
    }

    private void emit(String state, String message) {
        regState = state;
        regMessage = message;
        if (listener != null) listener.onRegistration(state, message);
    }

    // MARK: - Calls

    /**
     * Dials a number or SIP URI. Returns false without a default account,
     * when the target cannot be turned into an address, or when the call
     * cannot be placed.
     */
    boolean call(String target) {
        Account account = core.getDefaultAccount();
        if (account == null) return false;
        String domain = account.getParams().getIdentityAddress().getDomain();

        String uri;
        if (target.contains("@")) {
            uri = target.startsWith("sip:") ? target : "sip:" + target;
        } else {
            uri = "sip:" + target + "@" + domain;
        }
        Address to = Factory.instance().createAddress(uri);
        if (to == null) return false;

        CallParams params = core.createCallParams(null);
        params.setVideoEnabled(false);
        params.setRecordFile(newRecordFile(target));
        return core.inviteAddressWithParams(to, params) != null;
    }

    boolean hasIncoming() {
        return current != null && current.getState() == Call.State.IncomingReceived;
    }

    void answer() {
        if (!hasIncoming()) return;
        CallParams params = core.createCallParams(current);
        params.setVideoEnabled(false);
        String from = current.getRemoteAddress().getUsername();
        params.setRecordFile(newRecordFile(from != null ? from : "unknown"));
        current.acceptWithParams(params);
    }

    /** Controls whether answered calls start recording automatically. */
    void setAutoRecord(boolean on) {
        autoRecord = on;
    }

    void setRecording(boolean on) {
        if (current == null || !answered) return;
        if (on && !current.isRecording()) {
            current.startRecording();
        } else if (!on && current.isRecording()) {
            current.stopRecording();
        }
        fire("recording", "", "", current.isRecording() ? "on" : "off");
    }

    /**
     * The recording of the last call — a content:// URI on Android 10+,
     * otherwise a file path — or "" when there is none. Cleared once taken.
     */
    String takeLastRecording() {
        String path = lastRecording;
        lastRecording = "";
        return path;
    }

    /**
     * Removes a recording given its path or URI. Only deletes a .wav file
     * in the app's recordings dir or a MediaStore (content://media) entry;
     * anything else is refused.
     */
    boolean deleteRecording(String path) {
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            if (!"media".equals(uri.getAuthority())) return false;
            try {
                return appContext.getContentResolver().delete(uri, null, null) > 0;
            } catch (SecurityException e) {
                Log.w(TAG, "Not allowed to delete " + path, e);
                return false;
            }
        }
        File f = new File(path);
        if (!recordDir.equals(f.getParentFile())
                || !f.getName().endsWith(".wav")) {
            return false;
        }
        return f.delete();
    }

    /** A fresh app-private .wav file for one call leg. */
    private String newRecordFile(String peer) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String safePeer = peer.replaceAll("[^0-9A-Za-z+_-]", "");
        return new File(recordDir, stamp + "_" + safePeer + ".wav").getAbsolutePath();
    }

    /**
     * The call's recording once it is final, published via publish(); ""
     * when it was never written or is too small to keep (then deleted).
     */
    private String existingRecording(Call call) {
        String path = call.getParams() != null ? call.getParams().getRecordFile() : null;
        if (path == null) return "";
        File f = new File(path);
        if (f.exists() && f.length() > 1024) {
            return publish(f);
        }
        if (f.exists() && !f.delete()) {
            Log.w(TAG, "Could not delete empty " + path);
        }
        return "";
    }

    /**
     * On Android 10+, copies a finished recording into shared storage under
     * Music/Elrofen Caller via MediaStore, removes the private original and
     * returns the content:// URI. Below Android 10, or on any failure, the
     * private file's path is returned.
     */
    private String publish(File src) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return src.getAbsolutePath();
        }
        ContentResolver resolver = appContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, src.getName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, PUBLIC_FOLDER);
        values.put(MediaStore.Audio.Media.IS_PENDING, 1);
        Uri uri = resolver.insert(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) return src.getAbsolutePath();
        try (InputStream in = new FileInputStream(src);
             OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) throw new IOException("No output stream");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not publish recording", e);
            resolver.delete(uri, null, null);
            return src.getAbsolutePath();
        }
        values.clear();
        values.put(MediaStore.Audio.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        if (!src.delete()) Log.w(TAG, "Could not delete " + src);
        return uri.toString();
    }

    void decline() {
        if (hasIncoming()) current.decline(Reason.Busy);
    }

    /** Ends the current call. */
    void hangup() {
        if (current != null) current.terminate();
    }

    void setMuted(boolean muted) {
        core.setMicEnabled(!muted);
    }

    void setHold(boolean hold) {
        if (current == null) return;
        if (hold) {
            current.pause();
        } else {
            current.resume();
        }
    }

    void sendDtmf(String digit) {
        if (current == null || digit == null || digit.isEmpty()) return;
        current.sendDtmf(digit.charAt(0));
    }

    /**
     * Routes call audio to the loudspeaker or the earpiece by picking the
     * matching audio output device. Returns whether the requested output
     * was available; false when there is no call.
     */
    boolean setSpeaker(boolean on) {
        if (current == null) return false;
        AudioDevice.Type wanted = on ? AudioDevice.Type.Speaker : AudioDevice.Type.Earpiece;
        for (AudioDevice device : core.getAudioDevices()) {
            if (device.getType() == wanted
                    && device.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                current.setOutputAudioDevice(device);
                return true;
            }
        }
        return false;
    }

    private void handleCallState(Call call, Call.State state) {
        Address remote = call.getRemoteAddress();
        String number = remote.getUsername() != null ? remote.getUsername() : remote.asStringUriOnly();
        String name = remote.getDisplayName() != null ? remote.getDisplayName() : "";

        // An additional inbound call while one is active auto-declines.
        if (current != null && call != current) {
            if (state == Call.State.IncomingReceived) {
                call.decline(Reason.Busy);
                fire("busy", number, name, "");
            }
            return;
        }

        switch (state) {
            case IncomingReceived:
                current = call;
                answered = false;
                autoRecordStarted = false;
                CallAlerts.onIncoming(appContext, name.isEmpty() ? number : name, number);
                fire("incoming", number, name, "");
                break;
            case OutgoingInit:
                current = call;
                answered = false;
                autoRecordStarted = false;
                fire("outgoing", number, name, "");
                break;
            case OutgoingRinging:
            case OutgoingEarlyMedia:
                fire("ringing", number, name, "");
                break;
            case Connected:
                answered = true;
                CallAlerts.onCallSettled(appContext);
                core.setMicEnabled(true);
                fire("connected", number, name, "");
                break;
            case StreamsRunning:
                // Auto-recording starts once the audio streams are up.
                if (autoRecord && answered && !autoRecordStarted) {
                    autoRecordStarted = true;
                    if (!call.isRecording()) call.startRecording();
                    fire("recording", number, name, "on");
                }
                break;
            case Paused:
                fire("paused", number, name, "");
                break;
            case Resuming:
                fire("resumed", number, name, "");
                break;
            case End:
            case Error:
                if (current == call) {
                    String cause = causeOf(call);
                    if (call.isRecording()) call.stopRecording();
                    lastRecording = existingRecording(call);
                    current = null;
                    CallAlerts.onCallEnded(appContext);
                    fire("end", number, name, cause);
                }
                break;
            default:
                break;
        }
    }

    private String causeOf(Call call) {
        ErrorInfo info = call.getErrorInfo();
        int code = info != null ? info.getProtocolCode() : 0;
        Reason reason = info != null ? info.getReason() : Reason.None;

        // A call that was answered always ends as "Terminated"; failure
        // codes only describe legs that never connected.
        if (answered) return "Terminated";
        switch (code) {
            case 401:
            case 403:
            case 407:
                return "Authentication Error";
            case 404:
                return "Not Found";
            case 408:
                return "Request Timeout";
            case 480:
                return "Unavailable";
            case 484:
                return "Address Incomplete";
            case 486:
            case 600:
                return "Busy";
            case 487:
                return "Canceled";
            case 603:
                return "Rejected";
            default:
                break;
        }
        if (code >= 400) return "SIP Failure Code";
        if (reason == Reason.NotAnswered) return "No Answer";
        if (reason == Reason.IOError) return "Connection Error";
        if (reason == Reason.Busy) return "Busy";
        if (reason == Reason.Declined) return "Rejected";
        return call.getDir() == Call.Dir.Incoming ? "Canceled" : "Terminated";
    }

    private void fire(String state, String number, String name, String cause) {
        if (listener != null) listener.onCall(state, number, name, cause);
    }

    // MARK: - Helpers

    private static String hostOf(String domain) {
        int colon = domain.indexOf(':');
        return colon > 0 ? domain.substring(0, colon) : domain;
    }

    private static TransportType transportOf(String transport) {
        if ("tcp".equalsIgnoreCase(transport)) return TransportType.Tcp;
        if ("tls".equalsIgnoreCase(transport)) return TransportType.Tls;
        return TransportType.Udp;
    }
}
