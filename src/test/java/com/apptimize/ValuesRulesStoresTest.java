/*
 * Unit tests for rule evaluation and for the SDK's in-memory stores, run under Robolectric. Rules
 * are built through Rule's private constructor so any operator can be paired with any source and
 * value, then evaluated against ctx(), a fixed RequestConfig with a key-value store, a property
 * map, a user map, one flag and two attribute groups. The store tests give each store a
 * HostContext whose state variable, named after the store class, must equal the store's
 * computeChecksum after each change. The same variable's EventLogger replays changes through
 * computeHash. Work that must run on the worker thread goes through onWorker.
 */
package com.apptimize;

import static com.apptimize.Operator.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.apptimize.stubs.StubServer;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ValuesRulesStoresTest {

    /**
     * Builds a HashMap from alternating keys and values; a later duplicate key overwrites an
     * earlier one, null values are kept (ctx needs that for "nul"), and an odd number of arguments
     * ends in ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Every call creates a new Component, and the returned holder keeps returning that same one;
     * getContext calls TestSdk.app() each time, which only re-registers the same activity.
     */
    private static ComponentHolder holder() {
        final Component component = ComponentFactory.createComponent();
        return new ComponentHolder() {
            public Component getComponent() {
                return component;
            }

            public Context getContext() {
                return TestSdk.app();
            }
        };
    }

    /**
     * The FutureTask is posted through TaskDispatcher and the test thread blocks up to 10 seconds;
     * an exception thrown by the callable comes back as ExecutionException, and a task the worker
     * never runs ends in TimeoutException.
     */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        final FutureTask<T> task = new FutureTask<>(call);
        TaskDispatcher.post(new Task() {
            public void run() {
                task.run();
            }
        });
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Reads the value stored under the owner's class name in the host state; the store tests
     * compare it with computeChecksum to show each change reached the host.
     */
    private static long logged(HostContext host, Class<?> owner) {
        return host.getState().getVariable(owner.getName()).getState().getValue();
    }

    private static Rule rule(Operator op, Condition source, Object value) throws Exception {
        // The constructor is not public, so it is opened by reflection; the value type comes from
        // Rule.typeOf for the operator, and the HostContext argument is always null here.
        Constructor<Rule> c = Rule.class.getDeclaredConstructor(ValueType.class, Condition.class, Operator.class, Object.class, HostContext.class);
        c.setAccessible(true);
        return c.newInstance(Rule.typeOf(op), source, op, value, null);
    }

    private static RequestConfig ctx() {
        // "k" holds a value and "nul" holds a present null, so the key operators can tell a null
        // value apart from a missing key.
        final Map<String, Object> kv = map("k", "v", "nul", null);
        KeyValueSource store = new KeyValueSource() {
            public Map<String, Object> getAll() {
                return kv;
            }

            public Object get(String key) {
                return kv.get(key);
            }

            public boolean contains(String key) {
                return kv.containsKey(key);
            }

            public boolean hasFlag(String key) {
                return false;
            }
        };
        // The single flag "f" is true; FlagProvider("f") reads it in the value tests.
        Map<String, Boolean> flags = new HashMap<>();
        flags.put("f", true);
        // Two attribute groups, {a:1, b:"x"} and {a:2}, which ATTRIBUTES_MATCH compares against
        // its value map.
        List<Map<String, Object>> groups = Arrays.asList(map("a", 1, "b", "x"), map("a", 2));
        // DevicePropertyProvider reads the second map: n is the number 5, s the string "7" and w
        // the string "Apple"; UserProvider reads the third map, where p is "x".
        return new RequestConfig(store, map("n", 5, "s", "7", "w", "Apple", "", "1.2"), map("p", "x"), flags, groups,
                new HashMap<String, Set<String>>(), ServerSettingsValues.DEFAULT, 0);
    }

    /**
     * A new ctx is built per call, so no evaluation can leave state that another sees; a null
     * result means the rule is unknown, not false.
     */
    private static Boolean eval(Operator op, Condition source, Object value) throws Exception {
        return rule(op, source, value).evaluate(ctx());
    }

    private static Condition property(String name) {
        return new DevicePropertyProvider(name);
    }

    @Test
    public void ruleFromJsonReadsOnlyTheEmptyRuleWhichIsUnknown() throws Exception {
        // An empty JSON object still parses, into a rule that evaluates to null against ctx.
        HostContext host = new HostContext(TestSdk.app());
        Rule parsed = Rule.fromJson(new JSONObject(), host);
        assertNull(parsed.evaluate(ctx()));
        // a value rule with no source is written with no value, as evaluate answers it unknown
        assertEquals(1, Rule.toJsonArrayFor(Collections.singletonList(parsed), ctx()).length());
        // Writing that rule and parsing the result again throws JSONException, and the test
        // requires the throw.
        JSONObject written = parsed.toJson();
        try {
            Rule.fromJson(written, host);
            fail("every source key is the hidden \"\": one rule reads three sources");
        } catch (JSONException expected) {
        }
        // fromString never throws on an unrecognised name: it falls back to UNKNOWN, while the
        // empty string resolves to EQUALS.
        assertSame(EQUALS, Operator.fromString(""));
        assertSame(UNKNOWN, Operator.fromString("x"));
    }

    @Test
    public void valueOperatorsCompareAndCoerceNumbersStringsAndBooleans() throws Exception {
        // n is the number 5: 5 > 4 is true and 5 <= 4.5 is false, so integer and double operands
        // compare as numbers.
        assertEquals(true, eval(GREATER_THAN, property("n"), 4));
        assertEquals(false, eval(LESS_THAN_OR_EQUAL, property("n"), 4.5));
        // EQUALS on numbers allows a tiny difference: 5 equals 5.000000001, so the comparison is
        // not exact double equality.
        assertEquals(true, eval(EQUALS, property("n"), 5.000000001));
        assertEquals(false, eval(NOT_EQUALS, property("n"), 5));
        // A numeric string is coerced on either side: "7" >= 7 holds, and 5 < "6" holds.
        assertEquals(true, eval(GREATER_THAN_OR_EQUAL, property("s"), 7));
        assertEquals(true, eval(LESS_THAN, property("n"), "6"));
        // A string that is not a number compared with a number is unknown, while string equality
        // ignores case: "Apple" equals "aPPLE".
        assertNull(eval(EQUALS, property("w"), 1));
        assertEquals(true, eval(EQUALS, property("w"), "aPPLE"));
        assertEquals(true, eval(NOT_EQUALS, new UserProvider("p", null), "y"));
        // Ordering two non-numeric strings is unknown rather than a lexical order.
        assertNull(eval(GREATER_THAN, property("w"), "a"));
        // The regex operators also ignore case: "ap+le" matches "Apple" although its first letter
        // is upper case; the invalid pattern "(" gives unknown instead of throwing.
        assertEquals(true, eval(MATCHES_REGEX, property("w"), "ap+le"));
        assertEquals(false, eval(NOT_MATCHES_REGEX, property("w"), "ap+le"));
        assertNull(eval(MATCHES_REGEX, property("w"), "("));
        // IS_TRUE needs no value; comparing the boolean flag with the string "yes" is unknown, so
        // strings are not coerced to booleans.
        assertEquals(true, eval(IS_TRUE, new FlagProvider("f"), null));
        assertNull(eval(EQUALS, new FlagProvider("f"), "yes"));
        // A property absent from the map and a null source both give unknown.
        assertNull(eval(EQUALS, property("missing"), 1));
        assertNull(eval(EQUALS, null, 1));
        // the version properties' names and the number pattern are hidden: a version compare is unknown
        assertNull(eval(GREATER_THAN, property(""), "1.1"));
    }

    @Test
    public void listSetAndAttributeOperators() throws Exception {
        // IN_LIST coerces like EQUALS, so "7" is found in [1, 7]; 5 in [1, "2"] is false and 5
        // NOT_IN_LIST [1, 2] is true.
        assertEquals(true, eval(IN_LIST, property("s"), Arrays.asList(1, 7)));
        assertEquals(false, eval(IN_LIST, property("n"), Arrays.asList(1, "2")));
        assertEquals(true, eval(NOT_IN_LIST, property("n"), Arrays.asList(1, 2)));
        // A null element makes a failed lookup unknown instead of false, but a real match still
        // wins: 5 in [null, 1] is unknown, 5 in [null, 5] is true, and a null list is unknown.
        assertNull(eval(IN_LIST, property("n"), Arrays.asList(null, 1)));
        assertEquals(true, eval(IN_LIST, property("n"), Arrays.asList(null, 5)));
        assertNull(eval(IN_LIST, property("n"), null));
        // The value map is compared with ctx's two groups: {a:2} agrees with the second group,
        // {a:1, b:"y"} with neither, and {c:null} counts as a match where neither group has c.
        Condition groups = new AttributeLogsProvider("g");
        assertEquals(true, eval(ATTRIBUTES_MATCH, groups, map("a", 2)));
        assertEquals(false, eval(ATTRIBUTES_MATCH, groups, map("a", 1, "b", "y")));
        assertEquals(true, eval(ATTRIBUTES_MATCH, groups, map("c", null)));
        // The source hands its fixed set {a, b} straight to the rule; writeTo is empty because
        // this rule is never written to JSON.
        Condition tags = new Condition("t") {
            void writeTo(JSONObject json) {
            }

            Object getValue(RequestConfig context) {
                return new HashSet<>(Arrays.asList("a", "b"));
            }
        };
        // INTERSECTS is true when the sets share an element (b) and false when they share none.
        assertEquals(true, eval(INTERSECTS, tags, new HashSet<>(Arrays.asList("b", "c"))));
        assertEquals(false, eval(INTERSECTS, tags, new HashSet<>(Arrays.asList("c"))));
        // the string set of a URL template: no template, unknown; a template, the hidden placeholder pattern throws
        assertNull(eval(INTERSECTS, new KeyProvider("t"), Collections.singleton("a")));
        // The new context keeps ctx's key-value store and empty maps otherwise; of the
        // ServerSettingsValues arguments only the template map is set, mapping t to a URL.
        Map<String, String> templates = Collections.singletonMap("t", "http://h/x");
        RequestConfig withTemplate = new RequestConfig(ctx().getContext(), map(), map(), new HashMap<String, Boolean>(),
                new ArrayList<Map<String, Object>>(), new HashMap<String, Set<String>>(),
                new ServerSettingsValues(null, null, null, null, null, null, null, null, templates), 0);
        try {
            rule(INTERSECTS, new KeyProvider("t"), Collections.singleton("a")).evaluate(withTemplate);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void ruleGroupsCombineYesNoAndUnknown() throws Exception {
        // yes, no and unknown are leaf rules that answer true, false and null against ctx; x is
        // not in the property map.
        Rule yes = rule(EQUALS, property("n"), 5), no = rule(EQUALS, property("n"), 6), unknown = rule(EQUALS, property("x"), 1);
        RequestConfig c = ctx();
        // AND is three-valued: true with unknown is unknown, yet one false makes it false in
        // either position; a null child and an empty list both give unknown.
        assertNull(rule(AND, null, Arrays.asList(yes, unknown)).evaluate(c));
        assertEquals(false, rule(AND, null, Arrays.asList(unknown, no)).evaluate(c));
        assertEquals(true, rule(AND, null, Arrays.asList(yes, yes)).evaluate(c));
        assertNull(rule(AND, null, Arrays.asList(yes, null)).evaluate(c));
        assertNull(rule(AND, null, Collections.emptyList()).evaluate(c));
        // OR mirrors AND: false with unknown is unknown, one true makes it true, and all false
        // gives false.
        assertNull(rule(OR, null, Arrays.asList(no, unknown)).evaluate(c));
        assertEquals(true, rule(OR, null, Arrays.asList(unknown, yes)).evaluate(c));
        assertEquals(false, rule(OR, null, Arrays.asList(no, no)).evaluate(c));
        // NOT inverts a single child, keeps unknown as unknown, and is unknown when given two
        // children.
        assertEquals(true, rule(NOT, null, Arrays.asList(no)).evaluate(c));
        assertNull(rule(NOT, null, Arrays.asList(unknown)).evaluate(c));
        assertNull(rule(NOT, null, Arrays.asList(yes, no)).evaluate(c));
        // IS_DEFINED and IS_UNDEFINED test only whether the child has an answer, so an unknown
        // child is undefined and a false child is defined.
        assertEquals(false, rule(IS_DEFINED, null, Arrays.asList(unknown)).evaluate(c));
        assertEquals(true, rule(IS_UNDEFINED, null, Arrays.asList(unknown)).evaluate(c));
        assertEquals(true, rule(IS_DEFINED, null, Arrays.asList(no)).evaluate(c));
        // The UNKNOWN operator answers null even with a valid source and a matching value.
        assertNull(rule(UNKNOWN, property("n"), 5).evaluate(c));
    }

    @Test
    public void keyOperatorsReadTheContextStore() throws Exception {
        // With no source the value is a key into ctx's store: k holds "v" so it is not null, nul
        // is both null and present, and the missing x counts as null and as absent.
        assertEquals(false, eval(IS_NULL, null, "k"));
        assertEquals(true, eval(IS_NOT_NULL, null, "k"));
        assertEquals(true, eval(IS_NULL, null, "nul"));
        assertEquals(true, eval(HAS_KEY, null, "nul"));
        assertEquals(true, eval(NOT_HAS_KEY, null, "x"));
        assertEquals(true, eval(IS_NULL, null, "x"));
        // The operator checks agree with fromString: "" resolves to EQUALS, a known operator, and
        // "x" to UNKNOWN.
        assertEquals(true, eval(IS_KNOWN_OPERATOR, null, ""));
        assertEquals(true, eval(IS_UNKNOWN_OPERATOR, null, "x"));
        // A null key is treated as null and as absent.
        assertEquals(true, eval(IS_NULL, null, null));
        assertEquals(false, eval(HAS_KEY, null, null));
    }

    @Test
    public void deviceAttributesKeepFilterDropAndLogPerKey() {
        HostContext host = new HostContext(TestSdk.app());
        DeviceAttributes attributes = new DeviceAttributes(holder(), host);
        // recordEvent merges the map into the entries for that ValueKey and returns whether
        // anything changed, so recording a=1 again returns false.
        assertTrue(attributes.recordEvent(ValueKey.CUSTOM_ATTRIBUTES, map("a", 1)));
        // After the change the host's state value equals the store's checksum.
        assertEquals(attributes.computeChecksum(), logged(host, DeviceAttributes.class));
        assertTrue(attributes.recordEvent(ValueKey.CUSTOM_ATTRIBUTES, map("c", 3)));
        assertFalse(attributes.recordEvent(ValueKey.CUSTOM_ATTRIBUTES, map("a", 1)));
        assertTrue(attributes.recordEvent(ValueKey.USER_ATTRIBUTES, map("b", "x")));
        // Each ValueKey keeps its own entries: a and c under CUSTOM_ATTRIBUTES, b under
        // USER_ATTRIBUTES, so a is not found under USER_ATTRIBUTES.
        assertEquals(map("a", 1, "c", 3), attributes.getValues(ValueKey.CUSTOM_ATTRIBUTES));
        assertEquals("x", attributes.getValue(ValueKey.USER_ATTRIBUTES, "b"));
        assertNull(attributes.getValue(ValueKey.USER_ATTRIBUTES, "a"));
        // getProperties merges every kind into one map, and here getUserProperties returns the
        // same map.
        assertEquals(map("a", 1, "b", "x", "c", 3), attributes.getProperties());
        assertEquals(attributes.getProperties(), attributes.getUserProperties());
        // getMatching keeps the merged entries accepted by the predicate; only b's value is a
        // String.
        assertEquals(map("b", "x"), attributes.getMatching(e -> e.getValue() instanceof String));
        // dropEvent clears one kind and leaves the others, so the snapshot holds only b, and the
        // logged value again tracks the checksum.
        attributes.dropEvent(ValueKey.CUSTOM_ATTRIBUTES);
        assertEquals(map("b", "x"), attributes.getSnapshot());
        assertTrue(attributes.getValues(ValueKey.CUSTOM_ATTRIBUTES).isEmpty());
        assertEquals(attributes.computeChecksum(), logged(host, DeviceAttributes.class));
        // Replaying through the logger applies the change to the store: a kind with a map records
        // it, and a kind alone drops it.
        EventLogger replay = host.getState().getVariable(DeviceAttributes.class.getName());
        replay.computeHash("", new Object[]{ValueKey.USER_TAGS, map("t", 1)});
        assertEquals(map("t", 1), attributes.getValues(ValueKey.USER_TAGS));
        replay.computeHash("", new Object[]{ValueKey.USER_TAGS});
        assertTrue(attributes.getValues(ValueKey.USER_TAGS).isEmpty());
    }

    /**
     * The attributes already hold u=1 before the EventStore is built; the task queue runs on the
     * shared serial executor.
     */
    private static EventStore eventStore(HostContext host) {
        ComponentHolder holder = holder();
        DeviceAttributes attributes = new DeviceAttributes(holder, host);
        attributes.recordEvent(ValueKey.USER_ATTRIBUTES, map("u", 1));
        return new EventStore(holder, attributes, new AttributeStore(), new PendingEvents(), host, new PendingCounter(),
                new TaskQueue(ExecutorHolder.serialQueue));
    }

    @Test
    public void eventStoreHoldsRequestsAsPendingUntilSent() throws Exception {
        final EventStore events = eventStore(new HostContext(TestSdk.app()));
        // Three requests are queued: a custom event, a test run with the ids 7, 8 and 9, and the
        // attribute bag.
        events.recordEvent("e", TargetFilter.CUSTOM_EVENT, map("k", "v"));
        events.recordTestRun(new TestRecordInfo(7, 8, 9));
        events.setAttributes("bag", map("k", 2));
        // The attribute store's logs hold the user attributes recorded when the store was built,
        // not the bag set here.
        assertEquals(Arrays.asList(map("u", 1)), events.attributeStore.getLogs());
        // hasPending answers on the worker thread only (its guard's isOnThread)
        assertEquals(true, onWorker(() -> events.hasPending()));
        // getPending hands out all three, after which hasPending is false, yet countPendingEvents
        // stays 3 until an upload clears them.
        List<JSONObject> sent = events.getPending();
        assertEquals(3, sent.size());
        assertEquals(false, onWorker(() -> events.hasPending()));
        try (StubServer server = new StubServer()) {
            // An upload against a path the server does not serve leaves all three pending; only
            // markUploaded against the served path brings the count to 0.
            events.markUploaded(sent, (HttpURLConnection) new URL(server.url("/missing")).openConnection());
            assertEquals(3, events.countPendingEvents());
            server.serve("/events", "{}");
            events.markUploaded(events.getPending(), (HttpURLConnection) new URL(server.url("/events")).openConnection());
            assertEquals(0, events.countPendingEvents());
        }
    }

    @Test
    public void pausedSenderHoldsDeferredRequestsAndShutdownTakesNoMore() {
        EventStore events = eventStore(new HostContext(TestSdk.app()));
        // While paused both requests are counted but getPending hands out only one, and resume
        // does not release the other.
        events.pause();
        events.setAttributes("bag", map("k", 2));
        events.recordEvent("e", TargetFilter.CUSTOM_EVENT, map());
        assertEquals(2, events.countPendingEvents());
        assertEquals(1, events.getPending().size());
        events.resume();
        assertEquals(1, events.getPending().size());
        // After shutdown the count is 0 and the new event is not counted, so shutdown leaves
        // nothing pending and accepts no more.
        events.shutdown();
        events.recordEvent("e", TargetFilter.CUSTOM_EVENT, map());
        assertEquals(0, events.countPendingEvents());
    }

    private static Variant variant(long id, String experiment) {
        // The variant gets the given id and experiment name, and the name "v" followed by the id.
        return VariantFactory.create(new VariantRecord(null, id, experiment, "v" + id));
    }

    /**
     * Variants are keyed by their details id; two with the same id keep only the later one.
     */
    private static Map<Long, Variant> byId(Variant... variants) {
        Map<Long, Variant> m = new HashMap<>();
        for (Variant v : variants) {
            m.put(v.details.getId(), v);
        }
        return m;
    }

    @Test
    public void configStoreRecordsPerNameCommitsAndRestores() throws Exception {
        HostContext host = new HostContext(TestSdk.app());
        final ConfigStore store = new ConfigStore(holder(), host);
        final Variant v = variant(5, "e5");
        // replaceState is called from the worker through onWorker.
        onWorker(() -> {
            store.replaceState(byId(v), Arrays.asList(v));
            return null;
        });
        // The version counts changes: replaceState leaves it at 2, and the five records below
        // raise it to 7.
        assertEquals(2, store.snapshot().getVersion());
        // A value keeps the last one recorded (3), and a sum adds up its parts: 1.5 + 2 = 3.5.
        store.recordValue("m", 2);
        store.recordValue("m", 3);
        store.recordSum("t", 1.5);
        store.recordSum("t", 2);
        store.recordTestRun(5);
        assertEquals(Double.valueOf(3), v.metrics.values.get("m"));
        assertEquals(Double.valueOf(3.5), v.metrics.sums.get("t"));
        assertEquals(store.computeChecksum(), logged(host, ConfigStore.class));
        // Committing that snapshot sets the sequence to its version 7, empties the variant list
        // and keeps the variant map, so the same Variant object is still found under id 5.
        ConfigSnapshot uploaded = store.snapshot();
        assertEquals(7, uploaded.getVersion());
        store.commit(uploaded);
        assertEquals(7, store.getSequence());
        assertTrue(store.snapshot().getVariantList().isEmpty());
        assertSame(v, store.snapshot().getVariants().get(5L));
    }

    @Test
    public void configStoreReplaysByTypesRefusesStaleCommitsAndLosesOffThreadRestores() throws Exception {
        HostContext host = new HostContext(TestSdk.app());
        final ConfigStore store = new ConfigStore(holder(), host);
        final Variant v = variant(1, "e1");
        onWorker(() -> {
            store.replaceState(byId(v), Arrays.asList(v));
            return null;
        });
        EventLogger replay = host.getState().getVariable(ConfigStore.class.getName());
        // Each replayed call counts as one change, so from replaceState's 2 the two replays bring
        // the version to 4.
        replay.computeHash("", new Object[]{1L});
        // recordValue and recordSum are both bound under the hidden "": a replayed sum is recorded as a value
        replay.computeHash("", new Object[]{"t", 1.0});
        assertEquals(Double.valueOf(1), v.metrics.values.get("t"));
        assertNull(v.metrics.sums.get("t"));
        assertEquals(4, store.snapshot().getVersion());
        // Commits only move forward: 9 after 10 is ignored, and a snapshot with version -1 throws
        // IllegalStateException.
        store.commit(new ConfigSnapshot(byId(v), Arrays.asList(v), 10));
        store.commit(new ConfigSnapshot(byId(v), Arrays.asList(v), 9));
        assertEquals(10, store.getSequence());
        try {
            store.commit(new ConfigSnapshot(byId(), new ArrayList<Variant>(), -1));
            fail();
        } catch (IllegalStateException expected) {
        }
        // debugMode is static, so it is saved and restored in finally to keep it from leaking into
        // other tests; onWorker(() -> null) gives the worker a turn to run anything posted before
        // it.
        boolean debug = DebugConfig.debugMode;
        DebugConfig.debugMode = true;
        try {
            Variant other = variant(2, "e2");
            store.replaceState(byId(other), Arrays.asList(other));
            onWorker(() -> null);
        } finally {
            DebugConfig.debugMode = debug;
        }
        // the snapshot's JSON keys are all the hidden "": the state handed to the worker cannot be read back
        assertEquals(Collections.singleton(1L), store.snapshot().getVariants().keySet());
        // The error must appear in the log under ErrorReporter's tag with JSON_ERROR in its text.
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ErrorReporter.TAG)) {
            reported |= item.msg.contains(ErrorCode.JSON_ERROR.name());
        }
        assertTrue(reported);
    }

    @Test
    public void enrollmentStoreRecordsParticipationOfEnrolledTests() {
        EnrollmentStore store = new EnrollmentStore(new HostContext(TestSdk.app()).getClock());
        long start = System.currentTimeMillis();
        // The update enrols tests 1 and 2 and returns true because enrolment changed.
        assertTrue(store.update(new ExperimentConfig(new ConfigView(null, null, null, 0, null, new HashSet<Long>(), null, false),
                new HashMap<String, Setting>(), new HashMap<String, Setting>(), new HashMap<String, Long>(),
                new HashSet<>(Arrays.asList(1L, 2L)), new HashSet<String>(), new ArrayList<ActiveTest>())));
        // Only the first participation of test 1 returns true; test 2, enrolled but never marked,
        // has not participated.
        assertTrue(store.markParticipated(1, 0));
        assertFalse(store.markParticipated(1, 1));
        assertTrue(store.hasParticipated(1L));
        assertFalse(store.hasParticipated(2L));
        // The recorded time comes from the host clock and must fall between the wall-clock times
        // read before and after.
        long at = store.getParticipationTimes().get(1L);
        assertTrue(at >= start && at <= System.currentTimeMillis());
    }

    @Test
    public void sequenceTrackerKeepsTimesOfStillEnrolledTestsOnly() {
        SequenceTracker tracker = new SequenceTracker();
        // Enrolling {1, 2} at time 100 reports a change.
        assertTrue(tracker.update(new HashSet<>(Arrays.asList(1L, 2L)), 100));
        // The first participation of test 1 at 150 is kept; a second at 160 returns false and
        // leaves 150.
        assertTrue(tracker.record(1, 0, 150));
        assertFalse(tracker.record(1, 0, 160));
        assertEquals(Collections.singletonMap(1L, 150L), tracker.getCurrent());
        // Moving to {1, 3} at 200 drops test 2, keeps test 1's enrolment time 100 and gives test 3
        // the time 200; getSnapshot holds enrolment times and getCurrent participation times.
        assertTrue(tracker.update(new HashSet<>(Arrays.asList(1L, 3L)), 200));
        Map<Long, Long> enrolled = new HashMap<>();
        enrolled.put(1L, 100L);
        enrolled.put(3L, 200L);
        assertEquals(enrolled, tracker.getSnapshot());
        // Passing the same set again reports no change.
        assertFalse(tracker.update(new HashSet<>(Arrays.asList(1L, 3L)), 300));
        assertTrue(tracker.contains(1));
        // Leaving test 1 out removes it, and test 3 then participates at 500.
        tracker.update(Collections.singleton(3L), 400);
        assertFalse(tracker.contains(1));
        tracker.record(3, 0, 500);
        // both maps are written and read under the hidden "": the enrolment times come back as participation times
        SequenceTracker read = SequenceTracker.fromJson(tracker.toJson());
        assertEquals(Collections.singletonMap(3L, 500L), read.getSnapshot());
        assertEquals(Collections.singletonMap(3L, 500L), read.getCurrent());
    }
}
