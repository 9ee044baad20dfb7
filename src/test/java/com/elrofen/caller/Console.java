/*
 * Runs the app interactively under Robolectric. main passes the input path through a system
 * property, runs the single test method with JUnitCore, prints any failure traces and exits 1 on
 * failure. run handles input lines in order. Lines with methodName go to the bridge, and the
 * console waits for their reply. Other lines go to system, which stands in for Android where the
 * user acts. After every line, print keeps draining output for that line's wait, and print is the
 * only place the main looper is advanced.
 */
package com.elrofen.caller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README), not a test: starts MainActivity under Robolectric and plays the web
 * layer's part, and Android's where the user acts. Reads one JSON object a line from the file or named
 * pipe given, and prints every reply and event as one line until the input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    /**
     * Index into WebLayer.messages() of the next message to print, so no message is printed twice.
     */
    private int printed;
    /**
     * Wall-clock time the main looper was last advanced to. print moves the looper forward by the
     * difference from now.
     */
    private long clock = System.currentTimeMillis();

    public static void main(String[] args) {
        // JUnitCore creates the test instance without arguments, so the path travels in a
        // property. args[0] must be given.
        System.setProperty("console.input", args[0]);
        Result result = new JUnitCore().run(Console.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        WebLayer web = WebLayer.start(null, "sipRegistration", "sipCall", "dial", "callAction");
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("console.input")))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                JSONObject input = new JSONObject(line);
                if (input.has("methodName")) {
                    JSONObject options = input.optJSONObject("options");
                    // post returns the callback id without waiting. print is polled until a
                    // message with that id appears, for up to 10 s.
                    String id = web.post(input.getString("methodName"), options != null ? options.toString() : "{}");
                    WebLayer.waitFor("the reply", 10_000, () -> print(web, id));
                } else {
                    system(web, input);
                }
                // For example, "wait":1000 keeps printing for 1 s. waitFor gets 1 s more than the
                // wait, so the deadline is passed before its timeout.
                long until = System.currentTimeMillis() + input.optLong("wait", 200);
                WebLayer.waitFor("time", input.optLong("wait", 200) + 1000,
                        () -> print(web, null) && System.currentTimeMillis() > until);
            }
        }
        // Once input ends, the Core is stopped and the console settles for 1 s, so the last events
        // are printed.
        WebLayer.core(SipEngine.get(RuntimeEnvironment.getApplication())).stop();
        WebLayer.settle(1000);
        print(web, null);
    }

    /** Android's part where the user acts. */
    private void system(WebLayer web, JSONObject input) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (input.optString("system")) {
            case "intent":
                // The action defaults to VIEW, for example {"system":"intent","data":"tel:101"}.
                web.controller.newIntent(new Intent(input.optString("action", Intent.ACTION_VIEW),
                        Uri.parse(input.getString("data"))));
                break;
            case "back":
                web.controller.get().getOnBackPressedDispatcher().onBackPressed();
                // Hiding the activity only when back moved the task matches what the app expects
                // when it is hidden.
                if (shadowOf(web.controller.get()).isTaskMovedToBack()) web.controller.pause().stop();
                break;
            case "tap":
                // Requires a posted incoming notification. The target defaults to the body, and
                // "answer" picks an action whose intent action ends in ".ANSWER".
                Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(CallAlerts.INCOMING_NOTIFICATION_ID);
                PendingIntent target = n.contentIntent;
                for (Notification.Action a : n.actions) {
                    String action = shadowOf(a.actionIntent).getSavedIntent().getAction();
                    if (action.endsWith("." + input.getString("target").toUpperCase())) target = a.actionIntent;
                }
                target.send();
                // Only activity intents are handed to the activity, as tap does in the tests.
                if (target.isActivity()) web.controller.newIntent(shadowOf(app).getNextStartedActivity());
                break;
            case "service":
                Intent started = shadowOf(app).getNextStartedService();
                // The service is built only if the app asked for a start since the last check.
                if (started != null) Robolectric.buildService(SipForegroundService.class, started).create().startCommand(0, 1);
                break;
            default:
                break;
        }
    }

    /** Prints what came since; true once the reply to that call is among it. */
    private boolean print(WebLayer web, String id) {
        // The app's timers (registration refresh, the ringtone test) run on the wall clock here.
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        List<JSONObject> all = WebLayer.messages();
        boolean replied = false;
        for (; printed < all.size(); printed++) {
            JSONObject m = all.get(printed);
            // Messages for a listener callback are printed as named events. Anything else, such as
            // replies, is printed as it stands.
            String event = web.listenerIds.get(m.optString("callbackId"));
            if (event != null) {
                System.out.println("{\"event\":\"" + event + "\",\"data\":" + m.optJSONObject("data") + "}");
            } else {
                System.out.println(m);
            }
            replied |= m.optString("callbackId").equals(id);
        }
        // With a null id it is always true, so the time wait depends on its deadline alone.
        return replied || id == null;
    }
}
