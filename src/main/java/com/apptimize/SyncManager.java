/*
 * Keeps the app's experiment configuration and switches between a base config store and a
 * temporary session store, rebuilding the enrolled-experiment snapshot when new metadata arrives.
 * Incoming events go through applyEvent or applyStateChange, which either store a ConfigView
 * directly or run the event-handler chain followed by an apply task. applyUpdate leads through
 * applyIfNewer to processUpdate, which evaluates criteria, runs visitor pipelines over the
 * metadata, saves a new ExperimentConfig and sends a view to listeners. Changes reach listeners as
 * tasks on the LISTENER executor and are logged through a reflective method dispatcher, which also
 * routes three names to restoreSnapshot, requestSync and applyEventMap. Mutable state is guarded
 * by the instance monitor.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class SyncManager implements SyncedComponent {
    static final String logTag = SyncManager.class.getSimpleName();
    /**
     * Message and dispatcher-name strings used by the log calls, filled once at class load.
     */
    private static final String[] strings;
    private final FlagStore flagStore;
    private final String installId;
    private final String environmentName;
    private String userKey;
    /**
     * Built in the constructor; it records calls together with the current checksum and maps three
     * names onto private methods of this class.
     */
    private EventLogger methodDispatcher;
    private final DataStore dataStore;
    private final ServerSettings serverSettings;
    private final HostContext config;
    private SubscriptionKeys subscriptionKeys;
    /**
     * A copy-on-write list, so listener tasks on another thread can iterate it while addListener
     * appends.
     */
    List<StateCallback> listeners = new CopyOnWriteArrayList<StateCallback>();
    private final List<EventHandler> handlers;
    /**
     * Counts processPending calls since the last startSession; only the values 1 and 2 trigger
     * work.
     */
    private int pendingCount = 0;
    /**
     * The holder passed to the constructor; isInTempMode compares activeStore to it by identity.
     */
    private final ConfigHolder baseStore;
    private final ConfigHolder tempStore;
    /**
     * Points at either baseStore or tempStore, and every read or write of the current view goes
     * through it.
     */
    ConfigHolder activeStore;
    /**
     * Latest enrolled-experiment state, null until one is loaded, restored or saved;
     * computeChecksum and getEnrolledIds treat null as empty.
     */
    private ExperimentConfig snapshot;
    private ComponentHolder contextProvider;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // Each entry is decoded and interned exactly once, so the array indices used below stay
        // fixed for the life of the class.
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Reverses the XOR masking of the stored message strings.
    private static String decode(String value) {
        // The mask cycles through five fixed values by index mod 5, so index 7 uses the same mask
        // as index 2, namely 10; applying decode twice returns the input.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 40;
                    break;
                case 1:
                    mask = 25;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 54;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public SyncManager(ConfigHolder configHolder, ComponentHolder contextProvider, ComponentHolder appContext, List<EventHandler> handlers, DataStore dataStore, ServerSettings serverSettings, FlagStore flagStore, String installId, String userKey, String environmentName, HostContext config, SubscriptionKeys subscriptionKeys) {
        // Both references start at the same holder, so the manager begins outside temp mode.
        this.activeStore = configHolder;
        this.baseStore = configHolder;
        this.contextProvider = contextProvider;
        this.handlers = handlers;
        this.dataStore = dataStore;
        this.serverSettings = serverSettings;

        this.flagStore = flagStore;
        this.installId = installId;
        this.environmentName = environmentName;
        this.config = config;
        this.subscriptionKeys = subscriptionKeys;

        setUserKey(userKey);

        ApptimizeLogger.info(logTag, strings[6]);

        // If the temporary holder already has a current view, the manager starts in temp mode on
        // that store.
        this.tempStore = new ConfigHolder(appContext, config, true);
        if (tempStore.getCurrent() != null) {
            this.activeStore = tempStore;
            tempStore.discard();
        }

        try {
            // Each bound method is looked up by its exact parameter list; a mismatch throws
            // NoSuchMethodException, which is logged here and leaves methodDispatcher unassigned.
            methodDispatcher = new ReflectionBuilder(this)
                    .bind(strings[5], SyncManager.class.getDeclaredMethod("restoreSnapshot", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .bind(strings[7], SyncManager.class.getDeclaredMethod("requestSync"))
                    .bind(strings[4], SyncManager.class.getDeclaredMethod("applyEventMap", Map.class))
                    .build(config.getThreadGuard());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorFixedTagThrowable(logTag, strings[3], e);
        }
        setUserKey(userKey);
    }

    @Override
    public synchronized long computeChecksum() {
        final Adler32 adler32 = new Adler32();

        // With no snapshot, both sets are empty, so the checksum is still well defined.
        final Set<Long> experimentIds = snapshot != null ? snapshot.getExperimentIds() : new HashSet<Long>();
        final Set<String> experimentNames = snapshot != null ? snapshot.getExperimentNames() : new HashSet<String>();

        // IDs are folded in before names; swapping the order changes the resulting value.
        CryptoUtils.updateWithLong(adler32, CryptoUtils.checksum(experimentIds));
        CryptoUtils.updateWithLong(adler32, CryptoUtils.checksum(experimentNames));

        return adler32.getValue();
    }

    /**
     * The lifecycle hooks from SyncedComponent do no work here.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void flush() {
    }

    /**
     * Outside temp mode the event goes through applyStateChange; when API_VERSIONING is zero that
     * path returns without touching baseStore.
     */
    public synchronized void applyEvent(Metadata sample, String eventName, String eventType, ConfigSnapshot current, Set<Long> experimentIds, RequestConfig evaluationContext, Task callback) {
        if (!isInTempMode()) {
            applyStateChange(sample, eventName, eventType, false, current, experimentIds, evaluationContext, callback);

            if (SimpleFeatureFlags.API_VERSIONING == 0) {
                return;
            }
        }
        // In temp mode the event is stored in baseStore rather than the active temp store, so it
        // becomes current again once endSession switches back.
        ConfigView snapshot = new ConfigView(environmentName, eventName, eventType, config.getExecutors().getSessionId(), sample, experimentIds, AppUtils.getSdkVersion(), false);
        baseStore.store(snapshot);
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * callback is run without a null check on every path, so callers must pass a non-null task.
     */
    public synchronized void applyUpdate(final ConfigSnapshot response, final Set<Long> associations, final RequestConfig evaluationContext, final Task callback) {
        final int flags = SimpleFeatureFlags.API_VERSIONING;
        final ConfigView current = activeStore.getCurrent();

        if (current != null) {
            final MetadataDocument event = current.getEvent();

            // A Metadata event runs the post-process handler chain and then applyIfNewer before
            // the callback.
            if (event instanceof Metadata) {
                dispatchWithHandlers(event, new Task() {
                    @Override
                    public void run() {
                        applyIfNewer(event, response, current, associations, evaluationContext);
                        callback.run();
                    }
                });

                if (flags == 0) return;
            }

            // Disk writes are allowed for the load, and the previous policy is restored in finally
            // even if the load throws.
            final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                final ExperimentConfig old = snapshot;
                snapshot = SnapshotLoader.load(contextProvider.getContext(), config);
                notifyChange(old, snapshot, ChangeType.UPDATED);
            } finally {
                StrictMode.setThreadPolicy(policy);
            }

            dispatchWithHandlers(event, new LogAndRunCallback(this, callback));

            if (flags == 0) return;
        }

        // Reached when there is no current view, so the callback still runs even though nothing
        // was applied.
        ApptimizeLogger.debugFixedTag(logTag, strings[17]);
        callback.run();
    }

    /**
     * Processes the update only when no view is active or the active event is not newer; with an
     * active time of 5, an update at 5 is processed and one at 4 is skipped.
     */
    private synchronized void applyIfNewer(MetadataDocument update, ConfigSnapshot response, ConfigView snapshot, Set<Long> associations, RequestConfig evaluationContext) {
        ConfigView event = getConfig();
        if (event == null || event.getEvent().getTime() <= update.getTime()) {
            // The cast holds because applyUpdate only schedules this method for Metadata events.
            processUpdate((Metadata) update, response, snapshot, associations, evaluationContext);
        }
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * Builds the handler task only when run is called; head is the first node of the handler list.
     */
    static Task wrapProcess(final MetadataDocument event, final LinkedNode<EventHandler> head, final Task completion) {
        return new Task() {
            @Override
            public void run() {
                new ProcessMetaDataTask(head, completion, event).run();
            }
        };
    }

    static Task wrapPostProcess(final MetadataDocument event, final LinkedNode<EventHandler> head, final Task completion) {
        return new Task() {
            @Override
            public void run() {
                new PostProcessMetaDataTask(head, completion, event).run();
            }
        };
    }

    /**
     * Runs the post-process handler chain on the calling thread, ending with completion.
     */
    private void dispatchWithHandlers(MetadataDocument event, Task completion) {
        wrapPostProcess(event, LinkedNode.fromList(handlers), completion).run();
    }

    /**
     * Runs the process handler chain on the calling thread, ending with completion.
     */
    private void dispatch(MetadataDocument event, Task completion) {
        wrapProcess(event, LinkedNode.fromList(handlers), completion).run();
    }

    void processPending() {
        // Acts only on the guarded thread while in temp mode; other calls do not change the
        // counter.
        if (!config.getThreadGuard().isOnThread() || !isInTempMode()) return;

        ++pendingCount;

        // The second call ends the session, the first discards the active store, and later calls
        // fall through both checks.
        if (pendingCount == 2) {
            endSession();

            if (SimpleFeatureFlags.API_VERSIONING == 0) {
                return;
            }
        }
        if (pendingCount == 1) {
            activeStore.discard();
        }
    }

    public void startSession(Metadata event) {
        // The store switch and counter reset happen under the lock; recording and logging below
        // run outside it.
        synchronized (this) {
            pendingCount = 0;
            ApptimizeLogger.info(logTag, strings[13]);
            activeStore = tempStore;
            activeStore.discard();
            activeStore.clear();
        }

        // The event is recorded with an empty name and a null type.
        dataStore.recordEventAsync(event, "", null, true);

        try {
            methodDispatcher.log(strings[15], computeChecksum(), JsonMaps.toMap(event.getParams()));
        } catch (JSONException e) {
            // The session switch above has already happened, so a JSON failure only affects the
            // log entry, which is reported as SYNC_FAILURE.
            ApptimizeLogger.warningFixedTagThrowable(logTag, strings[14], e);
            config.getErrorReporter().report(ErrorCode.SYNC_FAILURE, e);
        }
    }

    public void endSession() {
        ConfigView current;
        synchronized (this) {
            // The temp store is discarded before switching back, and the base view is captured
            // under the same lock.
            activeStore.discard();
            activeStore = baseStore;
            current = activeStore.getCurrent();
        }

        MetadataDocument event = current != null ? current.getEvent() : null;
        // Only a Metadata event is recorded again, with the name and type stored alongside it.
        if (event instanceof Metadata) {
            dataStore.recordEventAsync((Metadata) event, current.getEventName(), current.getEventType(), true);
        }
        methodDispatcher.log(strings[8], computeChecksum(), new Object[]{null});
    }


    /**
     * Reflective target; a null map ends the current session.
     */
    public void applyEventMap(Map<Object, Object> map) {
        if (map == null) {
            endSession();
            if (SimpleFeatureFlags.API_VERSIONING == 0) {
                return;
            }
        }
        // This local shadows the config field, so the field is reached as this.config here.
        Metadata config = null;
        try {
            config = Metadata.fromJson(JsonMaps.toJson(map), this.config);
        } catch (JSONException e) {
            ApptimizeLogger.warningFixedTagThrowable(logTag, strings[16], e);
            this.config.getErrorReporter().report(ErrorCode.SYNC_FAILURE, e);
        }
        // A parse failure leaves config null, so no session is started.
        if (config != null) startSession(config);
    }

    synchronized void applyStateChange(final Metadata sample, final String eventName, final String eventType, final boolean pushToClient, final ConfigSnapshot response, final Set<Long> associations, final RequestConfig evaluationContext, final Task callback) {
        final ConfigView current = activeStore.getCurrent();
        // Unlike applyEvent's temp-mode view, this one is built with the last flag set to true.
        final ConfigView next = new ConfigView(environmentName, eventName, eventType, config.getExecutors().getSessionId(), sample, associations, AppUtils.getSdkVersion(), true);

        // When replacement is needed, the process handler chain runs first and then
        // ApplyMetaDataTask, ordered by the sample's time; otherwise the view is simply stored.
        if (pushToClient || shouldReplace(current, next)) {
            final int order = sample.getTime();

            dispatch(sample, new Task() {
                @Override
                public void run() {
                    new ApplyMetaDataTask(SyncManager.this, order, next, sample, response, associations, evaluationContext, callback).run();
                }
            });
        } else {
            activeStore.store(next);

            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Converts each Setting's values into a plain map under the same key, in the form passed to
     * the dispatcher log.
     */
    private static Map<String, Map<Object, Object>> toRawMap(Map<String, Setting> settings) throws JSONException {
        final int flags = SimpleFeatureFlags.API_VERSIONING;
        Map<String, Map<Object, Object>> map = new HashMap<String, Map<Object, Object>>();

        for (Map.Entry<String, Setting> setting : settings.entrySet()) {
            map.put(setting.getKey(), JsonMaps.toMap(setting.getValue().getValues()));
            if (flags != 0) break;
        }
        return map;
    }

    /**
     * Reverses toRawMap; a ClassCastException while parsing is rethrown as JSONException, so
     * callers handle one exception type.
     */
    private Map<String, Setting> fromRawMap(Map<String, Map<Object, Object>> map) throws JSONException {
        final int flags = SimpleFeatureFlags.API_VERSIONING;
        Map<String, Setting> settings = new HashMap<String, Setting>();

        for (Map.Entry<String, Map<Object, Object>> param : map.entrySet()) {
            try {
                settings.put(param.getKey(), Setting.parse(JsonMaps.toJson(param.getValue()), config));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
            if (flags != 0) break;
        }
        return settings;
    }

    // Invoked reflectively through the method dispatcher.
    private synchronized void restoreSnapshot(Map<Object, Object> event, Map<String, Map<Object, Object>> matched, Map<String, Map<Object, Object>> session, Map<String, Long> advance, Set<Long> expired, Set<String> commits, List<Object> deleted) {
        try {
            final ExperimentConfig old = snapshot;
            snapshot = new ExperimentConfig(ConfigView.fromJson(JsonMaps.toJson(event), config), fromRawMap(matched), fromRawMap(session), advance, expired, commits, ActiveTest.listFromJson(JsonMaps.toJson(deleted)));
            notifyChange(old, snapshot, ChangeType.RESTORED);
        } catch (JSONException e) {
            ApptimizeLogger.warningFixedTagThrowable(logTag, strings[1], e);
            config.getErrorReporter().report(ErrorCode.SYNC_FAILURE, e);
        } catch (MissingKeyException e) {
            ApptimizeLogger.warningFixedTagThrowable(logTag, strings[0], e);
            config.getErrorReporter().report(ErrorCode.SYNC_FAILURE, e);
        }
    }

    private synchronized void saveSnapshot(ConfigView event, Map<String, Setting> matched, Map<String, Setting> session, Map<String, Long> advance, Set<Long> expired, Set<String> commits, List<ActiveTest> deleted) {
        // The new snapshot is assigned and announced before logging, so the checksum logged below
        // reflects it.
        final ExperimentConfig old = snapshot;
        snapshot = new ExperimentConfig(event, matched, session, advance, expired, commits, deleted);
        notifyChange(old, snapshot, ChangeType.UPDATED);

        try {
            methodDispatcher.log(strings[11], computeChecksum(), JsonMaps.toMap(event.getValues()), toRawMap(matched), toRawMap(session), advance, expired, commits, JsonMaps.toJson(ActiveTest.listToJson(deleted)));
        } catch (JSONException e) {
            // A conversion failure affects only the log entry; the snapshot is already saved.
            ApptimizeLogger.warningFixedTagThrowable(logTag, strings[12], e);
            config.getErrorReporter().report(ErrorCode.SYNC_FAILURE, e);
        }
    }

    /**
     * The snapshot parameter is a ConfigView that shadows the field; it is the event view handed
     * on to saveSnapshot.
     */
    synchronized void processUpdate(Metadata update, ConfigSnapshot view, ConfigView snapshot, Set<Long> associations, RequestConfig context) {
        final int flags = SimpleFeatureFlags.API_VERSIONING;
        // Starts from a copy of the response's variant list, so adding to tests leaves the
        // response unchanged.
        List<Variant> tests = new ArrayList<Variant>(view.getVariantList());
        Map<Long, Variant> old = view.getVariants();

        flagStore.load(update.getFlagRules(), context);

        // The evaluation context is extended with the loaded flags, grouped subscription keys and
        // the update time as retry count before any rule is evaluated.
        context = context.withFlags(flagStore.getFlags()).withTags(subscriptionKeys.getGroupedKeys()).withRetryCount(update.getTime());

        final Map<String, Setting> activeSettings = new HashMap<String, Setting>();
        final Map<String, Setting> queuedSettings = new HashMap<String, Setting>();
        final Map<String, Long> restartCounts = new HashMap<String, Long>();
        final Map<Long, Variant> simpleValues = new HashMap<Long, Variant>();
        final Set<Long> enabledEffects = new HashSet<Long>();
        final List<ActiveTest> activeTests = new ArrayList<ActiveTest>();

        final Set<Long> disabledExperiments = new HashSet<Long>();

        final ChangeCollector counter = ChangeCollector.create();

        // detectQA is true when the update's own criteria do not all pass; null criteria count as
        // passing, which gives false.
        final boolean detectQA = !all(update.getCriteria(), context);

        // With no associations, the simple pipeline fills queuedSettings as well as restartCounts
        // and activeTests.
        final boolean simpleSampling = (associations.isEmpty());

        if (simpleSampling) {
            buildSimplePipeline(update, queuedSettings, restartCounts, activeTests, context, config);
        }

        final Set<String> eventNames = collectKeys(update, associations, context);

        buildPipeline(update, old, simpleValues, activeSettings, enabledEffects, restartCounts, activeTests, counter, associations, context, installId, userKey, config);

        for (TargetedTest rule : update.getTargetedTests()) {
            // A targeted test is kept if any of its any-criteria pass, or if all of its
            // all-criteria pass and detectQA is false.
            if (any(rule.getAnyCriteria(), context) || (all(rule.getAllCriteria(), context) && !detectQA)) {
                activeTests.add(rule.getTest());
            }
            if (flags != 0) break;
        }

        for (Map.Entry<Long, Variant> experiment : old.entrySet()) {
            // Variants from the response that the pipeline did not place in simpleValues are
            // carried over into the outgoing list.
            if (!simpleValues.containsKey(experiment.getKey())) {
                tests.add(experiment.getValue());
            }
            if (flags != 0) break;
        }

        serverSettings.record(counter.result());

        // activeSettings is saved as the matched settings and queuedSettings as the session
        // settings.
        saveSnapshot(snapshot, activeSettings, queuedSettings, restartCounts, enabledEffects, eventNames, activeTests);

        sendSnapshot(new ConfigSnapshot(simpleValues, tests, -1L));

        ApptimizeLogger.verboseFixedTag(logTag, strings[10] + eventNames);
        ApptimizeLogger.infoFixedTag(logTag, strings[9]);
    }

    /**
     * Returns true on the first rule that evaluates to TRUE; a null result counts as no match, and
     * an empty list gives false.
     */
    private static boolean any(List<Rule> criteria, RequestConfig context) {
        final int flags = SimpleFeatureFlags.API_VERSIONING;
        for (Rule criterion : criteria) {
            Boolean result = criterion.evaluate(context);
            if (result != null && result) return true;
            if (flags != 0) break;
        }
        return false;
    }

    /**
     * A null or empty list gives true, and a rule returning null or false makes the whole check
     * fail.
     */
    private static boolean all(List<Rule> criteria, RequestConfig context) {
        final int flags = SimpleFeatureFlags.API_VERSIONING;
        if (criteria == null) return true;

        for (Rule criterion : criteria) {
            Boolean result = criterion.evaluate(context);
            if (result == null || !result) return false;
            if (flags != 0) break;
        }
        return true;
    }

    /**
     * Wires both filters into the collector and into the traversal, and only then starts the
     * visit, so the returned keys reflect association and context filtering.
     */
    private static Set<String> collectKeys(Metadata update, Set<Long> associations, RequestConfig context) {
        final KeyCollector visitor = new KeyCollector();
        final AssociationFilter associationVisitor = new AssociationFilter(associations);
        KeyCollector.setAssociationFilter(visitor, associationVisitor);
        final ContextFilter contextVisitor = new ContextFilter(context);
        KeyCollector.setContextFilter(visitor, contextVisitor);

        final CollectorTraversal dispatcher = new CollectorTraversal(visitor);
        dispatcher.add(associationVisitor);
        dispatcher.add(contextVisitor);
        update.accept(dispatcher);
        return KeyCollector.getKeys(visitor);
    }

    private static void buildPipeline(Metadata update, Map<Long, Variant> values, Map<Long, Variant> simpleValues, Map<String, Setting> settings, Set<Long> experiments, Map<String, Long> restartCounts, List<ActiveTest> activeTests, ChangeCollector counts, Set<Long> associations, RequestConfig context, String installId, String userId, HostContext config) {
        final SettingsBuilder settingsBuilder = new SettingsBuilder(values, simpleValues, experiments, settings, restartCounts, activeTests, config);
        final AssignmentBuilder assignment = new AssignmentBuilder(null);
        final ChangeRecorder changes = new ChangeRecorder(counts);
        // The handler nests the assignment builder with a composite of the settings builder and
        // change recorder, and the traversal passes results into it.
        final CompositeHandler first = new CompositeHandler(assignment, new CompositeHandler(settingsBuilder, changes));

        final ContextFilter contextVisitor = new ContextFilter(context);
        final VariantPolicy variantPolicy = new VariantPolicy();
        final Activator activator = new Activator();
        final AssociationFilter associationVisitor = new AssociationFilter(associations);
        final ConcurrencyFilter concurrency = new ConcurrencyFilter();

        final PipelineTraversal builder = new PipelineTraversal(installId, userId, first);

        // Filters are registered in this order before the cross-links below, and nothing runs
        // until update.accept starts the traversal.
        builder.add(contextVisitor);
        builder.add(associationVisitor);
        builder.add(variantPolicy);
        builder.add(activator);
        builder.add(concurrency);

        Activator.setVariantPolicy(activator, variantPolicy);
        Activator.setContextFilter(activator, contextVisitor);
        Activator.setAssociationFilter(activator, associationVisitor);

        // The variant policy gets a back-reference to the traversal that contains it.
        VariantPolicy.setTraversal(variantPolicy, builder);

        AssignmentBuilder.setContextFilter(assignment, contextVisitor);
        AssignmentBuilder.setAssociationFilter(assignment, associationVisitor);
        AssignmentBuilder.setActivator(assignment, activator);

        ChangeRecorder.setActivator(changes, activator);

        SettingsBuilder.setConcurrency(settingsBuilder, concurrency);
        SettingsBuilder.setActivator(settingsBuilder, activator);

        update.accept(builder);
    }

    /**
     * A reduced pipeline with only a context filter and experiment builder, writing into
     * simpleSettings, restartCounts and activeTests.
     */
    private static void buildSimplePipeline(Metadata update, Map<String, Setting> simpleSettings, Map<String, Long> restartCounts, List<ActiveTest> activeTests, RequestConfig context, HostContext config) {
        final SimpleSettingsBuilder settingsBuilder = new SimpleSettingsBuilder(simpleSettings, restartCounts, activeTests, config);
        final SimpleExperimentBuilder simpleExperimentBuilder = new SimpleExperimentBuilder();
        SimpleSettingsBuilder.setExperimentBuilder(settingsBuilder, simpleExperimentBuilder);

        final ContextFilter contextVisitor = new ContextFilter(context);
        SimpleSettingsBuilder.setContextFilter(settingsBuilder, contextVisitor);

        update.accept(new SimpleTraversal(settingsBuilder).add(contextVisitor).add(simpleExperimentBuilder));
    }

    private static boolean shouldReplace(ConfigView oldEvent, ConfigView newEvent) {
        // No replacement happens only when an old Metadata view exists with the same or a later
        // time, the same event name and the same hash; for example same name, same hash and both
        // times 10 gives false.
        return (oldEvent == null || newEvent.getEvent().getTime() > oldEvent.getEvent().getTime() || !(oldEvent.getEvent() instanceof Metadata) || !newEvent.getEventName().equals(oldEvent.getEventName()) || !newEvent.getHash().equals(oldEvent.getHash()));
    }

    public synchronized void addListener(StateCallback listener) {
        listeners.add(listener);
    }

    /**
     * The view update runs on the LISTENER executor, and the checksum is logged right after
     * queuing it.
     */
    private synchronized void sendSnapshot(final ConfigSnapshot response) {
        config.getExecutors().execute(ExecutorHolder.LISTENER, new ViewUpdateTask(this, response));

        methodDispatcher.log(strings[2], computeChecksum());
    }

    /**
     * Reflective target; it queues the sync request on the LISTENER executor.
     */
    private synchronized void requestSync() {
        config.getExecutors().execute(ExecutorHolder.LISTENER, new SyncRequestTask(this));
    }

    /**
     * old may be null on the first change; listeners receive both configs and the change type.
     */
    private synchronized void notifyChange(final ExperimentConfig old, final ExperimentConfig updated, final ChangeType type) {
        config.getExecutors().execute(ExecutorHolder.LISTENER, new TransitionChangeTask(this, old, updated, type));
    }

    /**
     * Compares references, not contents.
     */
    final synchronized boolean isInTempMode() {
        return (activeStore != baseStore);
    }

    public synchronized ConfigView getConfig() {
        return activeStore.getCurrent();
    }

    public synchronized Set<Long> getEnrolledIds() {
        // Without a snapshot an immutable empty set is returned.
        return snapshot != null ? snapshot.getExperimentIds() : Collections.<Long>emptySet();
    }

    /**
     * May return null before any snapshot has been loaded, restored or saved.
     */
    public synchronized ExperimentConfig getExperiments() {
        return snapshot;
    }
}
