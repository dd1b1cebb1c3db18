/*
 * Coordinates experiment state on the device by connecting stores for events, summary metrics,
 * device attributes, feature flags, enrollment and the persisted config to a SyncManager, which
 * evaluates experiments against a RequestConfig assembled from those stores. Most public entry
 * points return early once shutdown is set, touch the stores while holding this object's monitor,
 * and then ask the SyncService to sync. Listener references and test data are read under the lock,
 * and callbacks are then dispatched through DeviceUtils.runOnMainThread. The constructor wires the
 * engine and sources together, loads saved custom ids, and runs one evaluation with the initial
 * attributes.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataStore {
    static final String TAG = DataStore.class.getSimpleName();
    private final ConfigHolder configStore;
    final EventStore eventStore;
    private final AttributeStore attributeStore;
    private final ConfigStore summaryStore;
    private final DeviceAttributes deviceAttributes;
    private final FlagStore flagStore;
    private final SettingsStore pathResolver;
    private final EnrollmentStore enrollmentStore;
    private final TimerFactory timers;
    private final KeyValueSource settings;
    private final String appKey;
    private final Context context;
    private final boolean reflectionEnabled;
    /**
     * Changed only by setUserId, which holds the lock; getUserId reads it without locking.
     */
    private String userId;
    private final TaskQueue executor;
    final boolean isDebugMode;
    final SyncService syncClient;
    final private SyncManager experimentEngine;
    private HostContext environment;
    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    private RemoteSource workerCalls;
    /**
     * Mutated only on the thread checked by the environment's thread guard. Calls from other
     * threads are forwarded there through workerCalls, so no lock guards this counter.
     */
    private int pendingCount = 0;
    /**
     * Volatile because several methods (getVariable, refreshTest, the record methods) check it
     * before taking the lock.
     */
    volatile boolean shutdown = false;
    /**
     * Copy-on-write lists let listener iteration, such as releaseTest and notifyTrack, run without
     * holding the monitor while other threads add listeners.
     */
    List<Callback> dataListeners = new CopyOnWriteArrayList<Callback>();
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    private List<EventSink> runListeners = new CopyOnWriteArrayList<EventSink>();
    /**
     * Test ids already recorded as run since the last updateState, which clears the set. A false
     * result from add marks a duplicate, so markVariantRun and refreshTest record each test only
     * once per processed config.
     */
    private final Set<Long> reportedIds = new HashSet<Long>();
    /**
     * Custom ids passed to every engine evaluation. Seeded from the saved config in the
     * constructor and written back by persistCustomIds after each add, remove or clear.
     */
    final private Set<Long> idBuffer;
    /**
     * Both are set by bindReflection and stay null when the class or either method cannot be
     * found, in which case reportTestToSdk does nothing.
     */
    private Method sdkAddMethod = null;
    private Method sdkSetMethod = null;
    private ServerSettings serverSettings;
    /**
     * Memoized result of getTestInfos. It is reset to null whenever enrollment changes,
     * processed-listener notification or markVariantRun could make it stale.
     */
    private Map<String, ApptimizeTestInfo> infoCache = null;

    public DataStore(ConfigHolder configStore, EventStore eventStore, AttributeStore attributeStore, ConfigStore summaryStore, DeviceAttributes deviceAttributes, FlagStore flagStore, SettingsStore pathResolver, EnrollmentStore enrollmentStore, Apptimize.OnExperimentRunListener experimentRunListener, Apptimize.OnTestRunListener testRunListener, Apptimize.OnTestEnrollmentChangedListener enrollmentListener, List<Apptimize.OnExperimentsProcessedListener> processedListeners, KeyValueSource settings, String appKey, String installId, String userId, Map<String, Object> customAttributes, Map<String, Object> userAttributes, ComponentHolder appContext, ComponentHolder hostContext, ExtraSource extraSource, SyncService syncClient, Context context, HostContext environment, ServerSettings serverSettings, boolean debugMode, boolean reflectionEnabled) {
        // The timer factory comes from the environment rather than a parameter;
        // persistCustomIdsForUser later uses it for timestamps.
        this.timers = environment.getTimerFactory();
        this.configStore = configStore;
        this.eventStore = eventStore;
        this.attributeStore = attributeStore;
        this.summaryStore = summaryStore;
        this.deviceAttributes = deviceAttributes;
        this.flagStore = flagStore;
        this.pathResolver = pathResolver;
        this.enrollmentStore = enrollmentStore;
        this.settings = settings;
        this.appKey = appKey;
        this.userId = userId;
        this.syncClient = syncClient;
        this.context = context;
        this.environment = environment;

        this.experimentRunListener = experimentRunListener;
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;

        this.isDebugMode = debugMode;
        this.serverSettings = serverSettings;
        this.reflectionEnabled = reflectionEnabled;

        this.executor = new TaskQueue(ExecutorHolder.serialQueue);

        // The reflection targets are resolved once here, before any test run can reach
        // reportTestToSdk.
        bindReflection();

        try {
            // Binds adjustPendingCount so calls made off the guarded thread can be replayed on it.
            // If the method lookup fails, the error is logged and workerCalls is left unset.
            this.workerCalls = (new ReflectionBuilder(this)).bind(strings[71], DataStore.class.getDeclaredMethod("adjustPendingCount", Integer.class)).build(environment.getThreadGuard());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorFixedTagThrowable(TAG, strings[70], e);
        }

        // The provider must be installed before getSource and getOptions are read just below for
        // the engine's sources and options.
        this.pathResolver.setProvider(new SettingsProviderImpl(this));

        // The source list handed to the engine holds the server-settings expiry, the settings
        // store's source and the extra source, in that order.
        List list = new ArrayList();
        list.add(new ServerSettingsExpiry(serverSettings));
        list.add(this.pathResolver.getSource());
        list.add(extraSource);

        this.experimentEngine = new SyncManager(configStore, appContext, hostContext, list, this, serverSettings, flagStore, installId, userId, appKey, environment, this.pathResolver.getOptions());

        // The sync client and the engine callback are registered before the first evaluation at
        // the end of the constructor, so results of that run reach this object.
        syncClient.attach(this);
        experimentEngine.addListener(new CallbackListener(this));

        ConfigView savedConfig = configStore.getCurrent();
        if (savedConfig != null) {
            // Custom ids saved with the previous config carry over across restarts. Without a
            // saved config the set starts empty.
            this.idBuffer = savedConfig.getCustomIds();
            ApptimizeLogger.infoFixedTag(TAG, strings[69] + idBuffer.toString());
        } else {
            this.idBuffer = new HashSet<Long>();
        }

        // Initial evaluation with the caller's custom and user attributes, completed by
        // ProcessCallback.
        processConfigs(customAttributes, userAttributes);
    }

    /**
     * Sends an unenrollment notification with the user-id-changed reason for every experiment in
     * the given config. Its only caller is setUserId, which passes the config from before the id
     * switch; a null config sends nothing.
     */
    private void unenrollMissing(ExperimentConfig experiments) {
        if (experiments == null) {
            return;
        }

        for (TestRecord test : experiments.getExperimentsById(experiments.getExperimentIds())) {
            notifyUnenrolled(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Delegates the per-experiment comparison to ExperimentConfig.notifyChanges, which reports
     * through a ListenerAdapter bound to this instance.
     */
    private void diffConfigs(ExperimentConfig previous, ExperimentConfig current) {
        ExperimentConfig.notifyChanges(previous, current, new ListenerAdapter(this));
    }

    // Accessors for CallbackListener.
    static void updateStateOf(DataStore manager, boolean saveEvents, ConfigSnapshot snapshot) {
        manager.updateState(saveEvents, snapshot);
    }

    static void diffConfigsOf(DataStore manager, ExperimentConfig previous, ExperimentConfig current) {
        manager.diffConfigs(previous, current);
    }

    /**
     * Runs a full evaluation whose completion is handled by ProcessCallback. It is used at
     * construction and after every custom-id change.
     */
    synchronized private void processConfigs(Map<String, Object> customAttributes, Map<String, Object> userAttributes) {
        evaluateAndRefresh(customAttributes, userAttributes, new ProcessCallback(this));
    }

    /**
     * Records the attribute maps, then hands the engine the current summary snapshot, the custom
     * ids and a fresh RequestConfig. AttributesUpdateTask receives whether attributes changed and
     * the same snapshot, followed by the caller's task.
     */
    synchronized private void evaluateAndRefresh(Map<String, Object> customAttributes, Map<String, Object> userAttributes, Task task) {
        // The non-short-circuit | makes both recordEvent calls run. With || the user attributes
        // would not be stored whenever the custom attributes had changed.
        boolean hasChanged = deviceAttributes.recordEvent(ValueKey.CUSTOM_ATTRIBUTES, customAttributes) | deviceAttributes.recordEvent(ValueKey.USER_ATTRIBUTES, userAttributes);

        ConfigSnapshot snapshot = summaryStore.snapshot();
        experimentEngine.applyUpdate(snapshot, idBuffer, buildContext(), new AttributesUpdateTask(this, hasChanged, snapshot, task));
    }

    /**
     * Syncs enrollment state to the current experiments and optionally records enrollment events.
     * It forces an immediate sync only when the snapshot is newer than the summary store's
     * sequence or events are still pending.
     */
    synchronized void refreshState(boolean saveEvents, ConfigSnapshot snapshot) {
        ApptimizeLogger.debug(TAG, strings[32]);
        ExperimentConfig experiments = getExperimentsConfig();
        if (experiments != null) {
            enrollmentStore.update(experiments);
        }

        if (saveEvents) {
            // One TestRecordInfo is built per enrolled id, in iteration order, and passed
            // alongside the id set.
            List<TestRecordInfo> testRecords = new LinkedList<TestRecordInfo>();

            for (Long enrolledId : getEnrolledIds()) {
                testRecords.add(getTestRecord(enrolledId));
            }

            eventStore.recordEnrollments(getEnrolledIds(), testRecords);
        }

        // For example, snapshot version 5 against stored sequence 4 triggers syncNow even with no
        // pending events; versions 4 and 4 with nothing pending do not.
        if (snapshot.getVersion() > summaryStore.getSequence() || eventStore.hasPending()) {
            syncClient.syncNow();
        }
    }

    synchronized void recordEvent(Metadata sample, String event, String response, boolean pushToClient) {
        if (shutdown) {
            return;
        }

        // Same path as recordEventWithCallback but through applyStateChange, with no completion
        // task.
        experimentEngine.applyStateChange(sample, event, response, pushToClient, summaryStore.snapshot(), idBuffer, buildContext(), null);
    }

    void recordEventAsync(Metadata sample, String event, String response, boolean pushToClient) {
        // Queued on a serial TaskQueue, so events are applied one at a time in submission order
        // and off the caller's thread.
        executor.add(new RecordEventTask(this, sample, event, response, pushToClient));
    }

    synchronized public void recordEventWithCallback(Metadata sample, String eventName, String eventValue, Task task) {
        if (shutdown) {
            return;
        }

        experimentEngine.applyEvent(sample, eventName, eventValue, summaryStore.snapshot(), idBuffer, buildContext(), task);
    }

    synchronized public void handleEvent(Metadata sample) {
        if (shutdown) {
            return;
        }

        experimentEngine.startSession(sample);
    }

    synchronized public void flushEvents() {
        if (shutdown) {
            return;
        }

        experimentEngine.endSession();
    }

    /**
     * Applies the outcome of an evaluation. It resets run reporting, records enrollments for the
     * config version, updates the enrollment and summary stores, refreshes app-setting attributes,
     * and then schedules sync, a background refresh and processed-listener notification in that
     * order.
     */
    synchronized private void updateState(boolean isFirstRun, ConfigSnapshot snapshot) {
        // Clearing here lets every test be recorded as run once again under the newly processed
        // config.
        reportedIds.clear();

        List<TestRecordInfo> testRecords = new LinkedList<TestRecordInfo>();
        for (Long enrolledId : getEnrolledIds()) {
            testRecords.add(getTestRecord(enrolledId));
        }

        if (isFirstRun) {
            // A first run has no prior request version, so -1 is recorded in its place.
            eventStore.recordEnrollmentsForVersion(-1, getEnrolledIds(), testRecords);
        } else {
            int version = getCurrentConfig().getRequest().getVersion();
            eventStore.recordEnrollmentsForVersion(version, getEnrolledIds(), testRecords);
        }

        enrollmentStore.update(getExperimentsConfig());
        summaryStore.replaceState(snapshot.getVariants(), snapshot.getVariantList());

        Map<String, Object> appProperties;
        try {
            // Any RuntimeException from the settings source is logged and treated as an empty map,
            // so evaluation still continues.
            appProperties = settings.getAll();
        } catch (RuntimeException e) {
            ApptimizeLogger.errorThrowable(TAG, strings[60], e);
            appProperties = new HashMap<String, Object>();
        }
        boolean appStateChanged = deviceAttributes.recordEvent(ValueKey.APP_SETTINGS, appProperties);

        // When app settings differ from the last recorded ones, enrollments are recorded again so
        // the stored events reflect the new settings.
        if (appStateChanged) {
            eventStore.recordEnrollments(getEnrolledIds(), testRecords);
        }

        syncClient.scheduleSync();
        scheduleRefresh();
        notifyProcessedListeners();
    }

    final synchronized void scheduleRefresh() {
        // Runs a DataChangeTask on the shared background executor instead of the calling thread.
        ExecutorHolder.background.submit(new DataChangeTask(this));
    }

    /**
     * The listener list is copied and the info cache cleared under the lock. The copy is handed to
     * the main thread, so listeners added or removed afterward do not affect this notification.
     */
    final void notifyProcessedListeners() {
        List<Apptimize.OnExperimentsProcessedListener> listCopy;
        synchronized (this) {
            ApptimizeLogger.verbose(TAG, strings[39]);
            infoCache = null;
            listCopy = new LinkedList<Apptimize.OnExperimentsProcessedListener>(processedListeners);
        }
        DeviceUtils.runOnMainThread(new NotifyProcessedTask(this, listCopy));
    }

    /**
     * Only the listener reference is read under the lock. The test info is built afterward and
     * delivered on the main thread; with no listener set, nothing is built.
     */
    void notifyUnenrolled(TestRecord test, Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            ApptimizeLogger.verbose(TAG, strings[44]);
            infoCache = null;
            listener = enrollmentListener;
        }

        if (listener != null) {
            ApptimizeTestInfo info = buildTestInfo(test);
            DeviceUtils.runOnMainThread(new EnrollmentNotifyTask(this, listener, info, reason));
        }
    }

    /**
     * Mirrors notifyUnenrolled but posts an EnrolledNotifyTask, which carries no reason.
     */
    void notifyEnrolled(TestRecord test) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            ApptimizeLogger.verbose(TAG, strings[73]);
            infoCache = null;
            listener = enrollmentListener;
        }

        if (listener != null) {
            ApptimizeTestInfo info = buildTestInfo(test);
            DeviceUtils.runOnMainThread(new EnrolledNotifyTask(this, listener, info));
        }
    }

    /**
     * Assembles the evaluation inputs from the settings, device and user attributes, flags, event
     * logs, recorded keys and server-settings store. The experiments version is 0 when no config
     * is loaded yet.
     */
    final synchronized RequestConfig buildContext() {
        int experimentsVersion = 0;

        if (getCurrentConfig() != null) {
            experimentsVersion = getCurrentConfig().getRequest().getVersion();
        }

        return new RequestConfig(settings, getDeviceProperties(), getUserAttributes(), getFeatureFlags(), getEventLogs(), getRecordedKeys(), serverSettings.getStore(), experimentsVersion);
    }

    /**
     * Each custom-id change re-evaluates with empty attribute maps, so only the id set differs as
     * an input, and then persists the new set.
     */
    synchronized public void addCustomId(Long idKey) {
        if (shutdown) {
            return;
        }

        idBuffer.add(idKey);
        processConfigs(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        persistCustomIds();
    }

    synchronized public void removeCustomId(Long idKey) {
        if (shutdown) {
            return;
        }

        idBuffer.remove(idKey);
        processConfigs(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        persistCustomIds();
    }

    synchronized public void clearCustomIds() {
        if (shutdown) {
            return;
        }

        idBuffer.clear();
        processConfigs(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        persistCustomIds();
    }

    synchronized public void addDataListener(Callback listener) {
        dataListeners.add(listener);
    }

    synchronized public void addRunListener(EventSink sink) {
        runListeners.add(sink);
    }

    // The dashboard's last metric batch (ServerCommandHandler's batch command).
    private EventBatch eventBatch;

    synchronized void setEventBatch(EventBatch batch) {
        eventBatch = batch;
    }

    /**
     * Stores the current config with the in-memory custom ids attached. With no current config it
     * only logs a warning, and the ids stay in memory until a later call succeeds.
     */
    synchronized public void persistCustomIds() {
        if (shutdown) {
            return;
        }

        ConfigView config = configStore.getCurrent();
        if (config == null) {
            ApptimizeLogger.warningQuiet(TAG, strings[66]);
            return;
        }

        config = config.withCustomIds(idBuffer);
        configStore.store(config);
    }

    /**
     * Stores the current config stamped with the time from the TimerFactory. Like
     * persistCustomIds, it does nothing beyond a warning when no config is stored.
     */
    synchronized public void persistCustomIdsForUser() {
        if (shutdown) {
            return;
        }

        ConfigView config = configStore.getCurrent();
        if (config == null) {
            ApptimizeLogger.warningQuiet(TAG, strings[43]);
            return;
        }

        config = config.withFetchTime(timers.currentTimeMillis());
        configStore.store(config);
    }

    /**
     * Returns null rather than throwing when no config has been stored.
     */
    synchronized public Long getCurrentConfigId() {
        ConfigView config = configStore.getCurrent();

        if (config != null) {
            return config.getId();
        }

        return null;
    }

    /**
     * Counts outstanding work and lets the engine process deferred items once the count returns to
     * exactly zero. For example, +1, +1, -1, -1 calls processPending only after the last call;
     * calls made on other threads are forwarded to the guarded thread first.
     */
    void adjustPendingCount(Integer value) {
        ApptimizeLogger.debugQuiet(TAG, strings[40] + value);
        if (!environment.getThreadGuard().isOnThread()) {
            workerCalls.call(strings[42], value);
        } else {
            pendingCount += value;
            ApptimizeLogger.debugQuiet(TAG, strings[41] + pendingCount);
            if (pendingCount == 0) {
                synchronized (this) {
                    // Only the engine call takes the monitor; the counter itself relies on the
                    // thread confinement above.
                    experimentEngine.processPending();
                }
            }
        }
    }

    public void registerCallback(ActivityPhaseSource lifecycle) {
        lifecycle.addListener(new LifecycleAdapter(this));
    }

    /**
     * Unlike most mutators, these two bypass the monitor and call the event store directly after
     * the shutdown check.
     */
    public void addAttributes(List<Attributes> list) {
        if (shutdown) {
            return;
        }

        eventStore.addAttributes(list);
    }

    public void removeAttributes(List<Attributes> list) {
        if (shutdown) {
            return;
        }

        eventStore.removeAttributes(list);
    }

    /**
     * Looks up a variable by name, preferring the override map over the variable map. Whatever is
     * returned, including null, the run sinks are told about the test mapped to that name, if any.
     */
    public Setting getVariable(String name) {
        if (shutdown) {
            return null;
        }

        Long testIuid = null;

        try {
            synchronized (this) {
                ExperimentConfig experiments = getExperimentsConfig();
                if (experiments == null) {
                    return null;
                }

                // The id is captured before either lookup, so the finally block notifies sinks
                // even when the override branch returns.
                testIuid = experiments.getTestIdsByName().get(name);
                Setting stringVariable = experiments.getVariableOverrides().get(name);
                if (stringVariable != null) {
                    return stringVariable;
                }

                Setting variable = experiments.getVariables().get(name);
                if (variable != null) {
                    if (variable instanceof TestMethodSpec) {
                        ApptimizeLogger.debugFixedTag(TAG, strings[62] + StringFormatter.describe(name) + strings[64]);
                    } else {
                        ApptimizeLogger.debugFixedTag(TAG, strings[63] + StringFormatter.describe(name) + strings[61]);
                    }
                }

                return variable;
            }
        } finally {
            if (testIuid != null) {
                releaseTest(testIuid);
            }
        }
    }

    /**
     * Notifies each registered sink that the test was accessed. It iterates the copy-on-write list
     * without locking.
     */
    private void releaseTest(long testIuid) {
        for (EventSink sink : runListeners) {
            sink.onElapsed(testIuid);
        }
    }

    private void notifyTrack(String eventName, TargetFilter filter, Map<String, Object> metadata) {
        for (EventSink sink : runListeners) {
            sink.onEvent(eventName, filter, metadata);
        }
    }

    /**
     * Resolves the test and the current listeners under the lock, reporting to the bound methods
     * only when eventTrigger is true. It then posts run and test-info callbacks to the main
     * thread. Nothing is sent when no experiments exist or the request is not a Metadata.
     */
    private void logTestRun(Long iuid, boolean eventTrigger) {
        Apptimize.OnExperimentRunListener activeExperimentsListener;
        Apptimize.OnTestRunListener activeTestInfoListener;
        TestRecord test;

        synchronized (this) {
            final ExperimentConfig experiments = getExperimentsConfig();
            if (experiments == null) {
                return;
            }

            activeExperimentsListener = experimentRunListener;
            activeTestInfoListener = testRunListener;

            MetadataDocument request = experiments.getConfigView().getRequest();
            test = null;
            if (request instanceof Metadata) {
                test = ((Metadata) request).findTest(iuid);
                if (eventTrigger) {
                    reportTestToSdk(test);
                }
            }
        }

        if (test == null) {
            return;
        }

        DebugTrace.log(strings[52] + eventTrigger + strings[50] + (activeExperimentsListener != null ? strings[51] : strings[53]) + " " + test.getVersionId() + "" + test.getName() + "" + test.getVariantName());

        if (activeExperimentsListener != null) {
            DeviceUtils.runOnMainThread(new RunListenerTask(this, activeExperimentsListener, test, eventTrigger));
        }

        if (activeTestInfoListener != null) {
            ApptimizeTestInfo info = buildTestInfo(test);
            DeviceUtils.runOnMainThread(new TestInfoNotifyTask(this, activeTestInfoListener, info, eventTrigger));
        }
    }

    /**
     * Marks the variant for the named test as run. Participation and the run callback happen only
     * when an override exists for the name. Recording to the summary, events and participation
     * attributes happens once per updateState cycle, guarded by reportedIds.
     */
    synchronized public void markVariantRun(String name) {
        if (shutdown) {
            return;
        }

        ApptimizeLogger.verbose(TAG, strings[68]);
        infoCache = null;

        ExperimentConfig experiments = getExperimentsConfig();
        if (experiments == null) {
            return;
        }

        Long testIuid = experiments.getTestIdsByName().get(name);
        if (testIuid == null) {
            return;
        }

        TestRecord test = findTest(testIuid);
        if (test == null) {
            return;
        }

        if (experiments.getVariableOverrides().containsKey(name)) {
            // markParticipated returns whether this is the first participation for the test's
            // cycle. That result becomes the eventTrigger for logTestRun, so a second call for the
            // same test logs the run without reporting it again.
            boolean isFirstRun = enrollmentStore.markParticipated(testIuid, test.getCycle());
            logTestRun(testIuid, isFirstRun);

            if (reportedIds.add(testIuid)) {
                if (DebugTrace.output != null) {
                    DebugTrace.log(strings[67] + testIuid + "" + test.getName() + "" + test.getVariantName());
                }
                summaryStore.recordTestRun(testIuid);
                eventStore.recordTestRun(getTestRecord(testIuid));
                trackEnrollment(testIuid);
                syncClient.scheduleSync();
            }
        }
    }

    /**
     * Prefers the engine's live config and falls back to the view held by the current experiments
     * config. It returns null when neither yields a Metadata request.
     */
    private TestRecord findTest(long iuid) {
        ConfigView config = experimentEngine.getConfig();

        if (config == null) {
            config = getExperimentsConfig().getConfigView();
            if (config == null) {
                return null;
            }
        }

        MetadataDocument request = config.getRequest();
        if (!(request instanceof Metadata)) {
            return null;
        }

        return ((Metadata) request).findTest(iuid);
    }

    /**
     * When the test cannot be found, the iuid is kept and both variant and cycle become -1. For
     * example, iuid 42 gives (42, -1, -1).
     */
    TestRecordInfo getTestRecord(long iuid) {
        TestRecord test = findTest(iuid);
        if (test == null) {
            return new TestRecordInfo(iuid, -1L, -1L);
        }

        return new TestRecordInfo(test.getVersionId(), test.getVariantId(), test.getCycle());
    }

    /**
     * Writes the cycle into two participation attributes, one keyed by iuid with variant id and
     * one by test id with variant id. It skips tests with cycle -1 and leaves both untouched when
     * both keys already have values.
     */
    private void trackEnrollment(long iuid) {
        TestRecord test = findTest(iuid);
        if (test == null) {
            return;
        }

        if (test.getCycle() != -1) {
            String attributeNameParticipated = iuid + "" + test.getVariantId();
            String attributeNameEnrolled = test.getTestId() + "" + test.getVariantId();
            if (deviceAttributes.getValue(ValueKey.PARTICIPATION, attributeNameParticipated) == null || deviceAttributes.getValue(ValueKey.PARTICIPATION, attributeNameEnrolled) == null) {
                ApptimizeLogger.verboseFixedTag(TAG, strings[75] + attributeNameParticipated + strings[76] + attributeNameEnrolled + strings[77] + String.valueOf(test.getCycle()));
                // These go through setAttribute with the participation key, which
                // setAttributeValues excludes from re-evaluation, so tracking never triggers
                // processUpdate.
                setAttribute(ValueKey.PARTICIPATION, attributeNameParticipated, new Integer(test.getCycle()));
                setAttribute(ValueKey.PARTICIPATION, attributeNameEnrolled, new Integer(test.getCycle()));
            } else {
                ApptimizeLogger.verboseFixedTag(TAG, strings[74]);
            }
        }
    }

    /**
     * Records a test as run once per updateState cycle. A repeat only re-logs the run, without
     * first-run reporting, when the test is still enrolled, and returns before the try, so
     * releaseTest is not called on that path.
     */
    public void refreshTest(long testIuid) {
        if (shutdown) {
            DebugFileLog.logMessage(strings[48] + testIuid);
            return;
        }

        DebugFileLog.logMessage(strings[49] + testIuid);

        synchronized (this) {
            // The first synchronized block only claims the id; the recording is done in a second
            // block.
            if (!reportedIds.add(testIuid)) {
                DebugFileLog.logField(strings[45], testIuid);

                if (getEnrolledIds().contains(testIuid)) {
                    DebugFileLog.logField(strings[46], testIuid);
                    logTestRun(testIuid, false);
                }

                return;
            }
        }

        // The finally ensures the sinks are told about the test even if recording throws.
        try {
            synchronized (this) {
                summaryStore.recordTestRun(testIuid);

                if (getEnrolledIds().contains(testIuid)) {
                    DebugFileLog.logField(strings[47], testIuid);
                    eventStore.recordTestRun(getTestRecord(testIuid));
                    TestRecord test = findTest(testIuid);
                    boolean newlyEnrolled = false;
                    if (test != null) {
                        // If the test is missing, newlyEnrolled stays false and logTestRun finds
                        // no test and returns.
                        newlyEnrolled = enrollmentStore.markParticipated(testIuid, test.getCycle());
                    }

                    logTestRun(testIuid, newlyEnrolled);
                    trackEnrollment(testIuid);
                }

                syncClient.scheduleSync();
            }
        } finally {
            releaseTest(testIuid);
        }
    }

    /**
     * Adds the value to the summary store and records a custom event carrying it in the metadata.
     * Sinks are notified inside the lock, before the sync is scheduled.
     */
    public void recordNumericValue(String name, double argument) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            summaryStore.recordValue(name, argument);

            Map<String, Object> metadata = new HashMap<String, Object>();
            metadata.put(strings[65], argument);
            eventStore.recordEvent(name, TargetFilter.CUSTOM_EVENT, metadata);
            notifyTrack(name, TargetFilter.CUSTOM_EVENT, metadata);
            syncClient.scheduleSync();
        }
    }

    /**
     * Counts one occurrence in the summary store and records a custom event with empty metadata.
     */
    public void recordOccurrence(String eventName) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            summaryStore.recordValue(eventName, 1.0);

            Map<String, Object> metadata = new HashMap<String, Object>();
            eventStore.recordEvent(eventName, TargetFilter.CUSTOM_EVENT, metadata);
            notifyTrack(eventName, TargetFilter.CUSTOM_EVENT, metadata);
            syncClient.scheduleSync();
        }
    }

    /**
     * Sinks are notified before the lock is taken. Session and system events are stored as events
     * only. Other contexts also increment a summary counter keyed by the context's prefix plus
     * buildEventKey.
     */
    public void trackEventWithAttributes(String eventName, TargetFilter context, Map<String, Object> metadata) {
        if (shutdown) {
            return;
        }

        if (DebugTrace.output != null) {
            DebugTrace.log(strings[59] + context + strings[57] + (eventName != null ? eventName : strings[56]) + "");
        }
        // Tracing runs first, so a null name is still traced before the NullPointerException.
        if (eventName == null) {
            throw new NullPointerException(strings[58]);
        }

        notifyTrack(eventName, context, metadata);
        synchronized (this) {
            if (context != TargetFilter.SESSION_EVENT && context != TargetFilter.SYSTEM_EVENT) {
                summaryStore.recordValue(context.getV3Prefix() + buildEventKey(eventName, context, metadata), 1.0);
            }

            eventStore.recordEvent(eventName, context, metadata);
            syncClient.scheduleSync();
        }
    }

    /**
     * Returns the event name unchanged except for screen-view and interaction contexts, which
     * require non-null metadata. For those, the key is built only from metadata values: a leading
     * part, one of two alternative middle parts chosen by comparing a metadata value with fixed
     * strings, and a trailing part. The event name itself is not included.
     */
    private static String buildEventKey(String eventName, TargetFilter context, Map<String, Object> metadata) {
        if (context != TargetFilter.SCREEN_VIEW && context != TargetFilter.INTERACTION) {
            return eventName;
        }

        String summaryEvent = "";

        if (metadata.containsKey(strings[17])) {
            summaryEvent += metadata.get(strings[9]);
        }

        if (strings[20].equals(metadata.get(strings[11]))) {
            if (metadata.containsKey(strings[19])) {
                // A separator is added only after something has been appended, so the key never
                // starts with one.
                if (summaryEvent.length() > 0) {
                    summaryEvent += strings[13];
                }
                summaryEvent += metadata.get(strings[12]);
            }
        } else if (strings[10].equals(metadata.get(strings[14]))) {
            if (metadata.containsKey(strings[7])) {
                if (summaryEvent.length() > 0) {
                    summaryEvent += strings[15];
                }
                summaryEvent += metadata.get(strings[21]);
            }
        }

        // Without the trailing entry, the key built so far is returned, which may be empty.
        if (!metadata.containsKey(strings[18])) {
            return summaryEvent;
        }

        if (summaryEvent.length() > 0) {
            summaryEvent = summaryEvent + strings[6] + metadata.get(strings[16]) + "";
        } else {
            summaryEvent = summaryEvent + metadata.get(strings[8]);
        }

        return summaryEvent;
    }

    /**
     * Hands the named attribute bag to the event store and schedules a sync; no summary value is
     * recorded.
     */
    public void setAttributes(String bagName, Map<String, Object> properties) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            eventStore.setAttributes(bagName, properties);
            syncClient.scheduleSync();
        }
    }

    /**
     * Same recording as recordOccurrence, except the sinks are notified before the lock is taken.
     */
    public void recordEventName(String name) {
        if (shutdown) {
            return;
        }

        Map<String, Object> metadata = new HashMap<String, Object>();

        notifyTrack(name, TargetFilter.CUSTOM_EVENT, metadata);
        synchronized (this) {
            summaryStore.recordValue(name, 1.0);
            eventStore.recordEvent(name, TargetFilter.CUSTOM_EVENT, metadata);
            syncClient.scheduleSync();
        }
    }

    /**
     * Uses recordSum rather than recordValue, so the summary accumulates the amount; the sum is
     * also attached to the event's metadata.
     */
    public void recordSum(String eventName, double sum) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            summaryStore.recordSum(eventName, sum);

            Map<String, Object> metadata = new HashMap<String, Object>();
            metadata.put(strings[38], sum);
            eventStore.recordEvent(eventName, TargetFilter.CUSTOM_EVENT, metadata);
            notifyTrack(eventName, TargetFilter.CUSTOM_EVENT, metadata);
            syncClient.scheduleSync();
        }
    }

    /**
     * Captures the config, summary snapshot, attributes, sequence and pending events under the
     * lock, then uploads outside it. Nothing is sent when no config is loaded or the request has
     * no entries.
     */
    public void uploadEvents() {
        if (shutdown) {
            return;
        }

        ConfigView config;
        ConfigSnapshot snapshot;
        Map stateSnapshot;
        Map properties;
        long sequence;
        List pendingEvents;
        List entries;

        synchronized (this) {
            config = experimentEngine.getConfig();
            if (config == null) {
                ApptimizeLogger.info(TAG, strings[54]);
                return;
            }

            snapshot = summaryStore.snapshot();
            stateSnapshot = deviceAttributes.getSnapshot();
            properties = deviceAttributes.getProperties();
            sequence = summaryStore.getSequence();
            pendingEvents = eventStore.getPending();

            entries = config.getRequest().getEntries();
            if (entries == null || entries.size() == 0) {
                ApptimizeLogger.info(TAG, strings[55]);
                return;
            }
        }

        // getExperimentsConfig takes the monitor itself, since it is synchronized.
        HttpURLConnection connection = syncClient.upload(entries, config, snapshot, stateSnapshot, properties, sequence, pendingEvents, getExperimentsConfig());

        // Only a non-null connection commits the snapshot and marks the captured events uploaded.
        // After a failed upload, both remain pending for the next attempt.
        if (connection != null) {
            summaryStore.commit(snapshot);
            eventStore.markUploaded(pendingEvents, connection);
        }
    }

    /**
     * Setting the flag first makes the unlocked shutdown checks in other methods refuse new work
     * before the stores close. Nothing shown resets it.
     */
    synchronized public void shutdown() {
        shutdown = true;
        eventStore.shutdown();
        summaryStore.shutdown();
        syncClient.shutdown();
    }

    /**
     * Returns a new empty list, not null, when shut down or before experiments exist.
     */
    synchronized public List<ActiveTest> getActiveTests() {
        if (shutdown) {
            return new ArrayList<ActiveTest>();
        }

        ExperimentConfig experiments = experimentEngine.getExperiments();
        if (experiments == null) {
            return new ArrayList<ActiveTest>();
        }

        return experiments.getActiveTests();
    }

    synchronized public ConfigView getCurrentConfig() {
        return experimentEngine.getConfig();
    }

    synchronized public void setCustomAttributes(Map<String, Object> data) {
        setAttributeValues(ValueKey.CUSTOM_ATTRIBUTES, data);
    }

    synchronized public Object getAttribute(ValueKey key, String name) {
        return deviceAttributes.getValue(key, name);
    }

    synchronized public void setAttribute(ValueKey key, String name, Object value) {
        setAttributeValues(key, new AttributeMap(this, name, value));
    }

    /**
     * Re-evaluation runs only when the recorded values actually changed and the key is not the
     * participation key.
     */
    synchronized public void setAttributeValues(ValueKey key, Map<String, Object> data) {
        if (shutdown) {
            return;
        }

        if (deviceAttributes.recordEvent(key, data) && key != ValueKey.PARTICIPATION) {
            processUpdate(strings[33]);
        }
    }

    synchronized public void refreshAttribute(ValueKey key) {
        refreshAttributes(Arrays.asList(new ValueKey[]{key}));
    }

    /**
     * Drops the cached values for every listed key and then re-evaluates once, not once per key.
     */
    synchronized public void refreshAttributes(List<ValueKey> list) {
        if (shutdown) {
            return;
        }

        for (ValueKey key : list) {
            deviceAttributes.dropEvent(key);
        }

        processUpdate(strings[72]);
    }

    /**
     * Skips evaluation until a Metadata request is loaded. Otherwise it re-runs evaluation with
     * empty attribute maps, logging the reason through LogAndCollectTask.
     */
    synchronized private void processUpdate(String reason) {
        ConfigView config = experimentEngine.getConfig();
        if (config == null || !(config.getRequest() instanceof Metadata)) {
            return;
        }

        evaluateAndRefresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new LogAndCollectTask(this, reason));
    }

    /**
     * Resolves a class and two static methods by name. A missing class is logged as info and
     * missing methods as an error. If the first method is found but the second is not,
     * sdkAddMethod is set while sdkSetMethod stays null.
     */
    synchronized private void bindReflection() {
        try {
            Class pathClass = Class.forName(strings[30]);
            this.sdkAddMethod = pathClass.getDeclaredMethod(strings[27], String.class, Map.class);
            this.sdkSetMethod = pathClass.getDeclaredMethod(strings[26], String.class, String[].class);
            ApptimizeLogger.infoFixedTag(TAG, strings[29]);
        } catch (ClassNotFoundException e) {
            ApptimizeLogger.infoFixedTag(TAG, strings[31]);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorFixedTag(TAG, strings[28]);
        }
    }

    /**
     * Requires both methods and the reflection flag. It invokes the add method with a category and
     * the test's name, variant and their combination, then passes the set method every
     * participated test from getTestInfos. Only the two listed reflection exceptions are caught
     * and logged.
     */
    synchronized public void reportTestToSdk(TestRecord test) {
        if (sdkAddMethod == null || sdkSetMethod == null) {
            return;
        }

        if (!reflectionEnabled) {
            return;
        }

        try {
            String category = strings[2];
            String title = test.getName();
            String variableName = test.getVariantName();

            Map<String, String> eventMetadata = new HashMap<String, String>();
            eventMetadata.put(strings[5], test.getName());
            eventMetadata.put(strings[3], test.getVariantName());
            eventMetadata.put(strings[1], title + "" + variableName);

            // A null receiver is used because both targets are invoked as static methods.
            sdkAddMethod.invoke(null, category, eventMetadata);

            Map<String, ApptimizeTestInfo> infoMap = getTestInfos();
            List<String> enrolledKeys = new ArrayList<String>();
            for (String testName : infoMap.keySet()) {
                ApptimizeTestInfo info = infoMap.get(testName);
                if (info.userHasParticipated()) {
                    enrolledKeys.add(info.getTestName() + "" + info.getEnrolledVariantName());
                }
            }
            sdkSetMethod.invoke(null, category, enrolledKeys.toArray(new String[enrolledKeys.size()]));
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorFixedTag(TAG, strings[0]);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorFixedTag(TAG, strings[4]);
        }
    }

    /**
     * Builds the public info for one test. Enrollment time comes from the start time,
     * participation time from the enrollment store, and the count from the participation attribute
     * keyed by iuid with variant id; a missing count becomes 0.
     */
    private ApptimizeTestInfo buildTestInfo(TestRecord test) {
        Long testIuid = test.getVersionId();
        Date enrolledAt = null;
        if (test.getStartTime() != null) {
            enrolledAt = new Date(test.getStartTime().longValue());
        }

        Map<Long, Long> participatedTests = this.enrollmentStore.getParticipationTimes();
        Date participatedAt = null;
        if (participatedTests.containsKey(testIuid)) {
            participatedAt = new Date(participatedTests.get(testIuid));
        }

        String participationKey = testIuid + "" + test.getVariantId();
        Integer participationCount = ((Integer) this.deviceAttributes.getValue(ValueKey.PARTICIPATION, participationKey));
        if (participationCount == null) {
            participationCount = 0;
        }

        return new ApptimizeTestInfo(test.getName(), test.getTestId(), test.getDetails(), test.getVariantName(), testIuid, enrolledAt, participatedAt, this.enrollmentStore.hasParticipated(testIuid), test.getVariantId(), test.getCycle(), participationCount, this.getUserId(), this.getAppKey());
    }

    /**
     * Returns the cached map when present. Otherwise it maps each enrolled test's name to its info
     * and caches the result. The empty maps returned when no Metadata request exists are not
     * cached, and an enrolled id missing from the request is logged and skipped.
     */
    synchronized public Map<String, ApptimizeTestInfo> getTestInfos() {
        if (infoCache != null) {
            ApptimizeLogger.verbose(TAG, strings[22]);
            return infoCache;
        }

        Map<String, ApptimizeTestInfo> result = new HashMap<String, ApptimizeTestInfo>();

        ConfigView config = this.experimentEngine.getConfig();
        if (config == null) {
            return Collections.unmodifiableMap(result);
        }

        MetadataDocument experimentContext = config.getRequest();
        if (!(experimentContext instanceof Metadata)) {
            return Collections.unmodifiableMap(result);
        }

        Metadata request = (Metadata) experimentContext;
        for (Long enrolledId : getEnrolledIds()) {
            TestRecord testContainer = request.findTest(enrolledId);
            if (testContainer == null) {
                ApptimizeLogger.errorFixedTag(TAG, strings[23] + enrolledId + strings[24]);
                continue;
            }

            ApptimizeTestInfo info = buildTestInfo(testContainer);
            // Entries are keyed by test name, so a later test with the same name replaces an
            // earlier one.
            result.put(testContainer.getName(), info);
        }

        ApptimizeLogger.verbose(TAG, strings[25]);
        infoCache = Collections.unmodifiableMap(result);
        return infoCache;
    }

    /**
     * Covers every test in the request, not only enrolled ones, keyed by version id. The result is
     * rebuilt on every call and both levels are unmodifiable.
     */
    synchronized public Map<Long, Map<String, Object>> getTestHistory() {
        Map<Long, Map<String, Object>> history = new HashMap<Long, Map<String, Object>>();

        ConfigView config = this.experimentEngine.getConfig();
        if (config == null) {
            return Collections.unmodifiableMap(history);
        }

        MetadataDocument request = config.getRequest();
        if (!(request instanceof Metadata)) {
            return Collections.unmodifiableMap(history);
        }

        Metadata sample = (Metadata) request;

        for (TestRecord test : sample.getTests()) {
            Map<String, Object> entry = new HashMap<String, Object>();

            entry.put(strings[34], test.getVersionId());
            entry.put(strings[35], test.getVariantName());
            entry.put(strings[37], test.getTestId());
            entry.put(strings[36], test.getName());

            history.put(test.getVersionId(), Collections.unmodifiableMap(entry));
        }

        return Collections.unmodifiableMap(history);
    }

    /**
     * Acts only when the id really changes, with nulls compared. Unenrollment is reported against
     * the old experiments before the switch. The id is then passed to the event store and engine,
     * user-scoped attributes are dropped and re-evaluated, and the resulting experiments are
     * reported as changes from nothing.
     */
    synchronized public void setUserId(String newId) {
        if (!AppUtils.equalsNullSafe(userId, newId)) {
            unenrollMissing(experimentEngine.getExperiments());
            userId = newId;
            eventStore.setUserId(newId);
            experimentEngine.setUserKey(newId);

            refreshAttributes(Arrays.asList(new ValueKey[]{ValueKey.CUSTOM_ATTRIBUTES, ValueKey.USER_PROPERTIES, ValueKey.USER_TAGS, ValueKey.USER_COHORTS, ValueKey.USER_SESSION}));
            diffConfigs(null, experimentEngine.getExperiments());
        }
    }

    /**
     * Unsynchronized read of a field written under the lock.
     */
    public String getUserId() {
        return userId;
    }

    public String getAppKey() {
        return appKey;
    }

    synchronized public void setExperimentRunListener(Apptimize.OnExperimentRunListener experimentRunListener) {
        this.experimentRunListener = experimentRunListener;
    }

    synchronized public void setTestRunListener(Apptimize.OnTestRunListener testRunListener) {
        this.testRunListener = testRunListener;
    }

    synchronized public void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener enrollmentListener) {
        this.enrollmentListener = enrollmentListener;
    }

    synchronized public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    synchronized public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    synchronized final Set<Long> getEnrolledIds() {
        return experimentEngine.getEnrolledIds();
    }

    public synchronized KeyValueSource getSettings() {
        return settings;
    }

    public synchronized ExperimentConfig getExperimentsConfig() {
        return experimentEngine.getExperiments();
    }

    /**
     * Returned maps are unmodifiable wrappers over the stores' own maps.
     */
    public synchronized Map<String, Object> getDeviceProperties() {
        return Collections.unmodifiableMap(deviceAttributes.getProperties());
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return deviceAttributes.getUserProperties();
    }

    public synchronized Map<String, Object> getAttributesFor(EntryFilter filter) {
        return deviceAttributes.getMatching(filter);
    }

    public synchronized Map<String, Object> getAttributesOf(ValueKey key) {
        return deviceAttributes.getValues(key);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(flagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getRecordedKeys() {
        return Collections.unmodifiableMap(pathResolver.getGroups());
    }

    public synchronized List<Map<String, Object>> getEventLogs() {
        return Collections.unmodifiableList(attributeStore.getLogs());
    }

    /**
     * Static helper that reads one value group from any tracker without going through an instance.
     */
    static public Map<String, Object> readAttribute(DeviceAttributes tracker, ValueKey key) {
        return tracker.getValues(key);
    }

    /**
     * Lookup table for log messages, metadata keys and reflected class and method names used
     * throughout the class, filled once by the static initializer below.
     */
    private static final String[] strings;

    // Decodes the string table: each character is XOR-ed with a five-value rolling key.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // The loop runs over all 78 slots, so the encoded array must hold at least that many
        // entries; indexes 0 to 77 are used above.
        String[] decoded = new String[78];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // The key is chosen by position modulo 5, so it repeats every five characters;
                // each string restarts at position 0.
                switch (position % 5) {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 89;
                        break;
                    case 2:
                        key = 110;
                        break;
                    case 3:
                        key = 91;
                        break;
                    default:
                        key = 43;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
