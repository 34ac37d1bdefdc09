package com.welbenex.rottweilertrove;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example, out of the default test run: starts MainActivity under Robolectric on the tests'
 * settings and does the web layer's part of an update through the bridge, printing each call's
 * outcome and stopping at the first rejection. -Dcertificate names the installed app's signing
 * certificate (DER), which a device would hold and Robolectric does not.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
    private final TestHost host = new TestHost();

    @Test
    public void update() throws Exception {
        host.setInstalledSigner(Files.readAllBytes(Path.of(System.getProperty("certificate"))));
        TestHost.Outcome config = show("config", new JSObject());
        TestHost.Outcome fetched = config.error != null ? config
            : show("fetchDescriptor", new JSObject().put("url", config.result.getString("manifestUrl")));
        TestHost.Outcome prepared = fetched.error != null ? fetched
            : show("prepare", new JSObject().put("descriptor", fetched.result.getString("text")));
        if (prepared.error == null) {
            JSObject token = new JSObject().put("token", prepared.result.getString("token"));
            if (show("install", token).error == null) show("finish", token);
        }
        host.controller.pause().stop().destroy();
    }

    private TestHost.Outcome show(String method, JSObject data) {
        TestHost.Outcome outcome = host.call(method, data);
        System.out.println(method + ": " + outcome);
        return outcome;
    }
}
