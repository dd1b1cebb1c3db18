/*
 * Unit tests for shared helpers, run under Robolectric: HTTP status-line parsing, deep equality
 * that compares numbers by value, conversion between org.json values and Java maps and lists,
 * order-insensitive checksums, level-filtered logging read back through ShadowLog, and a sweep
 * that loads every compiled class in the package. Each test builds its input inline and needs no
 * server or started SDK. Only the logger test touches static state, and it restores the VERBOSE
 * level in a finally block so later tests still log.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ProtocolException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void statusLineParsesCodeAndReasonAndRejectsBadCodes() {
        // A full line yields the three-digit code and the text after it as the reason; with no
        // reason text, as on the next assertions, the reason is an empty string rather than null.
        StatusLine line = StatusLine.parse("HTTP/1.1 101 Switching Protocols");
        assertEquals(101, line.statusCode);
        assertEquals("Switching Protocols", line.reason);
        assertEquals("", StatusLine.parse("HTTP/1.1 404").reason);
        // Each bad line fails in its own way: a non-digit inside the code, a two-digit code, and a
        // code with a character glued on. All must surface as ProtocolException, and fail(bad)
        // names the line that slipped through.
        for (String bad : new String[]{"HTTP/1.1 1x1 Bad", "HTTP/1.1 20", "HTTP/1.1 200X"}) {
            try {
                StatusLine.parse(bad);
                fail(bad);
            } catch (Exception e) {
                assertTrue(e instanceof ProtocolException);
            }
        }
    }

    @Test
    public void deepEqualityComparesNumbersByValueInsideMaps() {
        // Integer 1 against Long 1, and Double 1.0 against Integer 1 inside a list: equality holds
        // only if boxed numbers compare by value and the comparison recurses into lists.
        Map<String, Object> a = new HashMap<>();
        a.put("n", 1);
        a.put("l", Arrays.asList(1.0, "x"));
        Map<String, Object> b = new HashMap<>();
        b.put("n", 1L);
        b.put("l", Arrays.asList(1, "x"));
        assertTrue(DeepEquality.deepEquals(a, b));
        // Changing only the value, 1 to 2, must break equality, so the comparison covers values
        // and not just keys or types.
        b.put("n", 2);
        assertFalse(DeepEquality.deepEquals(a, b));
    }

    @Test
    public void jsonMapsRoundTripsNestedValues() throws Exception {
        // A nested object, an array and a JSON null are included, so the round trip covers every
        // container type; the null element comes back as a Java null in the list.
        JSONObject json = new JSONObject("{\"a\":{\"b\":[1,\"x\",null]},\"c\":true}");
        Map<String, Object> map = JsonMaps.toMap(json);
        assertEquals(Arrays.asList(1, "x", null), ((Map<?, ?>) map.get("a")).get("b"));
        JSONObject back = JsonMaps.toJson(map);
        // Comparing toString output requires the rebuilt object to serialize identically, so keys
        // and number forms must survive the map round trip.
        assertEquals(json.toString(), back.toString());

        List<Object> list = JsonMaps.toJson(new JSONArray("[{\"k\":2}]"));
        assertEquals(2, ((Map<?, ?>) list.get(0)).get("k"));

        // Entry "2" holds a string, so only "1" is kept; assertEquals with Long.valueOf(5) passes
        // only if the kept value is a Long, because Long.equals rejects an Integer.
        Map<String, Long> times = JsonMaps.filterByKeyType("t", new JSONObject("{\"t\":{\"1\":5,\"2\":\"no\"}}"), Long.class);
        assertEquals(1, times.size());
        assertEquals(Long.valueOf(5), times.get("1"));
    }

    @Test
    public void checksumsIgnoreOrderAndNumberFormButNotValues() {
        // Maps a and b differ in insertion order, list order and number form (1.0 versus 1L), yet
        // both checksum forms must agree.
        Map<String, Object> a = new HashMap<>();
        a.put("x", 1.0);
        a.put("y", Arrays.asList("p", "q"));
        Map<String, Object> b = new HashMap<>();
        b.put("y", Arrays.asList("q", "p"));
        b.put("x", 1L);
        assertEquals(CryptoUtils.mapChecksum(a), CryptoUtils.mapChecksum(b));
        assertEquals(CryptoUtils.checksum(a), CryptoUtils.checksum(b));
        // Only the value of x changes, 1 to 2, so a differing checksum shows that values feed into
        // it.
        b.put("x", 2L);
        assertFalse(CryptoUtils.mapChecksum(a) == CryptoUtils.mapChecksum(b));
        assertFalse(CryptoUtils.checksum(null) == CryptoUtils.checksum("x"));
        // An empty map must checksum to exactly 0L.
        assertEquals(0L, CryptoUtils.mapChecksum(Collections.emptyMap()));
        // The digest algorithm's name is a hidden string: the digest fails, is logged and comes out empty.
        assertEquals("", CryptoUtils.computeDigest(Arrays.asList("b", "a"), null, null, null));
    }

    @Test
    public void loggerFiltersByLevelAndOutsideDebugModeLogsOnlyFixedTags() {
        // ShadowLog keeps entries from earlier calls, so it is cleared first to make the counts
        // below exact.
        ShadowLog.clear();
        ApptimizeLogger.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        try {
            // Info is below WARNING and dropped, while the warning and the error pass. The error
            // without a fixed tag is dropped because only fixed-tag calls log here, and QUIET then
            // silences even errors, which leaves exactly two entries.
            ApptimizeLogger.infoFixedTag("T", "below the level");
            ApptimizeLogger.warningFixedTag("T", "at the level");
            ApptimizeLogger.errorFixedTagThrowable("T", "above the level", new RuntimeException("e"));
            ApptimizeLogger.error("T", "not a fixed tag");
            ApptimizeLogger.setLogLevel(ApptimizeOptions.LogLevel.QUIET);
            ApptimizeLogger.errorFixedTag("T", "silenced");
        } finally {
            // Restoring VERBOSE in finally keeps a failed assertion from leaving the static level
            // at QUIET; the second half of this test also needs every level enabled.
            ApptimizeLogger.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("at the level", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        // The throwable given to errorFixedTagThrowable is attached to the Android log entry, so
        // its message can be read back.
        assertEquals("e", logs.get(1).throwable.getMessage());
        // each level goes to its own Android priority
        ShadowLog.clear();
        ApptimizeLogger.verboseFixedTag("T", "v");
        ApptimizeLogger.debugFixedTag("T", "d");
        ApptimizeLogger.infoFixedTag("T", "i");
        logs = ShadowLog.getLogs();
        assertEquals(Log.VERBOSE, logs.get(0).type);
        assertEquals(Log.DEBUG, logs.get(1).type);
        assertEquals(Log.INFO, logs.get(2).type);
    }

    @Test
    public void everyClassOfTheBuildLoads() throws Exception {
        // Lists the directory holding Task.class, which is the compiled package folder; this works
        // only when classes are loaded from a directory.
        String[] names = new java.io.File(Task.class.getResource("Task.class").toURI()).getParentFile().list();
        int loaded = 0;
        for (String name : names) {
            if (name.endsWith(".class")) {
                // Stripping ".class" (6 characters) gives the binary name, nested classes
                // included. Passing true runs each static initializer, so a class whose static
                // setup throws fails the test.
                Class.forName("com.apptimize." + name.substring(0, name.length() - 6), true, Task.class.getClassLoader());
                loaded++;
            }
        }
        // The floor of 500 keeps the test from passing on a wrong or empty folder.
        assertTrue(loaded > 500);
    }
}
