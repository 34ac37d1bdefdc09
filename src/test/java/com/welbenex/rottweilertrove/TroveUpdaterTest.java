package com.welbenex.rottweilertrove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin's jobs through MainActivity and the bridge, against a local HTTPS server at the
 * tests' allowed origin, with the tests' release key and the signed APK that the build makes.
 */
@RunWith(RobolectricTestRunner.class)
public class TroveUpdaterTest {
    /**
     * Must match the allowed origin and manifest URL that config reports, and the port the server
     * binds below.
     */
    static final String ORIGIN = "https://localhost:48443";
    static final Path OUT = Path.of("target/android");

    /**
     * Counted down in tearDown so the /slow.apk handler stops sending and its thread returns.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private byte[] apk;
    private byte[] signer;
    private String descriptor;
    private HttpsServer server;
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        apk = Files.readAllBytes(OUT.resolve("update.apk"));
        signer = Files.readAllBytes(OUT.resolve("sign.cer"));
        // One PKCS#12 store supplies both the server's key and the client's trust, so the server's
        // certificate is trusted without any platform CA.
        KeyStore tls = KeyStore.getInstance(OUT.resolve("tls.p12").toFile(), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(tls, "changeit".toCharArray());
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(tls);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trusted.getTrustManagers(), null);
        // Sets the JVM-wide default, so HttpsURLConnection instances created after this use this
        // context and trust the test server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 48443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A cached pool gives each exchange its own thread, so a trickling /slow.apk response does
        // not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        host = new TestHost();
        // Robolectric supplies the package info the app reads, and this signer matches the APK's,
        // so the signing-identity check in prepare passes.
        host.setInstalledSigner(signer);
        // Signed once per test; tests that need a variant sign their own from release().
        descriptor = sign(release());
    }

    @After
    public void tearDown() {
        // Released first, so a still-running /slow.apk handler leaves its loop at the next check
        // instead of trickling on after the test.
        releaseSlow.countDown();
        // destroyingTheActivityStopsADownload destroys it itself; the other tests leave that to
        // this step, which also runs the plugins' destroy handling.
        if (!host.activity.isDestroyed()) host.controller.pause().stop().destroy();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // /hop/N redirects N+1 times: /hop/2 goes to /hop/1, then /hop/0, then
        // /android/release.json, three redirects, which are followed; /hop/3 takes four and is
        // refused.
        if (path.startsWith("/hop/")) {
            int left = Integer.parseInt(path.substring(5));
            exchange.getResponseHeaders().set("Location", left > 0 ? "/hop/" + (left - 1) : "/android/release.json");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/away")) {
            // The same server under its IP address instead of localhost, so the target is another
            // origin and fetchDescriptor rejects it.
            exchange.getResponseHeaders().set("Location", "https://127.0.0.1:48443/android/release.json");
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/slow.apk")) {
            // The full length is declared up front, so the client sees a normal 200 while received
            // climbs chunk by chunk.
            exchange.sendResponseHeaders(200, apk.length);
            OutputStream output = exchange.getResponseBody();
            try {
                // A trickle, so that the download is still running when the test stops it.
                for (int sent = 0; sent < apk.length && !releaseSlow.await(20, TimeUnit.MILLISECONDS); sent += 16) {
                    // At 16 bytes per 20 ms, about 800 bytes a second, a 1 MB APK would take about
                    // 21 minutes, so tests stop it well before the end.
                    output.write(apk, sent, Math.min(16, apk.length - sent));
                    output.flush();
                }
            } catch (Exception ignored) {
                // The client went away, as it should.
            }
        } else {
            // Unknown paths other than /missing answer 200 with "not here", so only /missing
            // yields a non-2xx status.
            byte[] body = path.equals("/android/release.json") ? descriptor.getBytes(StandardCharsets.UTF_8)
                : path.equals("/update.apk") ? apk : "not here".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private JSONObject release() throws Exception {
        // Version 1.1.0 and build 2 sit above the installed 1.0.0 and build 1. Size and SHA-256
        // come from the real APK, and certificateSha256 from the installed signer's certificate.
        return new JSONObject().put("schema", 1).put("product", "rottweiler-trove")
            .put("platform", "android").put("format", "apk")
            .put("applicationId", "com.welbenex.rottweilertrove").put("version", "1.1.0")
            .put("build", 2).put("bytes", apk.length).put("sha256", sha256(apk))
            .put("certificateSha256", sha256(signer)).put("notes", "Test release.")
            .put("url", ORIGIN + "/update.apk");
    }

    static String sign(JSONObject release) throws Exception {
        // Strips the armour lines and all whitespace, leaving the Base64 of a PKCS#8 key.
        String pem = new String(Files.readAllBytes(Path.of("src/test/resources/release-signing-key.pem")),
            StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA")
            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        // The signature covers exactly these UTF-8 bytes, which travel Base64-encoded in payload,
        // so swapping in a signature over another payload must fail.
        byte[] payload = release.toString().getBytes(StandardCharsets.UTF_8);
        signature.update(payload);
        return new JSONObject().put("schema", 1).put("algorithm", "RSA-SHA256").put("keyId", "test-release")
            .put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(signature.sign())).toString();
    }

    static String sha256(byte[] bytes) throws Exception {
        // HexFormat.of() yields lower-case hex digits.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static JSObject data(String name, Object value) {
        return new JSObject().put(name, value);
    }

    private String[] staged() {
        // File.list returns null when the directory does not exist yet, which counts as nothing
        // staged.
        String[] names = new File(host.activity.getCacheDir(), "trove-updates").list();
        return names == null ? new String[0] : names;
    }

    private TestHost.Outcome prepare(String text) {
        return host.call("prepare", data("descriptor", text));
    }

    /** Starts prepare on the trickling download and returns once its first bytes are in. */
    private TestHost.Outcome startSlowPrepare() throws Exception {
        TestHost.Outcome running = host.start("prepare", data("descriptor", sign(release().put("url", ORIGIN + "/slow.apk"))));
        long end = System.currentTimeMillis() + 10_000;
        // Each status call also idles the main looper; after ten seconds with nothing received it
        // returns anyway and the caller's assertions decide.
        while (host.call("status", new JSObject()).result.getLong("received") == 0 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return running;
    }

    @Test
    public void configResolvesThePackagedSettingsAndTheInstalledVersion() throws Exception {
        // Defaults are the packaged settings and Robolectric's package info, version 1.0.0 and
        // build 1.
        JSObject result = host.call("config", new JSObject()).result;
        assertEquals(ORIGIN + "/android/release.json", result.getString("manifestUrl"));
        assertEquals("android", result.getString("platform"));
        assertEquals("1.0.0", result.getString("version"));
        assertEquals(1, result.getLong("build"));
        assertEquals(ORIGIN, result.getJSONObject("trust").getJSONArray("allowedOrigins").getString(0));

        android.content.pm.PackageInfo installed = shadowOf(host.activity.getPackageManager())
            .getInternalMutablePackageInfo(host.activity.getPackageName());
        // The reported version drops -preview, while a two-part "1.2" makes config reject instead
        // of resolving.
        installed.versionName = "1.2.3-preview";
        assertEquals("1.2.3", host.call("config", new JSObject()).result.getString("version"));
        installed.versionName = "1.2";
        assertTrue(host.call("config", new JSObject()).error.startsWith("Update configuration could not be read"));
    }

    @Test
    public void statusAnswersWhileIdle() throws Exception {
        JSObject status = host.call("status", new JSObject()).result;
        assertEquals(0, status.getLong("received"));
        assertEquals(0, status.getLong("total"));
        assertFalse(status.getBoolean("busy"));
    }

    @Test
    public void fetchDescriptorReadsStatusAndTextAndChecksEachRedirect() throws Exception {
        JSObject ok = host.call("fetchDescriptor", data("url", ORIGIN + "/android/release.json")).result;
        assertEquals(200, ok.getInt("status"));
        assertEquals(descriptor, ok.getString("text"));
        // A 404 still resolves, with status and body for the caller to judge.
        JSObject missing = host.call("fetchDescriptor", data("url", ORIGIN + "/missing")).result;
        assertEquals(404, missing.getInt("status"));
        assertEquals("not here", missing.getString("text"));
        assertEquals(descriptor, host.call("fetchDescriptor", data("url", ORIGIN + "/hop/2")).result.getString("text"));
        assertEquals("Update description refused: Too many or invalid update redirects",
            host.call("fetchDescriptor", data("url", ORIGIN + "/hop/3")).error);
        // Refused although the redirect reaches the same server, because its origin is not
        // allowed.
        assertEquals("Update description refused: Untrusted package origin",
            host.call("fetchDescriptor", data("url", ORIGIN + "/away")).error);
    }

    @Test
    public void prepareStagesAVerifiedUpdate() throws Exception {
        // Exactly one file, named by the returned token, is staged, and status then shows the
        // whole APK received and nothing busy.
        JSObject prepared = prepare(descriptor).result;
        assertEquals("1.1.0", prepared.getString("version"));
        assertArrayEquals(new String[] {prepared.getString("token") + ".apk"}, staged());
        JSObject status = host.call("status", new JSObject()).result;
        assertEquals(apk.length, status.getLong("received"));
        assertEquals(apk.length, status.getLong("total"));
        assertFalse(status.getBoolean("busy"));
    }

    @Test
    public void prepareRefusesAndStagesNothing() throws Exception {
        JSONObject envelope = new JSONObject(descriptor);
        // Keeps the original payload but takes the signature of a release differing only in notes.
        envelope.put("signature", new JSONObject(sign(release().put("notes", "other"))).getString("signature"));
        assertEquals("Update refused: Release signature mismatch", prepare(envelope.toString()).error);
        assertEquals("Update refused: Release is not newer",
            prepare(sign(release().put("version", "1.0.0").put("build", 1))).error);
        assertEquals("Update refused: Package size or checksum mismatch",
            prepare(sign(release().put("sha256", sha256(new byte[1])))).error);
        // Changing only the installed certificate makes it differ from the APK's signer.
        host.setInstalledSigner("another signer".getBytes(StandardCharsets.US_ASCII));
        assertEquals("Update refused: APK signing identity mismatch", prepare(descriptor).error);
        // None of the four refusals left a staged file.
        assertEquals(0, staged().length);
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        TestHost.Outcome running = startSlowPrepare();
        // While prepare runs, another operation is rejected at once instead of waiting.
        assertEquals("An update operation is already running.",
            host.call("fetchDescriptor", data("url", ORIGIN + "/android/release.json")).error);
        // cancel itself resolves; the running prepare then rejects, and its partial file is gone.
        assertNull(host.call("cancel", new JSObject()).error);
        assertEquals("Update download cancelled.", running.await().error);
        assertEquals(0, staged().length);
    }

    @Test
    public void cancelDiscardsAPreparedUpdate() throws Exception {
        String token = prepare(descriptor).result.getString("token");
        // Cancelling after a successful prepare deletes the staged file and forgets the token.
        host.call("cancel", new JSObject());
        assertEquals(0, staged().length);
        assertEquals("No verified update is ready to finish.", host.call("finish", data("token", token)).error);
    }

    @Test
    public void installAsksForPermissionThenOpensTheInstaller() throws Exception {
        String token = prepare(descriptor).result.getString("token");
        // An unknown token is rejected rather than answered with permission-required.
        assertEquals("No verified update is ready to install.", host.call("install", data("token", "other")).error);
        // A fetch that times out in between leaves the prepared update installable.
        assertTrue(host.call("fetchDescriptor", data("url", ORIGIN + "/slow.apk").put("timeoutMs", 250))
            .error.startsWith("Update description refused: "));
        // Without permission to install unknown apps, install resolves with permission-required
        // and opens that settings screen for this package.
        assertEquals("permission-required", host.call("install", data("token", token)).result.getString("status"));
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.welbenex.rottweilertrove"), settings.getData());

        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installer-opened", host.call("install", data("token", token)).result.getString("status"));
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK goes to the installer as a content URI named by the token, with read access
        // granted both by flag and through ClipData.
        assertEquals(Uri.parse("content://com.welbenex.rottweilertrove.updates/updates/" + token + ".apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(install.getData(), install.getClipData().getItemAt(0).getUri());

        // Once the installer is open, a new prepare is refused and cancel leaves the staged APK in
        // place.
        assertTrue(prepare(descriptor).error.startsWith("An installer has already been opened."));
        host.call("cancel", new JSObject());
        assertArrayEquals(new String[] {token + ".apk"}, staged());
    }

    @Test
    public void finishConfirmsOnlyThePreparedToken() throws Exception {
        String token = prepare(descriptor).result.getString("token");
        // finish resolves for the prepared token and rejects any other.
        assertNull(host.call("finish", data("token", token)).error);
        assertEquals("No verified update is ready to finish.", host.call("finish", data("token", "other")).error);
    }

    @Test
    public void destroyingTheActivityStopsADownload() throws Exception {
        TestHost.Outcome running = startSlowPrepare();
        // Destroying the activity ends a running download just as cancel does.
        host.controller.pause().stop().destroy();
        assertEquals("Update download cancelled.", running.await().error);
        assertEquals(0, staged().length);
    }
}
