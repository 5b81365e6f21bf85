package com.welvira.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge; its only addition is registering SppPlugin.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the custom plugin BEFORE the bridge initializes.
        registerPlugin(SppPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
