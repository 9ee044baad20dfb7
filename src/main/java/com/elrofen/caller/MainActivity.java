package com.elrofen.caller;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native plugins before the bridge boots.
        registerPlugin(CallServicePlugin.class);

        super.onCreate(savedInstanceState);

        // Route the system Back button into the WebView's history. At the
        // root of the WebView's history, minimise the task instead of
        // finishing the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The bridge may not exist yet, so in that case Back falls straight through to
                // minimising the task.
                if (bridge != null && bridge.getWebView().canGoBack()) {
                    bridge.getWebView().goBack();
                } else {
                    // Moving the task back keeps the activity alive, so the plugin's destroy
                    // handling does not run.
                    moveTaskToBack(true);
                }
            }
        });
    }
}
