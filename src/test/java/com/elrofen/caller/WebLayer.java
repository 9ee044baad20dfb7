/*
 * Drives MainActivity under Robolectric the way the WebView's JavaScript would. start builds the
 * activity, and post hands plugin calls as JSON to the bridge's androidBridge interface. A WebView
 * shadow captures every script the app evaluates into scripts, and replies and events are parsed
 * back out of the window.Capacitor.fromNative(...) scripts among them. reply matches a message by
 * callback id; event and nextEvent read the messages sent to addListener callbacks, in order,
 * through a cursor per event name. waitFor keeps time for all of them, pumping the loopers until a
 * condition holds. restartProcess resets static state between tests and queries the PBX through
 * kamcmd.
 */
package com.elrofen.caller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web layer's part for the tests and the start command: starts MainActivity, posts plugin
 * calls to the bridge as Capacitor's JavaScript does, and reads back every reply and event.
 */
public final class WebLayer {
    /** The PBX's address, a setting of the build (pom.xml). */
    static final String PBX = System.getProperty("pbx", "localhost:5060");
    /**
     * Takes the part before the first colon, so localhost:5060 gives localhost. A value without a
     * colon makes indexOf return -1 and substring throw, so the property must carry a port.
     */
    static final String PBX_HOST = PBX.substring(0, PBX.indexOf(':'));

    /** Every script that the app ran in the WebView, in order. */
    static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    final ActivityController<MainActivity> controller;
    final Bridge bridge;
    /**
     * Maps the callback id of each addListener call to its event name. Events arrive as messages
     * carrying that callback id.
     */
    final Map<String, String> listenerIds = new HashMap<>();
    /**
     * For each event name, the index in messages() just past the last message of that name already
     * consumed.
     */
    private final Map<String, Integer> cursors = new HashMap<>();
    /**
     * Callback ids run c1, c2 and so on, and restart with each WebLayer.
     */
    private int nextId;

    private WebLayer(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.bridge = controller.get().getBridge();
    }

    /** Starts MainActivity as the launcher does, with the given intent, or a plain one when null. */
    static WebLayer start(Intent intent, String... events) {
        // Gives ShadowWebView a current WebView package to report before the activity is built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Ids restart at c1 for each WebLayer, so stale scripts from the last test would otherwise
        // answer the new calls.
        scripts.clear();
        // setup() drives the activity through create, start and resume before the bridge is read
        // in the constructor.
        WebLayer web = new WebLayer(Robolectric.buildActivity(MainActivity.class, intent).setup());
        for (String event : events) web.listen(event);
        pump();
        return web;
    }

    /** What a process restart does to the app's singletons: the engine goes, and its SIP core leaves the PBX. */
    static void restartProcess() throws Exception {
        // The engine singleton sits in a private static field, so reflection is the only way to
        // clear it.
        Field field = SipEngine.class.getDeclaredField("instance");
        field.setAccessible(true);
        SipEngine engine = (SipEngine) field.get(null);
        // Stopping the core is what takes its registration off the PBX. Clearing the field makes
        // the next start build a new engine.
        if (engine != null) core(engine).stop();
        field.set(null, null);
        CallAlerts.appVisible = false;
        // kamcmd's ul.dump brief reports "Records: 0" once no registration is left, so the next
        // test starts with an empty location table.
        waitFor("the PBX to drop every contact", 10_000, () -> pbx("ul.dump", "brief").contains("Records: 0"));
    }

    /** What the PBX's control socket answers to the command. */
    static String pbx(String... command) {
        // List.of rejects null elements, so a missing pbx.ctl property throws here.
        List<String> args = new ArrayList<>(List.of("kamcmd", "-s", System.getProperty("pbx.ctl")));
        args.addAll(List.of(command));
        try {
            // stderr is merged into the output, so error text comes back in the returned string.
            // The output is read before waitFor, so a full pipe cannot keep the process from
            // exiting.
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            return out;
        } catch (Exception e) {
            // Any failure becomes an AssertionError, which fails the test without checked
            // exceptions on callers.
            throw new AssertionError(e);
        }
    }

    static Core core(SipEngine engine) throws Exception {
        Field field = SipEngine.class.getDeclaredField("core");
        field.setAccessible(true);
        return (Core) field.get(engine);
    }

    void listen(String event) {
        listenerIds.put(post("addListener", "{\"eventName\":\"" + event + "\"}"), event);
    }

    /** Posts a plugin call and returns its callback id. */
    String post(String method, String options) {
        String id = "c" + (++nextId);
        // The object the bridge registered on the WebView as androidBridge, which is what
        // Capacitor's JavaScript posts to.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        assertNotNull("androidBridge interface", handler);
        // options is spliced in as raw text, so callers must pass a JSON object, such as "{}".
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"CallService\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Posts a plugin call and waits for its reply: success, data, error. */
    JSONObject call(String method, String options) {
        return reply(post(method, options));
    }

    /** Waits for the reply to that call. */
    static JSONObject reply(String id) {
        // A one-element array lets the lambda hand its find back out.
        JSONObject[] reply = new JSONObject[1];
        waitFor("reply " + id, 10_000, () -> {
            // Every poll rescans all captured messages. If more than one carries the id, the last
            // one wins.
            for (JSONObject m : messages()) {
                if (id.equals(m.optString("callbackId"))) reply[0] = m;
            }
            return reply[0] != null;
        });
        return reply[0];
    }

    /** The data of the next event of that name whose state matches (any state when null); earlier ones are skipped. */
    JSONObject event(String name, String state, long timeoutMs) {
        JSONObject[] found = new JSONObject[1];
        // The assignment inside the condition keeps the event that ended the wait.
        waitFor(name + " " + state, timeoutMs, () -> (found[0] = nextEvent(name, state)) != null);
        return found[0];
    }

    JSONObject event(String name, String state) {
        return event(name, state, 10_000);
    }

    /** The next event of that name that came so far, or null. */
    JSONObject nextEvent(String name, String state) {
        List<JSONObject> all = messages();
        // The cursor moves past every message of this name, including those whose state did not
        // match, so they are consumed. With "ringing" then "connected" queued, asking for
        // "connected" returns the second and leaves the cursor after both.
        for (int i = cursors.getOrDefault(name, 0); i < all.size(); i++) {
            JSONObject m = all.get(i);
            // Replies and events of other names are skipped without moving this name's cursor.
            if (!name.equals(listenerIds.get(m.optString("callbackId")))) continue;
            cursors.put(name, i + 1);
            JSONObject data = m.optJSONObject("data");
            if (state == null || state.equals(data.optString("state"))) return data;
        }
        return null;
    }

    static List<JSONObject> messages() {
        List<JSONObject> out = new ArrayList<>();
        // The parsed text drops the prefix and the final character. So
        // "window.Capacitor.fromNative({...})" yields "{...}".
        String prefix = "window.Capacitor.fromNative(";
        synchronized (scripts) {
            for (String s : scripts) {
                if (!s.startsWith(prefix)) continue;
                try {
                    out.add(new JSONObject(s.substring(prefix.length(), s.length() - 1)));
                } catch (Exception e) {
                    // A script with the prefix but no valid JSON fails the test and shows the
                    // script.
                    throw new AssertionError(s, e);
                }
            }
        }
        return out;
    }

    /** Runs what the bridge's threads and the main looper have queued. */
    static void pump() {
        // The other loopers run first, so work they post to the main looper runs in the same pump.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; work from the SIP threads arrives on the main looper meanwhile. */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // A wall-clock deadline. The condition is checked after each pump and before the deadline,
        // so a condition met on the last pump still passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The 20 ms pause gives the SIP threads time to post their work before the next
                // pump.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps for a while, for what must not come. */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The limit is one second longer than the settle time, so the wait ends when the time has
        // passed, not by failing.
        waitFor("time", ms + 1000, () -> System.currentTimeMillis() > end);
    }

    /** Keeps every script that Capacitor runs in its WebView; ShadowWebView keeps only the last one. */
    @Implements(CapacitorWebView.class)
    public static class ShadowCapacitorWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Every script is kept before the default handling runs, so all of them reach
            // messages().
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws; the bridge calls it on start. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Setting a client is accepted and ignored. Asking for the service worker settings
            // throws.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
