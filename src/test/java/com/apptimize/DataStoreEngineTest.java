/*
 * Builds a DataStore over real stores, joined by hand with test listeners, and checks how it
 * records, enrols and re-evaluates. Every enrolment, run and participation callback appends to
 * `seen` through on(), which marks calls made off the main thread. The processed-listener counts
 * engine reports in `processed`, and the SyncService double counts upload requests in `syncs`.
 * Metadata is built by reflection in sample(), and apply() feeds it in the way a config fetch
 * would. Most checks therefore read a counter first, act, and then poll until the counter moves,
 * since the engine reports asynchronously.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DataStore over the real stores and a real SyncManager, joined as Apptimize.setup joins them. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreEngineTest {
    /**
     * Appended from the main thread and from the engine's worker while the test reads it, hence a
     * copy-on-write list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<String>();
    private final AtomicInteger processed = new AtomicInteger();
    private final AtomicInteger syncs = new AtomicInteger();
    private HostContext host;
    private ComponentHolder holder;
    private EventStore events;
    private ConfigStore summary;
    /**
     * Incremented for each document apply() hands over, so every applied document gets a new name
     * ("doc1", "doc2", and so on).
     */
    private int docs;
    /**
     * These start-up attribute maps are passed to the DataStore constructor. A test must fill them
     * before calling newStore.
     */
    private final Map<String, Object> startCustom = new HashMap<String, Object>();
    private final Map<String, Object> startUser = new HashMap<String, Object>();

    private void on(String what) {
        // Main-thread calls are logged bare and others get the "off-main " prefix, so an order
        // check also checks the thread.
        seen.add(Looper.myLooper() == Looper.getMainLooper() ? what : "off-main " + what);
    }

    private DataStore newStore(ConfigHolder saved) {
        DeviceAttributes attributes = new DeviceAttributes(holder, host);
        AttributeStore attributeStore = new AttributeStore();
        // The stores are kept in fields so tests can read pending-event counts and snapshot
        // versions directly.
        events = new EventStore(holder, attributes, attributeStore, new PendingEvents(), host, new PendingCounter(),
                new TaskQueue(ExecutorHolder.serialQueue));
        summary = new ConfigStore(holder, host);
        List<Apptimize.OnExperimentsProcessedListener> done = new ArrayList<Apptimize.OnExperimentsProcessedListener>();
        // Every engine report passes through this listener. An off-main call adds a marker that
        // would break any later order check on `seen`.
        done.add(() -> {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                seen.add("off-main processed");
            }
            processed.incrementAndGet();
        });
        return new DataStore(saved, events, attributeStore, summary, attributes, new FlagStore(),
                new SettingsStore(new ConfigClient()), new EnrollmentStore(host.getClock()),
                (name, variant, first) -> on("run " + name + " " + variant + " " + first),
                (info, first) -> on("test " + info.getTestName() + " " + first),
                new Apptimize.OnTestEnrollmentChangedListener() {
                    @Override
                    public void onEnrolledInTest(ApptimizeTestInfo info) {
                        on("in " + info.getTestName());
                    }

                    @Override
                    public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                        on("out " + info.getTestName() + " " + reason);
                    }
                }, done, new SettingsMap(), "app-key", "install-id", null, startCustom, startUser, holder, holder,
                new ExtraSource(null), new Uploads(), holder.getContext(), host, new ServerSettings(), false, true);
    }

    /**
     * Sets host and holder before building the store. Both sample() and the stored-record test use
     * these fields, so this must run first.
     */
    private DataStore newStore() {
        final Application app = TestSdk.app();
        host = new HostContext(app);
        holder = new ComponentHolder() {
            private final Component component = ComponentFactory.createComponent();

            @Override
            public Component getComponent() {
                return component;
            }

            @Override
            public Context getContext() {
                return app;
            }
        };
        return newStore(new ConfigHolder(holder, host, false));
    }

    /**
     * A metadata document with one experiment per test id, each run by a trigger and setting "var" + id.
     * Built past Metadata.fromJson, which cannot read tests under the empty hidden keys (see the last test).
     */
    private Metadata sample(long... ids) throws Exception {
        // Starts from an empty document and then overwrites its test and report lists by
        // reflection. Id 2, for example, gives test "t2" with variant "v2", and a report "x2"
        // whose setting var2 = "value2" is set off by trigger "ev".
        Metadata sample = Metadata.fromJson(new JSONObject(), host);
        Constructor<Report> report = Report.class.getDeclaredConstructor(String.class, SettingsModel.class, List.class, List.class, List.class);
        report.setAccessible(true);
        List<TestRecord> tests = new ArrayList<TestRecord>();
        List<Report> reports = new ArrayList<Report>();
        for (long id : ids) {
            tests.add(new TestRecord(id, "t" + id, "v" + id, 1, id, id * 7, null, "", id, "x" + id));
            Setting setting = new StringExperimentValue("var" + id, "value" + id, false, null, null);
            reports.add(report.newInstance("x" + id, new SettingsModel(Collections.singletonList(setting)),
                    Collections.emptyList(), Collections.singletonList(new Trigger("ev", Collections.singletonList(new Action(id)))),
                    Collections.emptyList()));
        }
        set(sample, "tests", tests);
        set(sample, "reports", reports);
        return sample;
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField looks only in the object's own class, so the field has to be declared
        // on Metadata itself and not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Hands the engine a document as the config fetch does and waits until the engine has reported it. */
    private void apply(DataStore store, Metadata sample) throws Exception {
        // The count is read before the document is recorded, so a report that arrives quickly is
        // still seen as new.
        int before = processed.get();
        // Pre-increment makes the first document "doc1".
        store.recordEvent(sample, "doc" + ++docs, "type", false);
        awaitProcessed(before);
    }

    private void awaitProcessed(final int before) throws Exception {
        TestSdk.await("experiments processed", 5000, () -> processed.get() > before);
    }

    @Test
    public void keepsAttributesPerScopeAndReEvaluatesOnChange() throws Exception {
        startCustom.put("c", 3);
        startUser.put("u", 4);
        DataStore store = newStore();
        // both scopes the store is created with are kept, though the first already changed
        assertEquals(3, store.getAttribute(ValueKey.CUSTOM_ATTRIBUTES, "c"));
        assertEquals(4, store.getAttribute(ValueKey.USER_ATTRIBUTES, "u"));
        apply(store, sample(1));
        ExperimentConfig before = store.getExperimentsConfig();
        int reports = processed.get();
        store.setAttribute(ValueKey.USER_ATTRIBUTES, "a", 1);
        store.setAttribute(ValueKey.CUSTOM_ATTRIBUTES, "a", 2);
        assertEquals(1, store.getAttribute(ValueKey.USER_ATTRIBUTES, "a"));
        assertEquals(2, store.getAttribute(ValueKey.CUSTOM_ATTRIBUTES, "a"));
        assertNotSame(before, store.getExperimentsConfig());
        awaitProcessed(reports);
    }

    @Test
    public void recordsEventsSumsAndValuesIntoItsStores() throws Exception {
        DataStore store = newStore();
        int pending = events.countPendingEvents();
        long version = summary.snapshot().getVersion();
        int uploads = syncs.get();
        store.recordEventName("e");
        store.recordSum("s", 2.0);
        store.recordNumericValue("n", 3.0);
        assertEquals(pending + 3, events.countPendingEvents());
        assertEquals(version + 3, summary.snapshot().getVersion());
        assertEquals(3, syncs.get() - uploads);
    }

    @Test
    public void setsTheUserIdAndUnenrolsFromThePreviousUsersTests() throws Exception {
        DataStore store = newStore();
        apply(store, sample(1));
        seen.clear();
        int reports = processed.get();
        store.setUserId("u1");
        awaitProcessed(reports);
        assertEquals("u1", store.getUserId());
        assertEquals(Arrays.asList("out t1 CUSTOMER_USER_ID_CHANGED", "in t1"), seen);
    }

    @Test
    public void runsItsListenersOnTheMainThreadWhenTheEngineReports() throws Exception {
        DataStore store = newStore();
        int reports = processed.get();
        store.recordEvent(sample(1), "doc", "type", false);
        // recordEvent returns before the engine has processed the document, so no listener has run
        // yet.
        assertTrue(seen.isEmpty());
        awaitProcessed(reports);
        store.markVariantRun("var1");
        TestSdk.idle();
        // After the report and idling the main looper, the enrolment comes first, then the variant
        // run, then the test-run callback, all on the main thread and all flagged as first.
        assertEquals(Arrays.asList("in t1", "run t1 v1 true", "test t1 true"), seen);
    }

    @Test
    public void returnsTestInfosAndHistoryFromTheConfigItHolds() throws Exception {
        DataStore store = newStore();
        assertTrue(store.getTestInfos().isEmpty());
        assertTrue(store.getTestHistory().isEmpty());
        apply(store, sample(1, 2));
        // Infos are keyed by test name and history by test id. Each info carries the app key given
        // to the store, which the test reads through the private field.
        Map<String, ApptimizeTestInfo> infos = store.getTestInfos();
        assertEquals(new HashSet<String>(Arrays.asList("t1", "t2")), infos.keySet());
        assertEquals("v2", infos.get("t2").getEnrolledVariantName());
        assertFalse(infos.get("t2").userHasParticipated());
        Field appKey = ApptimizeTestInfo.class.getDeclaredField("appKey");
        appKey.setAccessible(true);
        assertEquals("app-key", appKey.get(infos.get("t2")));
        Map<Long, Map<String, Object>> history = store.getTestHistory();
        assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), history.keySet());
        // the four fields of an entry go under the one empty key: the last put, the name, stays
        assertEquals(Collections.singletonMap("", "t1"), history.get(1L));
    }

    @Test
    public void enrolsInAStoredRecordAsFarAsItsHiddenKeysLetItBeRead() throws Exception {
        newStore();
        try {
            Metadata.fromJson(new JSONObject("{\"\":[{\"\":1}]}"), host);
            fail("a document with a test was read");
        } catch (JSONException e) {
            // a test's condition sources all sit under the one key, so the rule has more than one
            assertEquals(Rule.class.getName(), e.getStackTrace()[0].getClassName());
        }
        // A record stored in the holder is enough for a new store to report once at start-up. The
        // store then serves that exact document and record, and since the document holds no tests,
        // it enrols in nothing.
        ConfigHolder saved = new ConfigHolder(holder, host, false);
        Metadata document = Metadata.fromJson(new JSONObject(), host);
        ConfigView record = new ConfigView("app-key", "digest", "type", 0, document, Collections.<Long>emptySet(), AppUtils.getSdkVersion(), true);
        saved.store(record);
        int reports = processed.get();
        DataStore store = newStore(saved);
        awaitProcessed(reports);
        assertSame(document, store.getCurrentConfig().getRequest());
        assertSame(record, store.getExperimentsConfig().getConfigView());
        assertTrue(store.getEnrolledIds().isEmpty());
        // the stored copy cannot be read back: its file name is the files directory, its fields share one key
        assertNull(new ConfigHolder(holder, host, false).getCurrent());
        try {
            ConfigView.fromJson(record.getValues(), host);
            fail("the record was read back");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void reEvaluatesOnlyWhenAValueChangesOutsideParticipation() throws Exception {
        DataStore store = newStore();
        store.setAttribute(ValueKey.USER_ATTRIBUTES, "a", 1);
        assertNull(store.getExperimentsConfig());
        apply(store, sample(1));
        ExperimentConfig held = store.getExperimentsConfig();
        store.setAttribute(ValueKey.USER_ATTRIBUTES, "a", 1);
        store.setAttribute(ValueKey.PARTICIPATION, "p", 1);
        assertSame(held, store.getExperimentsConfig());
        store.refreshAttribute(ValueKey.USER_ATTRIBUTES);
        assertNull(store.getAttribute(ValueKey.USER_ATTRIBUTES, "a"));
        assertEquals(1, store.getAttribute(ValueKey.PARTICIPATION, "p"));
        assertNotSame(held, store.getExperimentsConfig());
    }

    @Test
    public void recordingSkipsSessionSumsAndStopsAtShutdown() throws Exception {
        DataStore store = newStore();
        apply(store, sample(1));
        // the engine's results reach ConfigStore.restore off its worker: the copy handed over has all its
        // fields under one empty key and is not read back, so no variant is there to take the metrics
        assertTrue(summary.snapshot().getVariants().isEmpty());
        int pending = events.countPendingEvents();
        long version = summary.snapshot().getVersion();
        // A session event is queued as a pending event but leaves the summary version unchanged.
        store.trackEventWithAttributes("s", TargetFilter.SESSION_EVENT, new HashMap<String, Object>());
        assertEquals(pending + 1, events.countPendingEvents());
        assertEquals(version, summary.snapshot().getVersion());
        // After shutdown, recordings and attribute changes are dropped: the counts stay put and
        // the attribute is never stored.
        store.shutdown();
        store.recordEventName("e");
        store.recordSum("s", 1.0);
        store.setAttribute(ValueKey.USER_ATTRIBUTES, "a", 1);
        assertEquals(pending + 1, events.countPendingEvents());
        assertEquals(version, summary.snapshot().getVersion());
        assertNull(store.getAttribute(ValueKey.USER_ATTRIBUTES, "a"));
    }

    @Test
    public void customIdsForceTheirTestsWithOrWithoutMetadata() throws Exception {
        DataStore store = newStore();
        // The ids are added before any metadata exists. With a document holding tests 1 and 2,
        // only 2 is enrolled, and 3 has no test to enrol in. History still lists both tests.
        // Clearing the custom ids returns to normal enrolment in 1 and 2.
        store.addCustomId(2L);
        store.addCustomId(3L);
        apply(store, sample(1, 2));
        assertEquals(Collections.singleton(2L), store.getEnrolledIds());
        assertEquals(Collections.singleton("t2"), store.getTestInfos().keySet());
        assertEquals(2, store.getTestHistory().size());
        store.clearCustomIds();
        assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), store.getEnrolledIds());
        assertTrue(store.getCurrentConfig().getCustomIds().isEmpty());
    }

    @Test
    public void aVariableRunIsFirstOnceAndRecordedOnce() throws Exception {
        DataStore store = newStore();
        apply(store, sample(1));
        seen.clear();
        int pending = events.countPendingEvents();
        // Only the first run of var1 is flagged as first. var9 belongs to no test and logs
        // nothing. Only one pending event is added across the three calls.
        store.markVariantRun("var1");
        store.markVariantRun("var1");
        store.markVariantRun("var9");
        TestSdk.idle();
        assertEquals(Arrays.asList("run t1 v1 true", "test t1 true", "run t1 v1 false", "test t1 false"), seen);
        assertTrue(store.getTestInfos().get("t1").userHasParticipated());
        assertEquals(pending + 1, events.countPendingEvents());
    }

    @Test
    public void reportsOnlyTheEnrolmentsThatChange() throws Exception {
        DataStore store = newStore();
        apply(store, sample(1, 2));
        seen.clear();
        // setUserId(null) adds nothing to `seen`. The next document reuses the name "doc1" of the
        // document already applied, and the enrolment read right after it is still {1, 2}.
        store.setUserId(null);
        store.recordEvent(sample(3), "doc" + docs, "type", false);
        assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), store.getEnrolledIds());
        // Moving from tests {1, 2} to {2, 3} reports only the changes: t1 leaves with
        // EXPERIMENT_STOPPED and t3 joins. The unchanged t2 gives no callback.
        apply(store, sample(2, 3));
        assertEquals(Arrays.asList("out t1 EXPERIMENT_STOPPED", "in t3"), seen);
    }

    @Test
    public void theEmptyNamedBindingKeepsThePendingCountOnTheWorker() throws Exception {
        final DataStore store = newStore();
        // pendingCount is private and is changed on the worker, so the test reads it by reflection
        // and polls until it takes each value.
        final Field count = DataStore.class.getDeclaredField("pendingCount");
        count.setAccessible(true);
        store.adjustPendingCount(1);
        TestSdk.await("count raised on the worker", 5000, () -> count.getInt(store) == 1);
        store.adjustPendingCount(-1);
        TestSdk.await("count lowered on the worker", 5000, () -> count.getInt(store) == 0);
    }

    /**
     * A HashMap-backed settings source. getAll hands back a copy, and hasFlag is true only for a
     * stored Boolean.TRUE, so a string "true" is false.
     */
    private static final class SettingsMap extends HashMap<String, Object> implements KeyValueSource {
        @Override
        public Map<String, Object> getAll() {
            return new HashMap<String, Object>(this);
        }

        @Override
        public Object get(String key) {
            return super.get(key);
        }

        @Override
        public boolean contains(String key) {
            return containsKey(key);
        }

        @Override
        public boolean hasFlag(String key) {
            return Boolean.TRUE.equals(get(key));
        }
    }

    /** The upload side: counts the uploads asked for. */
    private final class Uploads implements SyncService {
        @Override
        public void attach(DataStore dataStore) {
        }

        @Override
        public void scheduleSync() {
            // Both upload paths add to the same counter, so tests cannot tell a scheduled upload
            // from an immediate one.
            syncs.incrementAndGet();
        }

        @Override
        public void syncNow() {
            syncs.incrementAndGet();
        }

        @Override
        public void shutdown() {
        }

        @Override
        public HttpURLConnection upload(List<String> entries, ConfigView config, ConfigSnapshot snapshot, Map<String, Object> attributes,
                Map<String, Object> properties, long sequence, List<JSONObject> pendingEvents, ExperimentConfig experiments) {
            // No network is used. Returning null is all the upload path gets from this double.
            return null;
        }
    }
}
