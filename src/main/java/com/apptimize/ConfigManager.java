/*
 * Keeps one process-wide manager that fetches remote configuration on a repeating timer and opens
 * a ready latch once a usable config exists. An early fetch may run on its own thread before the
 * manager is built. Its response is parked in static fields by processResponse and applied either
 * at once or later by create; fetchFinished then clears that state. Each fetch picks a list of
 * server keys from the configured URL or from server settings, depending on cache-only mode,
 * readiness and foreground state, and tries them in order. The polling interval is recomputed on
 * foreground changes, and responses are posted to TaskDispatcher for asynchronous handling.
 */
package com.apptimize;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ConfigManager implements TrackerListener, SyncedComponent {

    /**
     * Log tag, assigned the class's simple name at the end of the static initializer after the
     * string table is built.
     */
    static final String TAG;

    /**
     * Wall-clock time when the latest early fetch started, set by startEarlyFetch; fetchFinished
     * logs the milliseconds elapsed since then.
     */
    private static long startTime = 0;

    private final ExperimentCache experimentCache;
    /**
     * Its current config id is compared with the clock as the time of the last fetch, and its
     * current config supplies the version and device key; fetchFromAnyServer locks it before
     * serverSettings.
     */
    final DataStore dataStore;

    private final ConfigClient client;
    private final TimerFactory timers;
    /**
     * Counted down once a config is usable, either by create when the stored config is still fresh
     * or by markReady; a countDown at zero has no effect.
     */
    private final CountDownLatch readyLatch;
    /**
     * Foreground tracker; may be null, in which case the app is treated as being in the
     * foreground.
     */
    private final TrackerContract gate;
    /**
     * Built in the constructor by binding string-table names to this class's methods; left unset
     * if a method lookup fails.
     */
    private EventLogger eventLogger;
    private RemoteSource loader;

    /**
     * Holds the server key lists, intervals and expiry state; its monitor guards delay computation
     * and key selection.
     */
    private final ServerSettings serverSettings;
    HostContext environment;
    /**
     * When set and debug mode is off, fetches use the store's key list whatever the readiness and
     * foreground state.
     */
    private final boolean cacheOnly;

    /**
     * Static hand-off state for the early fetch: true between startEarlyFetch and fetchFinished;
     * the next three fields hold a response that arrived before it was applied.
     */
    private static boolean initializing = false;
    private static JSONObject cachedConfig = null;
    private static HttpURLConnection pendingConnection = null;
    private static String pendingSource = null;

    /**
     * Polling interval from properties; when non-null and debug mode is off, computeDelay uses it
     * in place of the server-provided interval.
     */
    private final Long overrideDelay;
    /**
     * Server URL from properties, or the debug default, plus its digest; when non-null and debug
     * mode is off, fetches go to this URL alone.
     */
    private final String serverUrl;
    private final String serverDigest;

    /**
     * Repeating fetch timer built around a ConfigTask and seeded with the last config id;
     * computeDelay sets its interval.
     */
    private final RepeatingTimer scheduler;

    // 1 until the manager is ready, then 0; as a SyncedComponent, this count is its checksum.
    public long pendingCount() {
        return readyLatch.getCount();
    }

    @Override
    public long computeChecksum() {
        return pendingCount();
    }

    /**
     * Singleton set by create and read under the class lock by getInstance; null until create has
     * finished building the manager.
     */
    private static ConfigManager instance;

    /**
     * Falls back to DebugConfig.defaultValue when the properties carry no server URL.
     */
    public static String readServer(Properties properties) {
        String key = ApptimizeCore.readServerUrl(properties);
        if (key == null) {
            key = DebugConfig.defaultValue;
        }

        return key;
    }

    /**
     * Hashes a one-element list holding the server URL, passing three empty lists for the other
     * inputs; returns null when readServer yields null.
     */
    public static String readServerDigest(Properties properties) {
        String key = readServer(properties);

        if (key != null) {
            List<String> pieces = new ArrayList<String>();
            pieces.add(key);

            return CryptoUtils.computeDigest(pieces, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
        } else {
            return null;
        }
    }

    /**
     * Ends an early fetch: logs the time since startTime, restarts the existing manager's timer,
     * and clears the parked response so that a later create does not apply it again. When reached
     * from applyCachedConfig inside create, instance is not yet assigned, so the restart is
     * skipped here and create does it instead.
     */
    static synchronized void fetchFinished(boolean reset) {
        ApptimizeLogger.verboseFixedTag(TAG, strings[8]);
        DebugFileLog.logMessage(strings[9] + (System.currentTimeMillis() - startTime) + strings[7]);

        if (getInstance() != null) {
            getInstance().requestSync(false);
        }

        initializing = false;
        cachedConfig = null;
        pendingConnection = null;
        pendingSource = null;
    }

    /**
     * Runs a RequestTask on a new thread only when no manager exists; initializing stays true
     * until fetchFinished, which keeps create from restarting the timer in the meantime.
     */
    public static synchronized void startEarlyFetch(ConfigClient client, List<String> urls, String environmentName) {
        if (getInstance() != null) {
            return;
        }

        initializing = true;
        startTime = System.currentTimeMillis();

        RequestTask task = new RequestTask(urls, client, environmentName);
        new Thread(task).start();
    }

    private ConfigManager(ConfigClient client, DataStore dataStore, Properties properties, CountDownLatch readyLatch, ExperimentCache experimentCache, TrackerContract gate, ServerSettings serverSettings, HostContext environment, boolean cacheOnly) {
        this.client = client;
        this.dataStore = dataStore;
        this.timers = environment.getTimerFactory();
        this.readyLatch = readyLatch;
        this.experimentCache = experimentCache;
        this.gate = gate;
        this.serverSettings = serverSettings;
        this.environment = environment;
        this.cacheOnly = cacheOnly;
        this.overrideDelay = ApptimizeCore.readPollingInterval(properties);
        this.serverUrl = readServer(properties);
        this.serverDigest = readServerDigest(properties);

        // Each bind pairs a string-table name with a declared method of this class; a
        // NoSuchMethodException is logged, and the fields not yet built stay unset.
        try {
            eventLogger = new ReflectionBuilder(this)
                .bind(strings[10], ConfigManager.class.getDeclaredMethod("markReady"))
                .build(environment.getThreadGuard());
            loader = new ReflectionBuilder(this)
                .bind(strings[11], ConfigManager.class.getDeclaredMethod("finishIfReady"))
                .bind(strings[14], ConfigManager.class.getDeclaredMethod("refreshState"))
                .build(environment.getThreadGuard());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorFixedTagThrowable(TAG, strings[12], e);
        }

        // Must be created here because create calls computeDelay right after construction, and
        // that call sets this timer's interval.
        scheduler = timers.createTask(new ConfigTask(this, environment), dataStore.getCurrentConfigId());
        loader.call(strings[13]);
    }

    /**
     * Counts the latch down and logs the remaining count; the count goes from 1 to 0, and repeated
     * calls leave it at 0.
     */
    final void markReady() {
        readyLatch.countDown();
        eventLogger.log(strings[16], pendingCount());
    }

    /**
     * Must run on the guarded thread; it calls markReady only when the latch is already at zero,
     * so it never opens the latch itself.
     */
    private void finishIfReady() {
        environment.getThreadGuard().assertOnThread();
        if (readyLatch.getCount() <= 0)
            markReady();
    }

    /**
     * Returns the existing manager if there is one; otherwise builds it, registers it with the
     * server settings and the tracker, and sets the timer interval through computeDelay.
     */
    public static synchronized ConfigManager create(ConfigClient client, DataStore dataStore, Properties properties, CountDownLatch readyLatch, ExperimentCache experimentCache, TrackerContract gate, ServerSettings serverSettings, HostContext environment, boolean cacheOnly) {
        if (getInstance() != null) {
            return getInstance();
        }

        final ConfigManager manager = new ConfigManager(client, dataStore, properties, readyLatch, experimentCache, gate, serverSettings, environment, cacheOnly);
        serverSettings.setConfigManager(manager);

        manager.registerWith(gate);
        final long delay = manager.computeDelay();
        // The stored config id is used as the last fetch time: if that time plus the delay lies in
        // the future, the stored config counts as fresh and the latch opens at once. Example:
        // lastFetch 1,000,000, delay 600,000 and now 1,200,000 give 1,200,000 < 1,600,000, so the
        // manager is ready.
        Long lastFetch = dataStore.getCurrentConfigId();
        if (lastFetch != null && environment.getTimerFactory().currentTimeMillis() < lastFetch + delay) {
            readyLatch.countDown();
        }

        // A response that the early fetch parked before this manager existed is applied now.
        if (cachedConfig != null) {
            manager.applyCachedConfig();
        }

        // Published after applyCachedConfig, so getInstance inside fetchFinished still returned
        // null there. The timer is restarted here unless an early fetch is still running; in that
        // case fetchFinished restarts it when that fetch ends.
        instance = manager;
        if (!initializing) {
            instance.requestSync(false);
        }

        return instance;
    }

    public static synchronized ConfigManager getInstance() {
        return instance;
    }



    /**
     * Hands the parked static response to handleConfigResponse, marks the manager ready, then
     * clears the parked state through fetchFinished.
     */
    private void applyCachedConfig() {
        DebugFileLog.logMessage(strings[22]);
        ApptimizeLogger.infoFixedTag(TAG, strings[21]);
        handleConfigResponse(cachedConfig, pendingConnection, pendingSource);

        markReady();
        fetchFinished(false);
    }

    /**
     * Parks the early-fetch response in static fields; if a manager already exists the response is
     * applied now, otherwise create applies it later.
     */
    static synchronized void processResponse(JSONObject config, HttpURLConnection connection, String source) {
        DebugFileLog.logMessage(strings[24]);
        ApptimizeLogger.infoFixedTag(TAG, strings[25]);

        cachedConfig = config;
        pendingConnection = connection;
        pendingSource = source;

        if (getInstance() != null) {
            getInstance().applyCachedConfig();
        }
    }

    public void stopTimer() {
        scheduler.stop();
    }

    /**
     * With expire true, restarts the timer using its interval and returns unless debug mode is on;
     * otherwise, and also in debug mode, it calls restartTimer.
     */
    public void requestSync(boolean expire) {
        if (expire) {
            scheduler.restartWithInterval();

            if (!StringFormatter.debugEnabled) {
                return;
            }
        }

        scheduler.restartTimer();
    }

    /**
     * On the guarded thread, triggers a fetch immediately and returns unless debug mode is on; off
     * that thread, it calls through loader with a string-table name instead.
     */
    public void refreshState() {
        if (environment.getThreadGuard().isOnThread()) {
            scheduler.triggerImmediately();

            if (!StringFormatter.debugEnabled) {
                return;
            }
        }

        loader.call(strings[15]);
    }

    /**
     * Foreground changes alter which interval computeDelay picks, so both tracker callbacks
     * recompute it.
     */
    @Override
    public void onStopped() {
        computeDelay();
    }

    @Override
    public void onStarted(Activity activity) {
        computeDelay();
    }

    /**
     * Returns true as soon as one key yields a successful fetch. Returns false when the key list
     * is empty or every key tried fails; in debug mode only the first key is tried.
     */
    final boolean fetchFromAnyServer() {
        boolean debugEnabled = StringFormatter.debugEnabled;

        List<String> keys;
        String serverDigest;

        ApptimizeLogger.debugFixedTag(TAG, strings[26]);

        // A configured server URL bypasses server settings and uses its own digest; otherwise both
        // the keys and the digest come from the settings store.
        checkKeys: {
            if (serverUrl != null) {
                keys = new ArrayList<String>();
                keys.add(serverUrl);
                serverDigest = this.serverDigest;

                if (!debugEnabled)
                    break checkKeys;
            }

            // Locks dataStore before serverSettings; keeping that order wherever both are held
            // avoids a lock-order deadlock.
            synchronized (dataStore) {
                synchronized (serverSettings) {
                    selectKeys: {
                        if (cacheOnly) {
                            keys = serverSettings.getStore().getKeys();
                            if (!debugEnabled)
                                break selectKeys;
                        }
                        // Before the manager is ready, the default keys are used when the app is
                        // in the background or no config is stored, and the next keys otherwise;
                        // after it is ready, the extra keys are used.
                        if (readyLatch.getCount() > 0) {
                            if (!isGateOpen() || dataStore.getCurrentConfigId() == null) {
                                keys = serverSettings.getStore().getDefaults();
                                if (!debugEnabled)
                                    break selectKeys;
                            }
                            keys = serverSettings.getStore().getNext();
                            if (debugEnabled)
                                keys = serverSettings.getStore().getExtras();
                        } else {
                            keys = serverSettings.getStore().getExtras();
                        }
                    }
                    // Every key list taken from settings shares the store's secondary key as its
                    // digest.
                    serverDigest = serverSettings.getStore().getSecondaryKey();
                }
            }
        }

        // Keys are tried in list order; debug mode stops after the first failed attempt.
        for (String key : keys) {
            if (fetchFromServer(key, serverDigest)) {
                ApptimizeLogger.info(TAG, strings[28] + key + strings[29]);
                return true;
            } else {
                ApptimizeLogger.info(TAG, strings[30] + key);
            }
            if (debugEnabled)
                break;
        }

        ApptimizeLogger.warning(TAG, strings[27] + keys);

        return false;
    }

    private boolean fetchFromServer(String url, String source) {
        ApptimizeLogger.info(TAG, strings[20]);
        String digest = null;
        ConfigView cachedConfig = dataStore.getCurrentConfig();
        // The stored device key is sent only when the stored config carries this SDK's version;
        // with no config, a null version or a mismatch, null is sent.
        if (cachedConfig != null && cachedConfig.getVersion() != null && AppUtils.getSdkVersion().equals(cachedConfig.getVersion())) {
            digest = cachedConfig.getDeviceKey();
        }

        // ConfigCallback sets this flag, but it is read as soon as fetchConfig returns, so only a
        // callback that completed within that call counts as success.
        AtomicBoolean success = new AtomicBoolean(false);

        client.fetchConfig(url, digest, new ConfigCallback(this, success, source));
        return success.get();
    }

    /**
     * Skips the check when no config id is stored; otherwise, if the last fetch is too old and
     * settings are not yet expired, refreshes server settings, logs them before and after, and
     * fetches at once.
     */
    final void checkExpiration() {
        Long currentConfigId = dataStore.getCurrentConfigId();
        if (currentConfigId != null) {
            // 72 hours in milliseconds
            if (currentConfigId + 259200000L < timers.currentTimeMillis()) {
                ServerSettingsValues settings = serverSettings.getStore();
                if (!settings.isExpired()) {
                    ApptimizeLogger.warning(TAG, strings[6] + 72L + strings[4]);
                    ApptimizeLogger.warning(TAG, strings[3] + settings);
                    ApptimizeLogger.warning(TAG, strings[5]);
                    serverSettings.refresh();
                    ApptimizeLogger.warning(TAG, strings[2] + serverSettings.getStore());
                    ApptimizeLogger.warning(TAG, strings[1]);

                    scheduler.triggerImmediately();
                }
            }
        }
    }

    /**
     * Logs the raw response and records it, then posts a ConfigResponseTask so that it is
     * processed asynchronously; the caller returns before the config is applied. jsonDict must be
     * non-null because toString is called on it.
     */
    final void handleConfigResponse(JSONObject jsonDict, HttpURLConnection connection, String source) {
        ApptimizeLogger.verboseFixedQuiet(TAG, strings[18]);
        DebugFileLog.writeEntry("", jsonDict);
        ApptimizeLogger.debugFixedQuiet(TAG, strings[19] + jsonDict.toString());

        TaskDispatcher.post(new ConfigResponseTask(this, jsonDict, connection, source));
    }

    /**
     * Sets the scheduler interval and returns it. The override wins when present; otherwise the
     * foreground interval is used while the gate is open and the duration in the background. In
     * debug mode the override gives way to settings, and the duration is used even in the
     * foreground.
     */
    public long computeDelay() {
        boolean debugEnabled = StringFormatter.debugEnabled;
        long interval = 0;

        synchronized (serverSettings) {
            if (overrideDelay != null) {
                interval = overrideDelay;

                if (!debugEnabled) {
                    scheduler.setInterval(interval);
                    return interval;
                }
            }

            if (isGateOpen()) {
                interval = serverSettings.getStore().getForegroundInterval();
                if (debugEnabled)
                    interval = serverSettings.getStore().getDuration();
            } else {
                interval = serverSettings.getStore().getDuration();
            }

            scheduler.setInterval(interval);
        }

        return interval;
    }

    /**
     * Package-private hooks: onSyncStart and onCancelled only log, while flushSettings also
     * persists the custom IDs for the user.
     */
    final void onSyncStart() {
        ApptimizeLogger.verboseFixedQuiet(TAG, strings[17]);
    }

    final void flushSettings() {
        ApptimizeLogger.info(TAG, strings[23]);

        dataStore.persistCustomIdsForUser();
    }

    final void onCancelled() {
        ApptimizeLogger.info(TAG, strings[0]);
    }

    /**
     * A null tracker is tolerated; the manager then gets no foreground callbacks.
     */
    private void registerWith(TrackerContract gate) {
        if (gate != null) {
            gate.addListener(this);
        }
    }

    /**
     * With no tracker the app counts as foreground, which affects both the interval computeDelay
     * picks and the keys chosen before the manager is ready.
     */
    private boolean isGateOpen() {
        if (gate != null) {
            return gate.isForeground();
        } else {
            return true;
        }
    }

    /**
     * No lifecycle work is needed here; the timer is driven by create, requestSync and
     * refreshState.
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
     * Table of 31 strings filled by the static initializer and read by index in log calls and
     * reflection bindings.
     */
    private static final String[] strings;
    // Decodes the obfuscated string table.
    static {
        // One string is stored per pass: with lastCase at -1 the default case fills index 0, case
        // k fills index k+1 and moves on to k+2, and case 29 fills index 30 and ends the loop.
        String[] table = new String[31];
        String[] tableRef = table;
        int index = 0;
        String chunk = "";
        int lastCase = -1;

        l1: while (true) {
            int caseIndex = lastCase;
            char[] chars = chunk.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            // State 0 XORs characters and state 1 stores the chunk once position reaches its end;
            // a zero-length chunk goes straight to state 1.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            if (length == 0) state = 1;
            while (true) {
                if (state == 0) {
                    char[] target = buffer;
                    int at = position;
                    while (true) {
                        char c = target[at];
                        int key;
                        // The XOR key cycles with period 5 and is chosen by position mod 5.
                        switch (position % 5) {
                            case 0:
                                key = 123;
                                break;
                            case 1:
                                key = 95;
                                break;
                            case 2:
                                key = 106;
                                break;
                            case 3:
                                key = 96;
                                break;
                            default:
                                key = 118;
                                break;
                        }
                        target[at] = (char) (c ^ key);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        target = buffer;
                        at = end;
                    }
                    state = 1;
                    continue;
                }
                if (end <= position) {
                    // Interned so that equal strings share one instance.
                    String value = new String(buffer).intern();
                    switch (caseIndex) {
                        case 0: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 2;
                            chunk = "";
                            lastCase = 1;
                            continue l1;
                        }
                        case 1: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 3;
                            chunk = "";
                            lastCase = 2;
                            continue l1;
                        }
                        case 2: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 4;
                            chunk = "";
                            lastCase = 3;
                            continue l1;
                        }
                        case 3: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 5;
                            chunk = "";
                            lastCase = 4;
                            continue l1;
                        }
                        case 4: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 6;
                            chunk = "";
                            lastCase = 5;
                            continue l1;
                        }
                        case 5: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 7;
                            chunk = "";
                            lastCase = 6;
                            continue l1;
                        }
                        case 6: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 8;
                            chunk = "";
                            lastCase = 7;
                            continue l1;
                        }
                        case 7: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 9;
                            chunk = "";
                            lastCase = 8;
                            continue l1;
                        }
                        case 8: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 10;
                            chunk = "";
                            lastCase = 9;
                            continue l1;
                        }
                        case 9: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 11;
                            chunk = "";
                            lastCase = 10;
                            continue l1;
                        }
                        case 10: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 12;
                            chunk = "";
                            lastCase = 11;
                            continue l1;
                        }
                        case 11: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 13;
                            chunk = "";
                            lastCase = 12;
                            continue l1;
                        }
                        case 12: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 14;
                            chunk = "";
                            lastCase = 13;
                            continue l1;
                        }
                        case 13: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 15;
                            chunk = "";
                            lastCase = 14;
                            continue l1;
                        }
                        case 14: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 16;
                            chunk = "";
                            lastCase = 15;
                            continue l1;
                        }
                        case 15: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 17;
                            chunk = "";
                            lastCase = 16;
                            continue l1;
                        }
                        case 16: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 18;
                            chunk = "";
                            lastCase = 17;
                            continue l1;
                        }
                        case 17: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 19;
                            chunk = "";
                            lastCase = 18;
                            continue l1;
                        }
                        case 18: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 20;
                            chunk = "";
                            lastCase = 19;
                            continue l1;
                        }
                        case 19: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 21;
                            chunk = "";
                            lastCase = 20;
                            continue l1;
                        }
                        case 20: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 22;
                            chunk = "";
                            lastCase = 21;
                            continue l1;
                        }
                        case 21: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 23;
                            chunk = "";
                            lastCase = 22;
                            continue l1;
                        }
                        case 22: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 24;
                            chunk = "";
                            lastCase = 23;
                            continue l1;
                        }
                        case 23: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 25;
                            chunk = "";
                            lastCase = 24;
                            continue l1;
                        }
                        case 24: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 26;
                            chunk = "";
                            lastCase = 25;
                            continue l1;
                        }
                        case 25: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 27;
                            chunk = "";
                            lastCase = 26;
                            continue l1;
                        }
                        case 26: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 28;
                            chunk = "";
                            lastCase = 27;
                            continue l1;
                        }
                        case 27: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 29;
                            chunk = "";
                            lastCase = 28;
                            continue l1;
                        }
                        case 28: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 30;
                            chunk = "";
                            lastCase = 29;
                            continue l1;
                        }
                        case 29: {
                            tableRef[index] = value;
                            break l1;
                        }
                        default: {
                            tableRef[index] = value;
                            tableRef = table;
                            index = 1;
                            chunk = "";
                            lastCase = 0;
                            continue l1;
                        }
                    }
                }
                state = 0;
            }
        }

        strings = table;

            // Runs after the table is assigned, leaving no manager and no early fetch in progress.
            TAG = ConfigManager.class.getSimpleName();
            initializing = false;
            ConfigManager.instance = null;
    }
}
