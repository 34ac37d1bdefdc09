/*
 * Checks TroveUpdater's parsing rules directly, with no bridge or network: version order,
 * whole-number JSON fields, the origin check on URLs and strict Base64. Each assertThrows needs
 * only some Exception, not a particular one.
 */
package com.welbenex.rottweilertrove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that prepare and fetchDescriptor rest on. */
@RunWith(RobolectricTestRunner.class)
public class TroveUpdaterRulesTest {
    @Test
    public void versionsCompareByNumberWithPreviewStrippedFromTheInstalledSide() throws Exception {
        // Parts compare as numbers, not text: 10 beats 9 in the second part, though "1.10.0" sorts
        // before "1.9.9" as a string.
        assertTrue(TroveUpdater.newer("1.10.0", "1.9.9"));
        assertFalse(TroveUpdater.newer("1.9.9", "1.10.0"));
        assertFalse(TroveUpdater.newer("1.2.3", "1.2.3"));
        // A -preview suffix passes only on the installed, second argument, where installedVersion
        // strips it; on the first argument it is refused.
        assertTrue(TroveUpdater.newer("1.2.4", "1.2.3-preview"));
        assertEquals("1.2.3", TroveUpdater.installedVersion("1.2.3-preview"));
        assertThrows(Exception.class, () -> TroveUpdater.newer("1.2.4-preview", "1.2.3"));
        // A leading zero in a part and a null version are refused, not normalised.
        assertThrows(Exception.class, () -> TroveUpdater.installedVersion("1.02.3"));
        assertThrows(Exception.class, () -> TroveUpdater.installedVersion(null));
    }

    @Test
    public void integersAreWholeJsonNumbers() throws Exception {
        JSONObject source = new JSONObject("{\"a\":3,\"b\":3.0,\"c\":3.5,\"d\":\"3\"}");
        assertEquals(3, TroveUpdater.integer(source, "a"));
        assertEquals(3, TroveUpdater.integer(source, "b"));
        // Only a number with no fraction passes, so 3.0 reads as 3, while 3.5, the string "3" and
        // a missing key are refused.
        assertThrows(Exception.class, () -> TroveUpdater.integer(source, "c"));
        assertThrows(Exception.class, () -> TroveUpdater.integer(source, "d"));
        assertThrows(Exception.class, () -> TroveUpdater.integer(source, "missing"));
    }

    @Test
    public void trustedUrlsAreHttpsAtAnAllowedOrigin() throws Exception {
        List<String> origins = List.of("https://updates.example", "https://localhost:48443");
        // Host case is ignored, and an explicit :443 matches an origin written without a port.
        assertEquals("/a", TroveUpdater.trustedUrl("https://UPDATES.Example:443/a", origins).getPath());
        assertEquals("/b", TroveUpdater.trustedUrl("https://localhost:48443/b", origins).getPath());
        // Refused: plain http, user info, a fragment, a port the origin lacks, no port where the
        // origin has one, an unlisted host, and no scheme.
        for (String refused : new String[] {"http://updates.example/a", "https://user@updates.example/a",
                "https://updates.example/a#part", "https://updates.example:8443/a", "https://localhost/b",
                "https://other.example/a", "updates.example/a"})
            assertThrows(refused, Exception.class, () -> TroveUpdater.trustedUrl(refused, origins));
    }

    @Test
    public void base64HasOneAcceptedSpelling() throws Exception {
        assertArrayEquals("A".getBytes(StandardCharsets.US_ASCII), TroveUpdater.base64("QQ==", 8));
        assertArrayEquals("AB".getBytes(StandardCharsets.US_ASCII), TroveUpdater.base64("QUI=", 8));
        // Refused spellings include leftover non-zero bits, missing or extra padding, padding
        // mid-string, inner whitespace and empty input.
        for (String refused : new String[] {"QR==", "QQ", "Q===", "QQ==QQ==", "QU I=", "", "QUJDRA=="})
            assertThrows(refused, Exception.class, () -> TroveUpdater.base64(refused, 4));
    }
}
