/*
 * Checks start-up behaviour. The bridge must come up with the CallService plugin and report no
 * registration. The ids in R must match the packaged resources. Back must navigate in the web view
 * before moving the task back. A tel: link must become exactly one dial event. Each test starts
 * MainActivity through WebLayer.start, with an optional launch intent and the event names to
 * listen for.
 */
package com.elrofen.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        WebLayer.restartProcess();
    }

    @Test
    public void bridgeComesUpWithTheCallServicePlugin() throws Exception {
        WebLayer web = WebLayer.start(null);
        assertNotNull(web.bridge.getPlugin("CallService"));
        JSONObject reply = web.call("sipGetState", "{}");
        // The reply's full text is the failure message, so a failing bridge shows its error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals("none", reply.getJSONObject("data").getString("registration"));

        // The resources that the app ships sit under the ids of the committed R.java.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("drawable/ic_stat_call", res.getResourceTypeName(R.drawable.ic_stat_call) + "/"
                + res.getResourceEntryName(R.drawable.ic_stat_call));
        assertEquals("Elrofen Caller", res.getString(R.string.app_name));
        assertEquals("AppTheme.NoActionBar", res.getResourceEntryName(R.style.AppTheme_NoActionBar));
    }

    @Test
    public void backGoesBackInTheWebViewElseMovesTheTaskBack() {
        WebLayer web = WebLayer.start(null);
        MainActivity activity = web.controller.get();
        ShadowWebView webView = shadowOf((WebView) web.bridge.getWebView());
        // With history, back goes back once and keeps the task in front.
        webView.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Without history, the go-back count stays at 1. The task moves back instead, and the
        // activity is not finished.
        webView.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void telLinkSendsOneDialEvent() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:01711000000"));
        // The number from the launch intent arrives as one dial event.
        WebLayer web = WebLayer.start(launch, "dial");
        assertEquals("01711000000", web.event("dial", null).optString("number"));

        // The same intent delivered again carries no number any more.
        web.controller.newIntent(launch);
        // A 200 ms quiet period shows that the redelivered intent produced no second event.
        WebLayer.settle(200);
        assertNull(web.nextEvent("dial", null));

        // A new tel: intent works again and keeps the leading plus, still as a single event.
        web.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+8801811000000")));
        assertEquals("+8801811000000", web.event("dial", null).optString("number"));
        WebLayer.settle(200);
        assertNull(web.nextEvent("dial", null));
    }
}
