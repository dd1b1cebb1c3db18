/*
 * Builds event requests, stamps them with clock readings and device attributes, and hands them to
 * an EventSender with an immediate or deferred send mode. Event methods such as recordEvent and
 * sendHeartbeat funnel through queueEvent, which reads the current clock, while processEvent
 * reuses the times already on a request; both return early once the sender is disabled. Reading or
 * counting the pending events in the component's PendingStore must happen on the host's guarded
 * thread and is serialised on the PendingCounter's monitor.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EventStore {
    static final String tag;
    public static boolean enabled;
    final ComponentHolder storage;
    private final DeviceAttributes deviceAttributes;
    final AttributeStore attributeStore;
    EventSender sender;
    final HostContext config;
    final PendingCounter lock;
    RemoteSource requestTask;
    final TaskQueue taskQueue;
    /**
     * Wall-clock time minus time since boot, fixed once at construction; setTimes copies it into
     * the sequence field of every request.
     */
    final long timeOffset;

    public EventStore(ComponentHolder componentHolder, DeviceAttributes deviceAttributes, AttributeStore attributeStore, PendingEvents eventRegistry, HostContext host, PendingCounter storageLock, TaskQueue taskQueue) {
        storage = componentHolder;
        this.deviceAttributes = deviceAttributes;
        this.attributeStore = attributeStore;
        config = host;
        lock = storageLock;
        this.taskQueue = taskQueue;
        // Example: a wall clock of 10,000 ms and an elapsed realtime of 4,000 ms give a timeOffset
        // of 6,000 ms, which stays fixed for this store.
        timeOffset = config.getClock().wallClockMillis() - config.getClock().elapsedRealtimeMillis();
        try {
            // Binds dispatchEvent and setUserId under the keys strings[2] and strings[1], built
            // with the host's thread guard; if either reflective lookup fails, the error is logged
            // and requestTask stays null.
            this.requestTask = new ReflectionBuilder(this).bind(strings[2], EventStore.class.getDeclaredMethod("dispatchEvent", RequestBuilder.class, SendMode.class)).bind(strings[1], EventStore.class.getDeclaredMethod("setUserId", String.class)).build(host.getThreadGuard());
        } catch (NoSuchMethodException e1) {
            ApptimizeLogger.errorFixedTagThrowable(tag, strings[0], e1);
        }

        // The sender is created before the store registers itself, so the registry never receives
        // this store without a sender.
        this.sender = this.createSender();
        eventRegistry.register(this);
    }


    public void setUserId(String userId) {
        sender.setUserId(userId);
    }

    public void flush() {
        sender.flush();
    }

    public void resume() {
        sender.resume();
    }

    public void pause() {
        sender.pause();
    }


    /**
     * Every queued or processed request reaches the sender through this method, so an override
     * here sees all of them.
     */
    protected void dispatchEvent(RequestBuilder<?, ?> request, SendMode sendMode) {
        sendEvent(request, sendMode);
    }

    protected void recordEvent(String eventName, TargetFilter eventType, Map<String,Object> params) {
        // Events, test runs, enrollments and session stops go out IMMEDIATE, while attribute
        // updates and heartbeats use DEFERRED.
        queueEvent(ParamsRequest.newBuilder().setName(eventName).setTargetFilter(eventType).setAttributes(params), SendMode.IMMEDIATE);
    }

    protected void setAttributes(String eventName, Map<String,Object> params) {
        queueEvent(ParamsTaskRequest.newBuilder().setName(eventName).setAttributes(params), SendMode.DEFERRED);
    }

    protected void recordTestRun(TestRecordInfo record) {
        queueEvent(TrackActionRequest.newBuilder().setRecordId(record.getId()).setRecord(record), SendMode.IMMEDIATE);
    }

    protected void sendHeartbeat() {
        queueEvent(TaskRequest.newBuilder(), SendMode.DEFERRED);
    }

    protected void sendSessionStop() {
        queueEvent(ActionRequest.newBuilder(), SendMode.IMMEDIATE);
    }

    protected void recordEnrollmentsForVersion(int version, Set<Long> enrolledIds, List<TestRecordInfo> testRecords) {
        queueEvent(IntSetListRequest.newBuilder().setCount(version).setIds(enrolledIds).setItems(testRecords), SendMode.IMMEDIATE);
    }

    protected void recordEnrollments(Set<Long> enrolledIds, List<TestRecordInfo> testRecords) {
        queueEvent(SetListRequest.newBuilder().setIds(enrolledIds).setItems(testRecords).addParams(this.deviceAttributes.getMatching(ValueMap.unqualifiedFilter())), SendMode.IMMEDIATE);
    }

    protected void addAttributes(List<Attributes> params) {
        queueEvent(ListRequest.newBuilder().setItems(params), SendMode.DEFERRED);
    }

    protected void removeAttributes(List<Attributes> attributes) {
    }

    /**
     * Reuses the offset and elapsed already on the request instead of reading the clock, so a
     * request stamped earlier keeps its times while its sequence and params are set again.
     */
    protected void processEvent(RequestBuilder<?, ?> request, SendMode sendMode) {
        if (this.sender.isDisabled()) {
            return;
        }
        this.applyTimeRange(request, request.getOffset(), request.getElapsed());
        dispatchEvent(request, sendMode);

    }

    protected List<JSONObject> getPending() {
        // Fails on any thread other than the guarded one; hasPending is the variant that tolerates
        // other threads.
        this.config.getThreadGuard().assertOnThread();
        List<JSONObject> data = new ArrayList<>();
        // Disk writes are allowed while the store is accessed, and the caller's StrictMode policy
        // is restored in the outer finally even if the store throws.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            Component dbTools = this.storage.getComponent();
            // Clearing the counter and draining the store happen under the same monitor that
            // countPendingEvents takes, so a concurrent count cannot observe one step without the
            // other.
            synchronized (this.lock) {
                this.lock.clear();
                PendingStore pe = dbTools.getPendingStore();
                try {
                    data = pe.drainPending();
                    pe.flush();
                } finally {
                    // reset runs even when the drain or the flush throws.
                    pe.reset();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
        return data;
    }

    protected boolean hasPending() {
        if (!this.config.getThreadGuard().isOnThread()) {
            // Returns false off the guarded thread instead of asserting, so it can be called from
            // any thread; only on that thread does it actually count.
            return false;
        }
        return countPendingEvents() != 0;
    }

    protected int countPendingEvents() {
        this.config.getThreadGuard().assertOnThread();
        int queueSize = 0;
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            Component ds = this.storage.getComponent();
            synchronized (this.lock) {
                PendingStore pe = ds.getPendingStore();
                try {
                    // The total is what the store holds plus the counter's own count; for example,
                    // 3 stored and 2 counted gives 5.
                    queueSize = pe.size() + this.lock.count();
                    pe.flush();
                } finally {
                    pe.reset();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
        return queueSize;
    }

    protected void markUploaded(List<JSONObject> data, HttpURLConnection connection) {
        sender.upload(data, connection);
    }

    /** Takes no more requests and writes the ones the sender still holds to the store. */
    protected void shutdown() {
        sender.disable();
        sender.flush();
    }


    private void sendEvent(RequestBuilder<?, ?> request, SendMode sendMode) {
        this.sender.send(request, sendMode);
    }

    /**
     * A disabled sender drops the request before any stamping; otherwise the current wall clock
     * and elapsed realtime are applied.
     */
    private void queueEvent(RequestBuilder<?, ?> request, SendMode sendMode) {
        if (this.sender.isDisabled()) {
            return;
        }
        this.applyTiming(request);
        dispatchEvent(request, sendMode);

    }

    private void applyTiming(RequestBuilder<?, ?> request) {
        this.applyTimeRange(request, this.config.getClock().wallClockMillis(), this.config.getClock().elapsedRealtimeMillis());
    }

    private void applyTimeRange(RequestBuilder<?, ?> request, long offset, long elapsed) {
        // Times are set before params, and applySessionId replaces any params already on the
        // request with the device's unqualified attributes.
        this.setTimes(request, offset, elapsed);
        this.applySessionId(request);
    }

    private void applySessionId(RequestBuilder<?, ?> request) {
        request.setParams(this.deviceAttributes.getMatching(ValueMap.unqualifiedFilter()));
    }

    private void setTimes(RequestBuilder<?, ?> request, long offset, long elapsed) {
        request.setOffset(offset);
        request.setElapsed(elapsed);
        // The sequence field receives timeOffset, the same value for every request from this
        // store.
        request.setSequence(this.timeOffset);
    }

    private EventSender createSender() {
        // Each store builds its own DefaultSender around itself.
        return new DefaultSender(this);
    }

    /**
     * These static bridges give other classes in the package access to the private stamping steps.
     */
    static void applyTiming(EventStore eventStore, RequestBuilder request) {
        eventStore.applyTiming(request);
    }

    static void applySessionId(EventStore eventStore, RequestBuilder request) {
        eventStore.applySessionId(request);
    }

    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        // Same three-pass pattern: index moves from -1 to 0 to 1 as slots 0, 1 and 2 are stored,
        // and the last pass also assigns tag and sets enabled to false before leaving both loops.
        String[] decoded = new String[3];
        int total = 0;
        int index = -1;
        String input = "";
        outer:
        while (true) {
            char[] cryptedChars = input.toCharArray();
            int swap;
            if (cryptedChars.length <= 1) {
                swap = 1;
            } else {
                swap = cryptedChars.length;
            }
            if (cryptedChars.length == 0) swap = 0;
            int i = 0;
            while (true) {
                if (i >= swap) {
                    String str = new String(cryptedChars).intern();
                    switch (index) {
                        default:
                            index = 0;
                            decoded[total] = str;
                            input = "";
                            total = 1;
                            continue outer;
                        case 0:
                            index = 1;
                            decoded[total] = str;
                            input = "";
                            total = 2;
                            continue outer;
                        case 1:
                            decoded[total] = str;
                            strings = decoded;
                            tag = EventStore.class.getSimpleName();
                            enabled = false;
                            break;
                    }
                    break;
                } else {
                    int rot;
                    // Each character is XORed with one of five keys picked by position modulo 5;
                    // for example, position 6 uses the second key.
                    switch (i % 5) {
                        case 0:
                            rot = 109;
                            break;
                        case 1:
                            rot = 13;
                            break;
                        case 2:
                            rot = 124;
                            break;
                        case 3:
                            rot = 79;
                            break;
                        default:
                            rot = 50;
                            break;
                    }
                    cryptedChars[i] = ((char) (cryptedChars[i] ^ rot));
                    i = i + 1;
                }
            }
            break;
        }
    }
}
