package com.welbenex.rottweilertrove;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** MainActivity started under Robolectric, and the web layer's calls made through its bridge. */
final class TestHost {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    /** What a device holds and Robolectric does not: the installed app's signing certificate. */
    void setInstalledSigner(byte[] certificate) {
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {new Signature(certificate)});
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signingInfo;
    }

    /** Hands TroveUpdater.method(data) to the bridge; the outcome arrives later. */
    Outcome start(String method, JSObject data) {
        Outcome outcome = new Outcome();
        activity.callPlugin("TroveUpdater", method, data, outcome);
        return outcome;
    }

    Outcome call(String method, JSObject data) {
        return start(method, data).await();
    }

    static final class Outcome implements PluginCall.Callback {
        volatile JSObject result;
        volatile String error;
        private volatile boolean done;

        @Override
        public void done(JSObject result, String error) {
            this.result = result;
            this.error = error;
            done = true;
        }

        /** Waits up to 20 seconds, running what the plugin posts to the UI thread meanwhile. */
        Outcome await() {
            long end = System.currentTimeMillis() + 20_000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException error) {
                    throw new AssertionError(error);
                }
            }
            if (!done) throw new AssertionError("no outcome in 20 s");
            return this;
        }

        @Override
        public String toString() {
            return error != null ? "rejected: " + error : String.valueOf(result);
        }
    }
}
