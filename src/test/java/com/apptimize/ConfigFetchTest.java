/*
 * Robolectric tests of metadata fetching against a stub HTTP server: timer polling, failed and
 * not-modified fetches, event uploads and component initialization. Each test sets up StubServer
 * routes, boots the SDK through start, then polls with TestSdk.await until the requests, the
 * config or the logs reach the expected state. stop resets the static state and closes the server.
 * Some tests reach private fields by reflection to shorten the poll interval or to replace upload
 * targets.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.apptimize.stubs.StubServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own server. A
     * constructor failure is rethrown as AssertionError because a field initializer cannot throw a
     * checked exception here.
     */
    private final StubServer server = newServer();
    private DataStore store;

    private static StubServer newServer() {
        try {
            return new StubServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() throws Exception {
        // debugMode and the ConfigManager singleton outlive a single test, so both are reset here
        // or they carry into the next test.
        DebugConfig.debugMode = false;
        if (ConfigManager.getInstance() != null) {
            ConfigManager.getInstance().stopTimer();
        }
        server.close();
    }

    private void start() throws Exception {
        // Points the SDK at the server's /m route and keeps its DataStore for the wait helpers.
        store = TestSdk.start(server, "/m").getDataStore();
    }

    /** Sets the metadata poll interval of the running ConfigManager. */
    private static void poll(long pollMillis) throws Exception {
        // Reflects on the private scheduler field, so renaming that field breaks these tests at
        // runtime rather than at compile time.
        Field scheduler = ConfigManager.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        ((RepeatingTimer) scheduler.get(ConfigManager.getInstance())).setInterval(pollMillis);
    }

    private void awaitRequests(final int count) throws Exception {
        // Counts every request the server has seen so far, so callers pass the earlier total plus
        // the number they expect.
        TestSdk.await(count + " requests", 10000, () -> server.requests().size() >= count);
    }

    private void awaitConfig(final String json) throws Exception {
        // Compares the serialized document string exactly, so the served JSON must match the
        // output of toJson character for character.
        TestSdk.await("config " + json, 10000, () -> store.getCurrentConfig() != null
                && store.getCurrentConfig().getRequest().toJson().toString().equals(json));
    }

    /** Idles until the requests, the current config and the pending events have stayed the same for half a second. */
    private void awaitSettled() throws Exception {
        // Builds a fingerprint from the request count, the current config's identity hash and the
        // pending-event count. Two equal samples 500 ms apart end the wait; for example, "3 1234
        // 0" seen twice. The identity hash changes when a new config object replaces the old one,
        // even if the content is the same.
        String last = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            TestSdk.idle();
            String now = server.requests().size() + " " + System.identityHashCode(store.getCurrentConfig()) + " "
                    + store.eventStore.countPendingEvents();
            if (now.equals(last)) {
                return;
            }
            last = now;
        }
        throw new AssertionError("the SDK kept working");
    }

    /**
     * Matches on both the log level and a substring of the message, so any message containing the
     * URL counts.
     */
    private static boolean logged(String tag, int type, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == type && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createFetchesMetadataAndHandsItToTheEngine() throws Exception {
        server.serve("/m", "{\"doc\":1}");
        start();
        awaitConfig("{\"doc\":1}");
        TestSdk.await("ready", 10000, () -> ConfigManager.getInstance().pendingCount() == 0);
        // The first request is the early fetch: a GET of the metadata path with no value in the
        // checked header.
        StubServer.Request request = server.requests().get(0);
        assertEquals("GET", request.method);
        assertEquals("/m", request.path);
        assertNull(request.header(""));
        // The early fetch held the timer back; once it finished, the timer goes (its next tick is an hour off).
        awaitRequests(2);
    }

    @Test
    public void timerRefetchCarriesTheHeldDigestAndKeepsTheConfigOnNotModified() throws Exception {
        DebugConfig.debugMode = true;
        String doc = "{\"doc\":2}";
        server.serve("/m", doc);
        server.setDigestHeader("");
        start();
        awaitConfig(doc);
        // The timer's fetch after the early one, answered and handed on to the processing thread.
        awaitRequests(2);
        TestSdk.await("answered", 10000, () -> logged(ConfigManager.TAG, Log.INFO, server.url("/m")));
        // Waits until a marker task, posted after the answer was logged, has run on the
        // dispatcher, so the answer's earlier processing is not still queued.
        final AtomicBoolean handed = new AtomicBoolean();
        TaskDispatcher.post(new Task() {
            @Override
            public void run() {
                handed.set(true);
            }
        });
        TestSdk.await("handed on", 10000, handed::get);
        // The digest header's name is hidden (""): the JDK files a nameless response header under null,
        // so getHeaderField("") finds no digest and the held config carries none. Held as the server gave it:
        assertNull(store.getCurrentConfig().getDeviceKey());

        // Records the same document with the digest the stub computes for its bytes, so the held
        // config now carries that digest as its device key.
        String digest = StubServer.digest(doc.getBytes("UTF-8"));
        store.recordEvent(Metadata.fromJson(new JSONObject(doc), ConfigManager.getInstance().environment), "", digest, false);
        assertEquals(digest, store.getCurrentConfig().getDeviceKey());
        int before = server.requests().size();
        // Clears the logs so the waits below can only match messages from the refetch.
        ShadowLog.clear();
        // Shortens the interval so the next timer tick comes quickly.
        poll(100);
        awaitRequests(before + 1);
        StubServer.Request refetch = server.requests().get(before);
        // The refetch must send the held digest back in its request header.
        assertEquals(digest, refetch.header(""));
        // 304: the fetch counts as answered (logged as such, no failure warning) and the held config stays.
        TestSdk.await("answered", 10000, () -> logged(ConfigManager.TAG, Log.INFO, server.url("/m")));
        assertFalse(logged(ConfigManager.TAG, Log.WARN, server.url("/m")));
        assertEquals(digest, store.getCurrentConfig().getDeviceKey());
    }

    @Test
    public void failedFetchesAreLoggedAndRetriedOnTheTimer() throws Exception {
        DebugConfig.debugMode = true;
        // Every response is a 500 until failWith(0) below switches the failure off.
        server.failWith(500);
        start();
        poll(100);
        awaitRequests(2);
        // No fetch has succeeded yet, so there is still no config.
        assertNull(store.getCurrentConfig());
        TestSdk.await("failed fetch logged", 10000, () -> logged(ConfigManager.TAG, Log.WARN, server.url("/m")));

        server.failWith(0);
        server.serve("/m", "not json");
        // Waits for two more requests, so the unreadable body has been fetched at least once. The
        // config stays null because the body cannot be parsed.
        int before = server.requests().size();
        awaitRequests(before + 2);
        assertNull(store.getCurrentConfig());
        TestSdk.await("unreadable document logged", 10000, () -> logged(ConfigClient.TAG, Log.DEBUG, server.url("/m")));

        server.serve("/m", "{\"doc\":3}");
        // The timer keeps polling after failures, so a valid document served later is still picked
        // up.
        awaitConfig("{\"doc\":3}");

        // With the server closed, the next fetch fails and is logged at WARN, while the last good
        // config is kept.
        server.close();
        ShadowLog.clear();
        TestSdk.await("stopped logged", 10000, () -> logged(ConfigManager.TAG, Log.WARN, server.url("/m")));
        assertEquals("{\"doc\":3}", store.getCurrentConfig().getRequest().toJson().toString());
    }

    @Test
    public void fetchFromASilentServerTimesOut() throws Exception {
        // A socket that is bound but never accepted or answered: the client connects through the
        // backlog and then gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            final AtomicBoolean success = new AtomicBoolean();
            final String url = "http://127.0.0.1:" + silent.getLocalPort() + "/m";
            Thread fetch = new Thread(() -> new ConfigClient().fetchConfig(url, null, new ConfigCallback(null, success, null)));
            fetch.start();
            // The fetch must end on its own within 30 seconds and report no success.
            fetch.join(30000);
            assertFalse(fetch.isAlive());
            assertFalse(success.get());
        }
    }

    @Test
    public void uploadStopsWhereTheDocumentCannotListUploadTargets() throws Exception {
        DebugConfig.debugMode = true;
        server.serve("/up", "{}");
        server.serve("/m", "{\"\":[\"" + server.url("/up") + "\"]}");
        start();
        awaitRequests(1);
        // Upload targets and view tests share the hidden key "": the targets are not view tests, the parse fails.
        TestSdk.await("sync failure", 10000, () -> logged(ErrorReporter.TAG, Log.ERROR, ErrorCode.SYNC_FAILURE.name()));
        assertNull(store.getCurrentConfig());
        // The first start's timer tick fetches before the second start, so that the two starts fetch four times.
        awaitRequests(2);

        server.serve("/m", "{}");
        start();
        awaitConfig("{}");
        // Each start fetches twice (the early fetch, then the timer's first tick): the last document replaces the config.
        awaitRequests(4);
        // Waiting to settle first keeps a late timer fetch or config swap from overlapping the
        // upload checks below.
        awaitSettled();
        store.recordEventName("e");
        store.uploadEvents();
        // The document lists no targets, so uploadEvents sends nothing and every request seen so
        // far is to /m.
        assertTrue(store.getCurrentConfig().getRequest().getEntries().isEmpty());
        for (StubServer.Request request : server.requests()) {
            assertEquals("/m", request.path);
        }

        // Given a target that answers 500, the drained events are written back as pending.
        Field entries = MetadataDocument.class.getDeclaredField("entries");
        entries.setAccessible(true);
        entries.set(store.getCurrentConfig().getRequest(), Collections.singletonList(server.url("/up")));
        server.failWith(500);
        store.recordEventName("f");
        // The count is polled because the recorded event may not be pending at once.
        TestSdk.await("event pending", 5000, () -> store.eventStore.countPendingEvents() > 0);
        int pending = store.eventStore.countPendingEvents();
        store.uploadEvents();
        assertEquals("/up", server.requests().get(server.requests().size() - 1).path);
        // After the failed POST to /up, the pending count is back where it was before the upload.
        assertEquals(pending, store.eventStore.countPendingEvents());
    }

    @Test
    public void syncClientPostsToTheFirstTargetThatAccepts() throws Exception {
        server.serve("/up", "{}");
        SyncClient client = new SyncClient();
        ConfigSnapshot snapshot = new ConfigSnapshot();
        List<JSONObject> events = Collections.singletonList(new JSONObject().put("k", "v"));
        // /none is not served and answers 404, so the client moves on to /up and returns a
        // non-null response.
        assertNotNull(client.upload(Arrays.asList(server.url("/none"), server.url("/up")), null, snapshot,
                new HashMap<String, Object>(), new HashMap<String, Object>(), 1, events, null));
        List<StubServer.Request> requests = server.requests();
        assertEquals(2, requests.size());
        assertEquals("POST", requests.get(1).method);
        assertEquals("/up", requests.get(1).path);
        // Every field of the body goes under the hidden key "": the events, put last, are what is left.
        assertEquals("{\"\":[{\"k\":\"v\"}]}", requests.get(1).bodyText());

        // With only the failing target, upload returns a response carrying the 404 rather than
        // null.
        assertEquals(404, client.upload(Collections.singletonList(server.url("/none")), null, snapshot,
                new HashMap<String, Object>(), new HashMap<String, Object>(), 1, events, null).getResponseCode());
    }

    @Test
    public void componentInitializerReadsAndWritesItsListsAndCacheFile() throws Exception {
        android.app.Application app = TestSdk.app();
        // Writes null to the stored string before the initializer reads it, so the assertions
        // below start from a known value.
        KeyValueStore.getInstance().putString(app, "", null);
        ComponentInitializer initializer = new ComponentInitializer(app, new HostContext(app), true, false);
        // Marker and cache file names are hidden (""): each names its directory, which reads as no text.
        assertNotNull(initializer.cachedConfig);
        assertNotNull(initializer.fallbackConfig);
        assertNull(initializer.cachedConfig.getStatus());
        assertNull(initializer.readCacheFile());
        assertFalse(initializer.writeCache("x"));
        // Both markers were found close together: the message list, which shares the key "" with the
        // opt-out and flagged lists, now holds the SDK's message (""), so the app is opted out and active.
        assertEquals("[\"\"]", KeyValueStore.getInstance().getString(app, "", null));
        assertTrue(initializer.isEnabled());
        assertFalse(initializer.isAllowed());
        // Saves and restores the static debug flag around the log call, so this check runs in
        // debug mode without leaving the flag set.
        boolean debug = DebugConfig.debugMode;
        DebugConfig.debugMode = true;
        ShadowLog.clear();
        try {
            assertTrue(initializer.log(ApptimizeOptions.LogLevel.ERROR, "T", "failed"));
        } finally {
            DebugConfig.debugMode = debug;
        }
        // The message must reach the platform log at ERROR level under the tag it was given.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("T").get(0).type);

        // applyResponse replaces the stored list with the array from the response.
        initializer.applyResponse(new JSONObject("{\"\":[\"a\"]}"));
        assertEquals("[\"a\"]", KeyValueStore.getInstance().getString(app, "", null));
    }
}
