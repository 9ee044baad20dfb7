package com.elrofen.caller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the Decline action from the incoming-call notification without
 * opening the app.
 */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (CallAlerts.ACTION_DECLINE.equals(intent.getAction())) {
            // The alert is silenced here directly, so it stops without waiting for the decline
            // handed to post below.
            CallAlerts.onCallSettled(context);
            SipEngine sip = SipEngine.get(context);
            sip.post(sip::decline);
            CallServicePlugin.emitAction("decline");
        }
    }
}
