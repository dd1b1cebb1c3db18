/*
 * Holds the current variant configuration as a ConfigSnapshot plus the last version accepted from
 * outside, and moves it forward by swapping in new snapshots with a higher version. The
 * constructor registers listeners on an EventDispatcher and builds two reflection-backed objects:
 * tracker, bound to recordTestRun, recordValue and recordSum, which receives a checksum of the
 * state after each change, and uploader, bound to restoreState. commit and the record methods are
 * synchronized and return early once shutdown has set closed. Off the guarded thread, replaceState
 * serializes the new state and passes it through restoreState and uploader so that the guarded
 * thread installs it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStore implements SyncedComponent {
    /**
     * Dispatcher created with this store as its owner; the listeners registered below receive its
     * configuration and activity events.
     */
    private final EventDispatcher hub;
    private HostContext sdk;
    /**
     * Set only by shutdown; commit and the record methods read it under the same lock, so an
     * update already running finishes before shutdown proceeds.
     */
    private volatile boolean closed = false;
    /**
     * Swapped for a new ConfigSnapshot whenever the version moves; the variant objects inside are
     * also changed in place by the record methods.
     */
    ConfigSnapshot state = new ConfigSnapshot();
    /**
     * Highest version commit has accepted; starting at -1 lets a first commit with version 0
     * through.
     */
    long lastVersion = -1;
    private EventLogger tracker;
    private RemoteSource uploader;
    final static String tag = ConfigStore.class.getSimpleName();

    public ConfigStore(ComponentHolder appContext, HostContext sdk) {
        this.sdk = sdk;
        hub = new EventDispatcher(this, appContext, sdk);
        hub.register(EventDispatcher.CONFIG_EVENT, new ConfigChangeListener(this, sdk));
        hub.register(EventDispatcher.ACTIVITY_EVENT, new ActivityStartListener(this));
        hub.register(EventDispatcher.CONFIG_EVENT, new ConfigSyncListener(this, sdk));
        try {
            // Pairs string-table entries with methods of this class found by reflection, and
            // builds each object with the thread guard.
            tracker = new ReflectionBuilder(this)
                    .bind(strings[11], ConfigStore.class.getDeclaredMethod("recordTestRun", long.class))
                    .bind(strings[9], ConfigStore.class.getDeclaredMethod("recordValue", String.class, double.class))
                    .bind(strings[12], ConfigStore.class.getDeclaredMethod("recordSum", String.class, double.class))
                    .build(sdk.getThreadGuard());
            uploader = new ReflectionBuilder(this)
                    .bind(strings[8], ConfigStore.class.getDeclaredMethod("restoreState", Map.class))
                    .build(sdk.getThreadGuard());
        } catch (NoSuchMethodException e) {
            // A failed lookup is only logged, and construction still goes on to start().
            ApptimizeLogger.errorFixedTagThrowable(tag,strings[10], e);
        }
        // Runs last so the dispatcher starts only after every listener is registered.
        start();
    }

    @Override
    public long computeChecksum() {
        try {
            // The checksum covers the JSON form of the whole snapshot, so any change to variants,
            // list or version changes the input.
            Map<Object, Object> blob = JsonMaps.toMap(state.toJson());
            return CryptoUtils.mapChecksum(blob);
        }
        catch (JSONException je) {
            ApptimizeLogger.errorThrowable(tag,strings[4], je);
            sdk.getErrorReporter().report(ErrorCode.JSON_ERROR, je);
            // On a JSON failure, 0 is returned after the error is logged and reported.
            return 0;
        }
    }

    @Override
    public void start() {
        hub.start();
    }

    @Override
    public void stop() {
        // stop and flush must run on the guarded thread; the guard checks this.
        sdk.getThreadGuard().assertOnThread();
        hub.flush();
    }

    @Override
    public void flush() {
        sdk.getThreadGuard().assertOnThread();
        tracker.logSync(computeChecksum());
    }

    /**
     * Synchronized so that it waits for any update that holds the lock.
     */
    public synchronized void shutdown() {
        closed = true;
        hub.stop();
    }

    protected synchronized ConfigSnapshot snapshot() {
        return state;
    }

    protected synchronized long getSequence() {
        return lastVersion;
    }

    protected synchronized void commit(ConfigSnapshot s) {
        try {
            // After shutdown, commits are dropped before the thread check runs.
            if (closed)
                return;
            sdk.getThreadGuard().assertOnThread();
            // A negative version raises an exception; a lower version is logged as an error and a
            // repeated version as a warning, and both are dropped. With lastVersion 5, versions 4
            // and 5 are ignored and 6 is taken.
            if (s.getVersion() < 0) {
                throw new IllegalStateException(strings[15]);
            }
            if (s.getVersion() < lastVersion) {
                ApptimizeLogger.errorFixedTag(tag,strings[13]);
                return;
            }
            if (s.getVersion() == lastVersion) {
                ApptimizeLogger.warning(tag,strings[14]);
                return;
            }
            lastVersion = s.getVersion();
            // Collects the experiment ids of the incoming variants.
            Set<String> newExperimentIds = new HashSet<String>();
            for (Variant variant : s.getVariantList()) {
                newExperimentIds.add(variant.info.getExperimentId());
            }
            boolean isExistingVariant = false;
            List<Variant> variantDeletions = new ArrayList<Variant>();
            // Splits the current list: a variant whose experiment id is in the incoming set sets
            // the flag, and each other variant is kept in variantDeletions.
            for (Variant variant : state.getVariantList()) {
                if (newExperimentIds.contains(variant.info.getExperimentId()))
                    isExistingVariant = true;
                else
                    variantDeletions.add(variant);
            }
            // The snapshot is rebuilt only when at least one current variant shares an experiment
            // id with the incoming ones.
            if (isExistingVariant) {
                // Same version: with state version 6, list [A,B], and only A matching,
                // variantDeletions is [B]. That differs from [A,B] and is not empty, so the new
                // list is [B] with version 7.
                if (state.getVersion() == s.getVersion()) {
                    if (!variantDeletions.equals(state.getVariantList())) {
                        long v = state.getVersion();
                        if (!variantDeletions.isEmpty())
                            v++;
                        state = new ConfigSnapshot(state.getVariants(), variantDeletions, v);
                    }
                } else {
                    // Different versions: the list becomes variantDeletions and the version always
                    // rises by one.
                    state = new ConfigSnapshot(state.getVariants(), variantDeletions, state.getVersion() + 1);
                }
            }
            // The checksum is reported even when the state was not rebuilt.
            tracker.logSync(computeChecksum());
        }
        catch (IllegalStateException e) {
            // IllegalStateException, including the negative-version one, reaches the caller.
            throw e;
        }
    }

    protected synchronized void recordTestRun(long variantId) {
        try {
            DebugFileLog.logField(strings[6], variantId);
            if (closed)
                return;
            // An unknown id returns without a version bump or a log entry.
            Variant variant = state.getVariants().get(variantId);
            DebugFileLog.logData(strings[7], variant);
            if (variant == null)
                return;
            variant.recordRun();
            bumpVersion();
            tracker.log(strings[5], computeChecksum(), new Object[] { variantId });
        }
        catch (IllegalStateException e) {
            throw e;
        }
    }

    protected synchronized void recordValue(String name, double value) {
        try {
            if (closed)
                return;
            // Sets the named metric on every variant in the map; the version is bumped even when
            // the map is empty.
            for (Variant variant : state.getVariants().values()) {
                ApptimizeLogger.verboseFixedTag(tag,strings[2] + variant.info.getName() + strings[0]);
                variant.metrics.setValue(name, value);
            }
            bumpVersion();
            tracker.log(strings[1], computeChecksum(), new Object[] { name, value });
        }
        catch (IllegalStateException e) {
            throw e;
        }
    }

    protected synchronized void recordSum(String name, double value) {
        try {
            if (closed)
                return;
            // Same path as recordValue, but adds the value to the metric instead of replacing it.
            for (Variant variant : state.getVariants().values()) {
                ApptimizeLogger.verboseFixedTag(tag,strings[18] + variant.info.getName() + strings[17]);
                variant.metrics.addValue(name, value);
            }
            bumpVersion();
            tracker.log(strings[16], computeChecksum(), new Object[] { name, value });

        }
        catch (IllegalStateException e) {
            throw e;
        }
    }

    private synchronized void bumpVersion() {
        // Keeps the same map and list and raises the version by one; callers already hold the
        // lock, which Java lets them take again.
        state = new ConfigSnapshot(state.getVariants(), state.getVariantList(), state.getVersion() + 1);
    }

    protected synchronized void replaceState(Map<Long, Variant> variants, List<Variant> variantList) {
        // A null argument keeps the current map or list.
        if (variants == null) {
            variants = state.getVariants();
        }
        if (variantList == null) {
            variantList = state.getVariantList();
        }
        if (!sdk.getThreadGuard().isOnThread()) {
            // Hand the new state over to the owning thread in serialized form
            try {
                // Version -1 is passed because restoreState uses only the variants and the list;
                // the on-thread branch computes the real version.
                Map<Object, Object> blob = JsonMaps.toMap(new ConfigSnapshot(variants, variantList, -1).toJson());
                restoreState(blob);
            }
            catch (JSONException e) {
                ApptimizeLogger.warning(tag,strings[3]);
                sdk.getErrorReporter().report(ErrorCode.JSON_ERROR, e);
            }
        }
        else {
            // On the guarded thread, installs the state at the current version plus one and
            // flushes the dispatcher.
            long v = state.getVersion() + 1;
            state = new ConfigSnapshot(variants, variantList, v);
            if (sdk.getThreadGuard().isOnThread()) {
                hub.flush();
            }
        }
    }
    
    private synchronized void restoreState(Map<Object, Object> saved) {
        // On the guarded thread, rebuilds the snapshot and calls replaceState, which then takes
        // its on-thread branch. Elsewhere, the map is passed to uploader.
        if (sdk.getThreadGuard().isOnThread()) {
            try {
                JSONObject jsonObject = JsonMaps.toJson(saved);
                ConfigSnapshot snapshot = ConfigSnapshot.fromJson(jsonObject, sdk);
                replaceState(snapshot.getVariants(), snapshot.getVariantList());
                return;
            }
            catch (JSONException jsonException) {
                ApptimizeLogger.warning(tag,strings[20]);
                sdk.getErrorReporter().report(ErrorCode.JSON_ERROR, jsonException);
                return;
            }
        }
        uploader.call(strings[19], saved);
    }
    private static final String[] strings;
    // Decodes the obfuscated string table
    static{
        // Holds the 21 table entries filled by the loop below.
        String[] strs = new String[21];
        int ssi = 0;
        String str = "";
        int ssj = -1;
        while (true) {
            ssj++;
            char[] charArr = str.toCharArray();
            for (int ssk = 0; ssk < charArr.length; ssk++) {
                // Each character is XORed with one of five keys, chosen by its position mod 5.
                switch (ssk % 5) {
                    case 0: charArr[ssk] = (char) (charArr[ssk] ^ 62); break;
                    case 1: charArr[ssk] = (char) (charArr[ssk] ^ 29); break;
                    case 2: charArr[ssk] = (char) (charArr[ssk] ^ 32); break;
                    case 3: charArr[ssk] = (char) (charArr[ssk] ^ 31); break;
                    default: charArr[ssk] = (char) (charArr[ssk] ^ 23); break;
                }
            }
            strs[ssi++] = new String(charArr).intern();
            // ssj 0 to 19 each load the next source and continue; at ssj 20 there is no case, so
            // the loop breaks after strs[20] is filled.
            switch (ssj) {
            case 0: str = ""; continue;
            case 1: str = ""; continue;
            case 2: str = ""; continue;
            case 3: str = ""; continue;
            case 4: str = ""; continue;
            case 5: str = ""; continue;
            case 6: str = ""; continue;
            case 7: str = ""; continue;
            case 8: str = ""; continue;
            case 9: str = ""; continue;
            case 10: str = ""; continue;
            case 11: str = ""; continue;
            case 12: str = ""; continue;
            case 13: str = ""; continue;
            case 14: str = ""; continue;
            case 15: str = ""; continue;
            case 16: str = ""; continue;
            case 17: str = ""; continue;
            case 18: str = ""; continue;
            case 19: str = ""; continue;
            }
            break;
        }
        strings = strs;
    }
}
