// Stand-in for Capacitor's Android runtime (com.getcapacitor), written from this project's callers only.
package com.getcapacitor;

import android.content.Context;

/** Base of a plugin; the bridge creates it and attaches its activity. */
public class Plugin {
    private BridgeActivity activity;

    void attach(BridgeActivity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    /** Called by the bridge when its activity is destroyed. */
    protected void handleOnDestroy() {
    }
}
