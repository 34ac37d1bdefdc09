/*
 * Checks for, downloads, verifies and opens the system installer for a newer APK of the running
 * app. The config method reads the bundled config and trust files. fetchDescriptor fetches release
 * description text over HTTPS from hosts listed in allowedOrigins. prepare checks the signed
 * descriptor, then stages the APK in the cache and checks its size, SHA-256, package identity,
 * version and signer. install rechecks the staged file and hands it to the installer. Calls share
 * the busy, cancelled and timedOut flags, the open connection and the staged update, guarded by
 * the plugin monitor, with network and file work on one worker thread and watchdogs on one timer
 * thread.
 */
package com.welbenex.rottweilertrove;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "TroveUpdater")
public class TroveUpdater extends Plugin {
    /**
     * Cap for fetchDescriptor text bodies: 200 × 1024 = 204,800 bytes, checked against
     * Content-Length first and then enforced while reading.
     */
    private static final int MAX_TEXT_BYTES = 200 * 1024;
    /**
     * A single thread, so fetchDescriptor, prepare and install jobs run one at a time in
     * submission order; the busy flag also rejects overlapping calls outright.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Runs watchdogs and cancel's disconnect off the calling thread, so a slow network teardown
     * never blocks the plugin call.
     */
    private final ScheduledExecutorService timer =
        Executors.newSingleThreadScheduledExecutor();
    /**
     * Raised under the monitor when an operation starts and cleared when it ends; every new
     * operation is refused while it is true.
     */
    private volatile boolean busy;
    /**
     * Raised by cancel or handleOnDestroy and polled by checkCancelled between steps and per
     * downloaded chunk; each new operation clears it.
     */
    private volatile boolean cancelled;
    private volatile boolean timedOut;
    /**
     * Volatile so cancel, the watchdog and handleOnDestroy can disconnect it from other threads,
     * which makes a blocked getResponseCode or read on the worker fail.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Set once the installer activity has started; afterwards prepare refuses, and neither cancel
     * nor prepare's cleanup deletes the staged file, which the installer reads through a content
     * URI.
     */
    private boolean handedOff;
    /**
     * The current staged and verified update, read and replaced only under the monitor.
     */
    private Prepared prepared;
    /**
     * Progress for status: received counts bytes written so far; total is the signed size set
     * before the download starts.
     */
    private volatile long received;
    private volatile long total;
    /**
     * Binds a random token to the staged file and the release JSON it was verified against, so
     * install can recheck that exact file against the same size and hash.
     */
    private static final class Prepared {
        final String token;
        final File file;
        final JSONObject release;
        Prepared(String token, File file, JSONObject release) {
            this.token = token;
            this.file = file;
            this.release = release;
        }
    }
    /**
     * Reads update-config.json (up to 16 KiB) and the trust file, then checks manifestUrl against
     * allowedOrigins. It reports that URL with the installed version and build. Any failure, such
     * as an unlisted origin or an installed version that is not x.y.z, rejects with the error
     * message.
     */
    @PluginMethod
    public void config(PluginCall call) {
        try {
            JSONObject packaged;
            try (InputStream input = getContext().getAssets().open("public/update-config.json")) {
                packaged = new JSONObject(utf8(readBounded(input, 16 * 1024)));
            }
            JSONObject trust = readTrust();
            String manifest = packaged.getString("manifestUrl");
            trustedUrl(manifest, trust.getJSONArray("allowedOrigins"));
            PackageInfo pkg = currentPackage();
            JSObject result = new JSObject();
            result.put("manifestUrl", manifest);
            result.put("platform", "android");
            result.put("version", installedVersion(pkg.versionName));
            result.put("build", versionCode(pkg));
            result.put("trust", trust);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Update configuration could not be read: " + error.getMessage());
        }
    }
    /**
     * Each field is read separately from a volatile, so received and total may come from slightly
     * different moments of a download.
     */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("received", received);
        result.put("total", total);
        result.put("busy", busy);
        call.resolve(result);
    }
    /**
     * Deletes the staged file directly only when nothing is running and no installer was opened. A
     * running prepare sees the flag and cleans up in its own finally block.
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        synchronized (this) {
            cancelled = true;
            if (!busy && prepared != null && !handedOff) {
                prepared.file.delete();
                prepared = null;
            }
        }
        HttpsURLConnection active = connection;
        // The disconnect runs on the timer thread so this call resolves at once.
        if (active != null) timer.execute(active::disconnect);
        call.resolve();
    }
    @PluginMethod
    public void fetchDescriptor(PluginCall call) {
        String url = call.getString("url");
        // Clamps the timeout to 250..30,000 ms with a default of 12,000: a request for 60,000
        // becomes 30,000, and one for 100 becomes 250.
        int timeoutMs = Math.max(250, Math.min(30_000,
            call.getInt("timeoutMs", 12_000)));
        // Checks and sets busy atomically, so two concurrent calls cannot both start.
        synchronized (this) {
            if (busy) {
                call.reject("An update operation is already running.");
                return;
            }
            busy = true;
            cancelled = false;
            timedOut = false;
        }
        worker.execute(() -> {
            // After timeoutMs, flags a timeout and disconnects whatever connection is open,
            // unblocking the worker; the flag then surfaces through checkCancelled.
            ScheduledFuture<?> watchdog = timer.schedule(() -> {
                timedOut = true;
                HttpsURLConnection active = connection;
                if (active != null) active.disconnect();
            }, timeoutMs, TimeUnit.MILLISECONDS);
            JSObject result = null;
            try {
                JSONArray origins = readTrust().getJSONArray("allowedOrigins");
                URI current = trustedUrl(url, origins);
                // Connect and read timeouts apply per blocking operation, so this elapsedRealtime
                // deadline bounds the total time; that clock is unaffected by wall-clock changes.
                long deadline = SystemClock.elapsedRealtime() + timeoutMs;
                // Allows three redirects: a redirect received when redirect equals 3 (the fourth
                // response) throws. Each Location is resolved against the current URI and
                // rechecked against allowedOrigins.
                for (int redirect = 0; redirect <= 3; redirect += 1) {
                    checkCancelled();
                    connection = (HttpsURLConnection) current.toURL().openConnection();
                    // Redirects are followed manually so every hop can pass trustedUrl before it
                    // is contacted.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    // Asks for an unencoded body so Content-Length is the raw byte count; any
                    // other Content-Encoding in the reply is refused below.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setUseCaches(false);
                    int status = connection.getResponseCode();
                    checkCancelled();
                    if (SystemClock.elapsedRealtime() > deadline)
                        throw refused("Update description timed out");
                    if (status == HttpsURLConnection.HTTP_MOVED_PERM
                        || status == HttpsURLConnection.HTTP_MOVED_TEMP
                        || status == HttpsURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (location == null || redirect == 3)
                            throw refused("Too many or invalid update redirects");
                        current = trustedUrl(current.resolve(location).toString(), origins);
                        continue;
                    }
                    // An unknown length (-1) passes here, and readBounded still caps the body
                    // actually read.
                    if (connection.getContentLengthLong() > MAX_TEXT_BYTES)
                        throw refused("Update description too large");
                    String encoding = connection.getContentEncoding();
                    if (encoding != null && !"identity".equalsIgnoreCase(encoding))
                        throw refused("Encoded update description refused");
                    String text = "";
                    // Error statuses are returned to the caller too, with the body read from the
                    // error stream; that stream may be null, which leaves text empty.
                    try (InputStream input = status >= 400
                        ? connection.getErrorStream() : connection.getInputStream()) {
                        if (input != null) text = utf8(readBounded(input, MAX_TEXT_BYTES));
                    }
                    checkCancelled();
                    if (SystemClock.elapsedRealtime() > deadline)
                        throw refused("Update description timed out");
                    result = new JSObject();
                    result.put("status", status);
                    result.put("text", text);
                    break;
                }
                if (result == null) throw refused("Update description download failed");
            } catch (Exception error) {
                // Reports cancellation whenever the flag is set, even if the exception itself was,
                // for example, the IOException caused by the disconnect.
                call.reject(cancelled ? "Update download cancelled."
                    : "Update description refused: " + error.getMessage());
                return;
            } finally {
                // Stops the watchdog without interrupting, drops the connection and releases busy
                // before resolving, so a follow-up call made from the result is not rejected as
                // busy.
                watchdog.cancel(false);
                if (connection != null) connection.disconnect();
                connection = null;
                synchronized (this) {busy = false;}
            }
            call.resolve(result);
        });
    }
    @PluginMethod
    public void prepare(PluginCall call) {
        String descriptor = call.getString("descriptor");
        // Any earlier staged file is discarded before starting, so at most one update is staged at
        // a time.
        synchronized (this) {
            if (busy) {
                call.reject("An update operation is already running.");
                return;
            }
            // After handoff, the opened installer may still be reading the staged file, so no
            // replacement is prepared.
            if (handedOff) {
                call.reject("An installer has already been opened. Restart Trove to prepare another update.");
                return;
            }
            if (prepared != null) {
                prepared.file.delete();
                prepared = null;
            }
            busy = true;
            cancelled = false;
            timedOut = false;
            received = 0;
            total = 0;
        }
        worker.execute(() -> {
            File target = null;
            JSObject result = null;
            try {
                JSONObject trust = readTrust();
                JSONObject release = verifyDescriptor(descriptor, trust);
                checkCancelled();
                File directory = new File(getContext().getCacheDir(), "trove-updates");
                if (!directory.isDirectory() && !directory.mkdir())
                    throw refused("Cannot create update staging directory");
                // Prunes only files named like a UUID plus .apk and older than 24 hours
                // (86,400,000 ms), leaving other files in the directory alone.
                File[] old = directory.listFiles();
                if (old != null) for (File item : old)
                    if (item.isFile() && item.getName().matches("[a-f0-9-]{36}\\.apk")
                        && System.currentTimeMillis() - item.lastModified() > 24L * 60 * 60 * 1000)
                        item.delete();
                // Set before the download so status can report the expected size and download can
                // compare Content-Length and received against it.
                total = release.getLong("bytes");
                // Requires the signed size plus 8 MiB of headroom: a 50 MiB package needs 58 MiB
                // of usable space.
                if (directory.getUsableSpace() < total + 8L * 1024 * 1024)
                    throw refused("Not enough free space for update");
                // The 36-character UUID names the file, matching the prune pattern, and is the
                // handle finish and install must present.
                String prepareToken = UUID.randomUUID().toString();
                target = new File(directory, prepareToken + ".apk");
                // createNewFile fails if the name exists, so the file is reserved for this call
                // alone.
                if (!target.createNewFile()) throw refused("Cannot reserve update file");
                download(release, trust.getJSONArray("allowedOrigins"), target);
                verifyApk(target, release);
                // Checking inside the monitor means a cancel that arrived earlier is seen before
                // prepared is published; a later cancel is handled in the finally block.
                synchronized (this) {
                    checkCancelled();
                    prepared = new Prepared(prepareToken, target, release);
                }
                result = new JSObject();
                result.put("token", prepareToken);
                result.put("version", release.getString("version"));
            } catch (Exception error) {
                // Removes a partial or rejected download.
                if (target != null) target.delete();
                call.reject(cancelled ? "Update download cancelled."
                    : "Update refused: " + error.getMessage());
            } finally {
                connection = null;
                synchronized (this) {
                    // If cancel ran while busy was still true, it skipped deletion, so the staged
                    // file is removed here and a pending success is turned into a rejection.
                    if (cancelled && prepared != null && !handedOff) {
                        prepared.file.delete();
                        prepared = null;
                        if (result != null) {
                            call.reject("Update download cancelled.");
                            result = null;
                        }
                    }
                    busy = false;
                }
            }
            if (result != null) call.resolve(result);
        });
    }
    @PluginMethod
    public void finish(PluginCall call) {
        synchronized (this) {
            if (prepared == null
                || !prepared.token.equals(call.getString("token"))) {
                call.reject("No verified update is ready to finish.");
                return;
            }
        }
        call.resolve();
    }
    @PluginMethod
    public void install(PluginCall call) {
        final Prepared ready;
        synchronized (this) {
            if (busy || prepared == null
                || !prepared.token.equals(call.getString("token"))) {
                call.reject("No verified update is ready to install.");
                return;
            }
            // Captures the staged update while the token check still holds, so the worker checks
            // and installs this exact file.
            ready = prepared;
            busy = true;
            cancelled = false;
            timedOut = false;
        }
        worker.execute(() -> {
            try {
                // Recomputes size, hash and package identity because the cached file could have
                // changed since prepare verified it.
                verifyFile(ready.file, ready.release);
                verifyApk(ready.file, ready.release);
                checkCancelled();
                getActivity().runOnUiThread(() -> {
                    try {
                        // Holding the monitor means a cancel cannot slip in between the
                        // cancellation check and handedOff being set.
                        synchronized (this) {
                            checkCancelled();
                            // From Android O, installing requires the user to allow this app to
                            // request installs.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && !getContext().getPackageManager().canRequestPackageInstalls()) {
                                Intent settings = new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getContext().getPackageName()));
                                getActivity().startActivity(settings);
                                JSObject pending = new JSObject();
                                pending.put("status", "permission-required");
                                call.resolve(pending);
                                return;
                            }
                            // getUriForFile throws if no FileProvider with this authority covers
                            // the file, which ends in the rejection below.
                            Uri source = FileProvider.getUriForFile(getContext(),
                                getContext().getPackageName() + ".updates", ready.file);
                            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            install.setDataAndType(source,
                                "application/vnd.android.package-archive");
                            // The URI is also carried as ClipData so the read-permission grant
                            // reaches the installer activity.
                            install.setClipData(
                                ClipData.newRawUri("Verified Trove update", source));
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().startActivity(install);
                            // Set only after startActivity returns without throwing.
                            handedOff = true;
                            // Once handed off, cancel no longer deletes the staged file.
                            JSObject opened = new JSObject();
                            opened.put("status", "installer-opened");
                            call.resolve(opened);
                        }
                    } catch (Exception error) {
                        call.reject("Cannot open Android installer: " + error.getMessage());
                    } finally {
                        // The worker job has already returned by now, so busy is released here on
                        // the UI thread.
                        busy = false;
                    }
                });
            } catch (Exception error) {
                // Failures before the UI step release busy here, since no UI task was queued.
                busy = false;
                call.reject("Update refused: " + error.getMessage());
            }
        });
    }
    private JSONObject readTrust() throws Exception {
        // Trust data: a keys map from key id to PEM public key, and allowedOrigins, limited to 64
        // KiB of strict UTF-8.
        try (InputStream input = getContext().getAssets().open("public/update-trust.json")) {
            return new JSONObject(utf8(readBounded(input, 64 * 1024)));
        }
    }
    private JSONObject verifyDescriptor(String descriptor, JSONObject trust) throws Exception {
        // Requires an envelope with schema 1 and algorithm RSA-SHA256 whose keyId names a key in
        // trust. The signature covers the raw payload bytes, and the payload is parsed only after
        // it verifies. Size is measured in UTF-8 bytes: at most 32 KiB.
        if (descriptor == null || descriptor.getBytes(StandardCharsets.UTF_8).length > 32 * 1024)
            throw refused("Invalid descriptor size");
        JSONObject envelope = new JSONObject(descriptor);
        if (integer(envelope, "schema") != 1 || !"RSA-SHA256"
            .equals(envelope.getString("algorithm")))
            throw refused("Invalid signed envelope");
        JSONObject keys = trust.getJSONObject("keys");
        // Strips the PEM armor and all whitespace, leaving base64 DER for X509EncodedKeySpec; an
        // unknown keyId makes getString throw.
        String encodedKey = keys.getString(envelope.getString("keyId"))
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replaceAll("\\s", "");
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(
                Base64.decode(encodedKey, Base64.DEFAULT)));
        if (key.getModulus().bitLength() < 3072) throw refused("Weak signing key");
        // The payload allows 24,000 base64 characters (at most 18,000 bytes) and the signature
        // 2,048 (at most 1,536 bytes).
        byte[] payload = base64(envelope.getString("payload"), 24_000);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(base64(envelope.getString("signature"), 2048)))
            throw refused("Release signature mismatch");
        JSONObject release = new JSONObject(utf8(payload));
        // Each listed field must be present and a JSON string; get throws if it is missing.
        for (String field : new String[] {"product", "platform", "format",
            "applicationId", "version", "sha256", "certificateSha256",
            "notes", "url"})
            if (!(release.get(field) instanceof String)) throw refused("Invalid release field: " + field);
        PackageInfo pkg = currentPackage();
        if (integer(release, "schema") != 1 || !"rottweiler-trove"
            .equals(release.getString("product")) || !"android"
            .equals(release.getString("platform")) || !"apk"
            .equals(release.getString("format")) || !getContext().getPackageName()
            .equals(release.getString("applicationId")))
            throw refused("Wrong release identity");
        long build = integer(release, "build");
        long bytes = integer(release, "bytes");
        // Both the build and the version string must be newer. With 1.4.2 build 42 installed,
        // 1.5.0 build 43 passes, but 1.4.2 build 43 fails the version test.
        if (build <= versionCode(pkg) || build > 2_100_000_000L || !newer(release
            .getString("version"), pkg.versionName))
            throw refused("Release is not newer");
        // Size must be 1..134,217,728 bytes (128 MiB), both hashes 64 lowercase hex digits, and
        // notes at most 4,000 characters.
        if (bytes < 1 || bytes > 128 * 1024 * 1024 || !release.getString("sha256")
            .matches("[a-f0-9]{64}") || !release.getString("certificateSha256")
            .matches("[a-f0-9]{64}") || release.getString("notes").length() > 4_000)
            throw refused("Invalid release metadata");
        // Checking the URL here makes prepare fail before any file is reserved; download checks it
        // again.
        trustedUrl(release.getString("url"), trust.getJSONArray("allowedOrigins"));
        return release;
    }
    /**
     * Allows 5 minutes overall (300,000 ms) and 15 s per connect or read, following up to three
     * checked redirects. It requires status 200 and streams the body to target while hashing it.
     * It throws unless exactly total bytes arrive with the signed SHA-256.
     */
    private void download(JSONObject release, JSONArray origins, File target) throws Exception {
        long timeoutMs = 300_000;
        URI current = trustedUrl(release.getString("url"), origins);
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        ScheduledFuture<?> watchdog = timer.schedule(() -> {
            timedOut = true;
            HttpsURLConnection active = connection;
            if (active != null) active.disconnect();
        }, timeoutMs, TimeUnit.MILLISECONDS);
        try {
            for (int redirect = 0; redirect <= 3; redirect += 1) {
                checkCancelled();
                connection = (HttpsURLConnection) current.toURL().openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setUseCaches(false);
                int status = connection.getResponseCode();
                if (SystemClock.elapsedRealtime() > deadline)
                    throw refused("Update download timed out");
                if (status == HttpsURLConnection.HTTP_MOVED_PERM
                    || status == HttpsURLConnection.HTTP_MOVED_TEMP
                    || status == HttpsURLConnection.HTTP_SEE_OTHER
                    || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null || redirect == 3) throw refused("Too many or invalid update redirects");
                    current = trustedUrl(current.resolve(location).toString(), origins);
                    continue;
                }
                // Because && binds tighter than ||, this rejects any non-200 status, or a declared
                // length that differs from total; an unknown length (-1) is allowed.
                if (status != HttpsURLConnection.HTTP_OK || connection.getContentLengthLong() >= 0
                    && connection.getContentLengthLong() != total) throw refused("Unexpected update response");
                String encoding = connection.getContentEncoding();
                if (encoding != null && !"identity".equalsIgnoreCase(encoding))
                    throw refused("Encoded package response refused");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(target)) {
                    byte[] chunk = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        checkCancelled();
                        if (SystemClock.elapsedRealtime() > deadline)
                            throw refused("Update download timed out");
                        // Counting before writing lets a body that overruns the signed size abort
                        // before the extra bytes reach the file.
                        received += count;
                        if (received > total) throw refused("Package exceeds signed size");
                        output.write(chunk, 0, count);
                        digest.update(chunk, 0, count);
                    }
                    // Flushes the file to storage before it is judged complete and later handed to
                    // the installer.
                    output.getFD().sync();
                }
                // Also rejects a short body, where the stream ends before total bytes arrive; hex
                // output is lowercase, matching the pattern verifyDescriptor enforces.
                if (received != total || !hex(digest.digest()).equals(release.getString("sha256")))
                    throw refused("Package size or checksum mismatch");
                return;
            }
            throw refused("Update download failed");
        } finally {
            watchdog.cancel(false);
            if (connection != null) connection.disconnect();
        }
    }
    /**
     * Checks the length first, then hashes the whole file in 64 KiB chunks, checking for
     * cancellation after each read.
     */
    private void verifyFile(File file, JSONObject release) throws Exception {
        if (!file.isFile() || file.length() != release.getLong("bytes"))
            throw refused("Staged package size changed");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[64 * 1024];
            int count;
            while ((count = input.read(chunk)) != -1) {checkCancelled();digest.update(chunk, 0, count);}
        }
        if (!hex(digest.digest()).equals(release.getString("sha256")))
            throw refused("Staged package checksum changed");
    }
    private PackageInfo currentPackage() throws Exception {
        return getContext().getPackageManager()
            .getPackageInfo(getContext().getPackageName(), signingFlags());
    }
    private static int signingFlags() {
        // From API 28 signer data is requested with GET_SIGNING_CERTIFICATES and read from
        // signingInfo, before that from signatures; certificate reads the matching field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }
    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo pkg) {
        // The long version code exists from API 28; older releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? pkg.getLongVersionCode() : pkg.versionCode;
    }
    @SuppressWarnings("deprecation")
    private static String certificate(PackageInfo pkg) throws Exception {
        // Exactly one signer is required, and the result is the lowercase hex SHA-256 of that
        // certificate's encoding.
        android.content.pm.Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? pkg.signingInfo == null ? null : pkg.signingInfo.getApkContentsSigners()
            : pkg.signatures;
        if (signers == null || signers.length != 1) throw refused("Missing or unexpected APK signers");
        return hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));
    }
    private void verifyApk(File file, JSONObject release) throws Exception {
        // Parses the archive without installing it. The package name, versionName and versionCode
        // must match the signed release, and both versions must be newer than the installed app.
        // The APK must not be debuggable. Its single signer certificate must equal both the
        // installed app's and certificateSha256.
        PackageInfo archived = getContext().getPackageManager()
            .getPackageArchiveInfo(file.getAbsolutePath(), signingFlags());
        PackageInfo installed = currentPackage();
        if (archived == null || !getContext().getPackageName().equals(archived.packageName)
            || !release.getString("version").equals(archived.versionName)
            || versionCode(archived) != release.getLong("build")
            || versionCode(archived) <= versionCode(installed)
            || !newer(archived.versionName, installed.versionName)
            || archived.applicationInfo == null
            || (archived.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            throw refused("APK identity or version mismatch");
        String archivedCertificate = certificate(archived);
        if (!archivedCertificate.equals(certificate(installed))
            || !archivedCertificate.equals(release.getString("certificateSha256")))
            throw refused("APK signing identity mismatch");
    }
    static long integer(JSONObject source, String name) throws Exception {
        // Accepts JSON numbers whose double value equals their long value: 42 and 42.0 pass, while
        // 42.5 or the string "42" throw.
        Object value = source.get(name);
        if (value instanceof Number) {
            Number number = (Number) value;
            if (number.doubleValue() == number.longValue())
                return number.longValue();
        }
        throw refused("Invalid integer: " + name);
    }
    static boolean newer(String candidate, String installed) throws Exception {
        // Both versions must be x.y.z with up to six digits per part and no leading zeros; only
        // the installed one may carry -preview. Parts are compared numerically left to right:
        // 1.10.0 against 1.9.9 gives true at the second part, and equal versions give false.
        installed = installedVersion(installed);
        if (candidate == null || installed == null
            || !candidate.matches("(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})")
            || !installed.matches("(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})"))
            throw refused("Invalid version");
        String[] a = candidate.split("\\."), b = installed.split("\\.");
        for (int i = 0; i < 3; ++i) {
            int one = Integer.parseInt(a[i]), two = Integer.parseInt(b[i]);
            if (one != two) return one > two;
        }
        return false;
    }
    /** Strips a trailing -preview, so an installed x.y.z-preview compares as x.y.z. */
    static String installedVersion(String version) throws Exception {
        // 2.0.1-preview becomes 2.0.1, while null, 2.0 or 2.0.1-beta throw.
        if (version != null && version.endsWith("-preview"))
            version = version.substring(0, version.length() - "-preview".length());
        if (version == null || !version.matches(
            "(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})"))
            throw refused("Invalid version");
        return version;
    }
    static URI trustedUrl(String value, JSONArray origins) throws Exception {
        List<String> exact = new ArrayList<>();
        // getString throws on an entry it cannot turn into a string, failing the check.
        for (int i = 0; i < origins.length(); i += 1) exact.add(origins.getString(i));
        return trustedUrl(value, exact);
    }
    static URI trustedUrl(String value, List<String> origins) throws Exception {
        // The scheme must be exactly https, with a host and no user info or fragment; queries are
        // allowed.
        URI uri = new URI(value);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
            || uri.getUserInfo() != null || uri.getFragment() != null)
            throw refused("Untrusted package address");
        String origin = "https://" + uri.getHost().toLowerCase(Locale.ROOT)
            + (uri.getPort() == -1 || uri.getPort() == 443 ? "" : ":" + uri.getPort());
        if (!origins.contains(origin)) throw refused("Untrusted package origin");
        return uri;
    }
    static byte[] base64(String value, int maxCharacters) throws Exception {
        // Rejects empty input, input over the limit, a length that is not a multiple of 4 and
        // characters outside the standard alphabet. The re-encode comparison then rejects any
        // encoding that is not canonical.
        if (value.length() == 0 || value.length() > maxCharacters
            || value.length() % 4 != 0 || !value.matches("[A-Za-z0-9+/]+={0,2}"))
            throw refused("Invalid base64 envelope");
        byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
        if (!Base64.encodeToString(bytes, Base64.NO_WRAP).equals(value))
            throw refused("Noncanonical base64");
        return bytes;
    }
    private static String utf8(byte[] bytes) throws Exception {
        // Malformed or unmappable bytes raise CharacterCodingException instead of turning into
        // replacement characters.
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString();
    }
    private static byte[] readBounded(InputStream input, int maxBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // A body of exactly maxBytes is accepted; the first read that would pass it throws.
            if (output.size() + count > maxBytes) throw refused("Update text response too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Two lowercase hex digits per byte, so a SHA-256 digest becomes 64 characters.
        for (byte value : bytes) result.append(String.format(Locale.ROOT,
            "%02x", value & 0xff));
        return result.toString();
    }
    private void checkCancelled() throws Exception {
        // Cancellation is checked first, so a cancel is reported even when the watchdog has also
        // fired.
        if (cancelled) throw refused("Update cancelled");
        if (timedOut) throw refused("Update download timed out");
    }
    @Override
    protected void handleOnDestroy() {
        // Flags cancellation and drops the connection so a running job fails quickly. shutdownNow
        // interrupts running tasks and discards queued ones that have not started.
        cancelled = true;
        HttpsURLConnection active = connection;
        if (active != null) active.disconnect();
        worker.shutdownNow();
        timer.shutdownNow();
    }
    private static Exception refused(String message) {
        // A plain Exception whose message is appended to the rejection text sent to the caller.
        return new Exception(message);
    }
}
