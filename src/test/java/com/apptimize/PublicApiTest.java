/*
 * Exercises the public SDK surface end to end on Robolectric. The Before method creates a
 * StubServer that answers "/meta" with an empty object, and the After method closes it, so each
 * test gets a fresh server with one route. Each test starts a core through TestSdk, drives
 * ApptimizeCore, and reads internal state by reflection where no accessor exists. Because fetching
 * runs asynchronously, tests that depend on the metadata wait until it reaches the DataStore
 * before asserting. Probe records which of its methods ran, so variant selection can be checked by
 * name.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.apptimize.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {
    private StubServer server;

    /**
     * Each method stores its own name in ran, so a test can see which one the core invoked. One
     * method declares a checked exception and one an unchecked exception, which lets
     * runTestByName's selection be told apart, and fails throws so its exception is what comes
     * back.
     */
    public static class Probe extends ApptimizeTest {
        String ran;

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void variant() {
            ran = "variant";
        }

        public void checked() throws Exception {
            ran = "checked";
        }

        public void unchecked() throws IllegalArgumentException {
            ran = "unchecked";
        }

        public void fails() {
            throw new IllegalStateException("variant");
        }
    }

    @Before
    public void serve() throws Exception {
        server = new StubServer();
        server.serve("/meta", "{}");
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    private ApptimizeCore start() throws Exception {
        return TestSdk.start(server, "/meta");
    }

    /**
     * Looks the field up only on the object's own class; an inherited field is not found, and
     * getDeclaredField throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // The engine holds the fetched document (a Metadata), so attribute changes are processed.
    private static void awaitFetched(final DataStore store) throws Exception {
        // Polls for up to 10 seconds. The null check comes first, so getRequest is never called on
        // a missing config.
        TestSdk.await("fetched metadata", 10000, () -> store.getCurrentConfig() != null
                && store.getCurrentConfig().getRequest() instanceof Metadata);
    }

    @Test
    public void startJoinsPartsFetchesFromStandInAndFeedsLifecycleToTracker() throws Exception {
        // Clearing runningCore means the static readers see no core, whatever an earlier test in
        // the same JVM left behind.
        Apptimize.runningCore = null; // before setup the static readers give their defaults
        assertNull(Apptimize.getTestInfos());
        assertNull(Apptimize.getEnvironmentName());
        assertEquals("dflt", Apptimize.getVariableValue("v", "dflt"));
        final ApptimizeCore core = start();
        assertSame(core, Apptimize.runningCore);
        // The events sent while the start ran were held, then written once it finished.
        assertTrue(core.getDataStore().eventStore.countPendingEvents() > 0);
        assertEquals(core.getTestInfos(), Apptimize.getTestInfos());
        // The user id set on the core is read back through the static getEnvironmentName, so that
        // static reader goes through runningCore.
        core.setUserId("user-1");
        assertEquals("user-1", Apptimize.getEnvironmentName());
        assertEquals("test-app-key", core.getAppKey());
        // The first request the server records must be for the metadata path passed to start.
        assertEquals("/meta", server.awaitRequests(1, 10000).get(0).path);
        // The components' cleanup runs first, so the image cache's folder made after it stays.
        TestSdk.await("image cache folder", 5000, () -> ImageLoader.getCacheDir(TestSdk.app()).isDirectory());
        awaitFetched(core.getDataStore());
        assertFalse(core.getSdkRuntime().isStarted());
        // setup drives the activity through create, start and resume; the resume reaches DataStore
        // through the tracker, which makes pendingCount 1.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TestSdk.await("resume counted by DataStore through the tracker", 5000,
                () -> Integer.valueOf(1).equals(field(core.getDataStore(), "pendingCount")));
        // The stop reaches DataStore only after the tracker's delay, so the test waits for
        // pendingCount to return to 0 instead of checking at once.
        activity.pause().stop();
        TestSdk.await("stop counted after the tracker's delay", 5000,
                () -> Integer.valueOf(0).equals(field(core.getDataStore(), "pendingCount")));
    }

    @Test
    public void startWithNoServerNamedLeavesTheFetchToTheTimer() throws Exception {
        // Starting with no server named must still register the core, and no request may reach
        // this test's server.
        assertSame(TestSdk.start(null), Apptimize.runningCore);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void startWithActivityInAnotherProcessStopsAtEmptyServiceName() throws Exception {
        // An activity declared in a ":remote" process of this package gives the app a second
        // process, which sends start down the failing path.
        ActivityInfo other = new ActivityInfo();
        other.name = "Remote";
        other.packageName = TestSdk.app().getPackageName();
        other.processName = other.packageName + ":remote";
        shadowOf(TestSdk.app().getPackageManager()).addOrUpdateActivity(other);
        try {
            start();
            fail();
        } catch (NullPointerException e) { // SdkManager.start asks for the process list of a service named ""
            // The top stack frame confirms that the NullPointerException comes from
            // getCurrentProcessName and not from elsewhere in start.
            assertEquals("getCurrentProcessName", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void runTestRunsBaselineWithoutVariantAndReturnsItsException() throws Exception {
        ApptimizeCore core = start();
        Probe probe = new Probe();
        // With no variant held for "exp", runTest calls baseline and returns null once it
        // completes normally.
        assertNull(core.runTest("exp", probe));
        assertEquals("baseline", probe.ran);
        // An exception thrown by baseline is not propagated; the very same instance is returned.
        final RuntimeException thrown = new IllegalStateException("baseline");
        assertSame(thrown, core.runTest("exp", new ApptimizeTest() {
            @Override
            public void baseline() {
                throw thrown;
            }
        }));
    }

    @Test
    public void runTestByNameRunsNamedVariantElseBaseline() throws Exception {
        ApptimizeCore core = start();
        // Each pair is a requested method name and the expected value of ran. An existing variant
        // runs; a missing name, or a method declaring a checked exception, falls back to baseline;
        // a method declaring only an unchecked exception runs.
        String[][] cases = {{"variant", "variant"}, {"missing", "baseline"}, {"checked", "baseline"}, {"unchecked", "unchecked"}};
        for (String[] c : cases) {
            Probe probe = new Probe();
            assertNull(c[0], core.runTestByName(probe, c[0], "exp"));
            assertEquals(c[0], c[1], probe.ran);
        }
        Probe probe = new Probe();
        // The exception thrown by fails, with message "variant", is returned. ran stays null, so
        // baseline is not run as a fallback after a variant throws.
        assertEquals("variant", core.runTestByName(probe, "fails", "exp").getMessage());
        assertNull(probe.ran);
    }

    @Test
    public void getVariableValueReturnsDefaultWithoutVariant() throws Exception {
        ApptimizeCore core = start();
        awaitFetched(core.getDataStore());
        // The empty metadata holds no variant for "color", so the default is returned.
        assertEquals("fallback", core.getVariableValue(ApptimizeVar.createString("color", "fallback")));
    }

    @Test
    public void heldVariantsRunAndAreReadWithTypeNamesHidden() throws Exception {
        ApptimizeCore core = start();
        DataStore store = core.getDataStore();
        awaitFetched(store);
        SyncManager engine = (SyncManager) field(store, "experimentEngine");
        // Maps experiment names to Settings: "exp" names the variant method, "count" holds a
        // string that names no method, and "unset" holds a null value.
        Map<String, Setting> held = new HashMap<>();
        held.put("exp", new TestMethodSpec("variant", "exp", false, null, null));
        held.put("count", new StringExperimentValue("count", "seven", false, null, null));
        held.put("unset", new StringExperimentValue("unset", null, false, null, null));
        // Holding both monitors keeps background processing on other threads from replacing the
        // injected snapshot while the assertions run. Java monitors are reentrant, so calls from
        // this thread into the core that lock them again still proceed.
        synchronized (store) {
            synchronized (engine) {
                Field snapshot = SyncManager.class.getDeclaredField("snapshot");
                snapshot.setAccessible(true);
                // The snapshot wraps the current config with only the held map filled; every other
                // collection is empty.
                snapshot.set(engine, new ExperimentConfig(store.getCurrentConfig(), new HashMap<String, Setting>(),
                        held, new HashMap<String, Long>(), new HashSet<Long>(), new HashSet<String>(),
                        new ArrayList<ActiveTest>()));
                Probe probe = new Probe();
                assertNull(core.runTest("exp", probe));
                assertEquals("variant", probe.ran);
                probe = new Probe();
                assertNull(core.runTest("count", probe)); // a value that names no method
                assertEquals("baseline", probe.ran);
                // Every type name is "": an Integer variable takes a string value, no mismatch is seen.
                Object count = core.getVariableValue(ApptimizeVar.createInteger("count", 7));
                assertEquals("seven", count);
                // A held null value falls back to the variable's default.
                assertEquals("dflt", core.getVariableValue(ApptimizeVar.createString("unset", "dflt")));
            }
        }
    }

    @Test
    public void eventsAndMetricsReachDataStoreStores() throws Exception {
        ApptimizeCore core = start();
        DataStore store = core.getDataStore();
        // summaryStore has no accessor here, so it is read reflectively to compare its version
        // before and after.
        ConfigStore summary = (ConfigStore) field(store, "summaryStore");
        synchronized (store) { // no upload drains the store meanwhile
            int events = store.eventStore.countPendingEvents();
            long version = summary.snapshot().getVersion();
            // Each of the three calls adds one pending event and raises the summary version by
            // one, so both counts grow by exactly 3.
            core.setCustomerId("purchase");
            core.recordMetric("revenue", 2.5);
            core.recordValue("score", 3);
            assertEquals(events + 3, store.eventStore.countPendingEvents());
            assertEquals(version + 3, summary.snapshot().getVersion());
        }
    }

    @Test
    public void scopedAttributesComeBackMergedAndClearScopeEmptiesOnlyThatScope() throws Exception {
        ApptimizeCore core = start();
        // The same key "plan" goes into two scopes to show that scopes stay separate.
        // setScopedValues adds "seats" alongside "plan" instead of replacing it.
        core.setScopedValue(ValueKey.USER_ATTRIBUTES, "plan", "gold");
        core.setScopedValues(ValueKey.USER_ATTRIBUTES, Collections.<String, Object>singletonMap("seats", 3));
        core.setScopedValue(ValueKey.CUSTOM_ATTRIBUTES, "plan", "trial");
        Map<String, Object> values = core.getScopedValues(ValueKey.USER_ATTRIBUTES);
        assertEquals("gold", values.get("plan"));
        assertEquals(3, values.get("seats"));
        // Clearing USER_ATTRIBUTES must leave the CUSTOM_ATTRIBUTES value untouched.
        core.clearScope(ValueKey.USER_ATTRIBUTES);
        assertTrue(core.getScopedValues(ValueKey.USER_ATTRIBUTES).isEmpty());
        assertEquals("trial", core.getValueFrom(ValueKey.CUSTOM_ATTRIBUTES, "plan"));
    }

    @Test
    public void setUserIdChangesEnvironmentName() throws Exception {
        ApptimizeCore core = start();
        core.setUserId("user-1");
        assertEquals("user-1", core.getEnvironmentName());
    }

    @Test
    public void validatePropertiesAcceptsAllowedKeysAndNamesOthers() {
        Properties properties = new Properties();
        // validateProperties trims values in place, so " on " is read back as "on".
        properties.setProperty("", " on "); // every allowed key is a hidden string: ""
        ApptimizeCore.validateProperties(properties);
        assertEquals("on", properties.getProperty(""));
        // Any key outside the allowed set raises ConfigException, and the message names the
        // offending key.
        properties.setProperty("colour", "red");
        try {
            ApptimizeCore.validateProperties(properties);
            fail();
        } catch (ConfigException e) {
            assertTrue(e.getMessage().contains("colour"));
        }
    }

    @Test
    public void processedListenerHearsWhenEngineFinishes() throws Exception {
        ApptimizeCore core = start();
        final AtomicInteger processed = new AtomicInteger();
        // The listener is registered before the fetch is awaited, so no processing pass can be
        // missed.
        core.addExperimentsProcessedListener(processed::incrementAndGet);
        awaitFetched(core.getDataStore());
        // An attribute change after the fetch starts a processing pass, which must call the
        // listener within 5 seconds.
        core.setScopedValue(ValueKey.USER_ATTRIBUTES, "plan", "silver");
        TestSdk.await("processed", 5000, () -> processed.get() > 0);
    }
}
