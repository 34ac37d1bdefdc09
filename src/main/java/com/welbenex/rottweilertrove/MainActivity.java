/*
 * Starts the app's bridge activity, registering TroveUpdater before the base onCreate, which
 * creates the registered plugins.
 */
package com.welbenex.rottweilertrove;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TroveUpdater.class);
        super.onCreate(savedInstanceState);
    }
}
