/*
 * Works out, once per process, the state that holds the SDK back, and later reports the reason.
 * The constructor reads marker config files, a cache file named per process, and sets of SDK
 * versions kept in KeyValueStore. From these it sets optedOut, flagged and active. applyResponse
 * can later flag the current version from a JSON response. isAllowed, isEnabled and log read that
 * state, writeCache and clearCache manage the cache file, and sendPendingEvents turns the gathered
 * state into error-reporter events. active and flagged are changed under this object's monitor.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the cached initializer state for this app and process, the opt-out
 * list and whether log output is enabled.
 */
public class ComponentInitializer {
    /**
     * Application context rather than the one passed in, so the stored reference outlives any
     * single Activity; every KeyValueStore read and write uses it.
     */
    private final Context appContext;
    private final boolean debugMode;
    private final boolean optedOut;
    /**
     * Null when the constructor returns early (disabled outside debug, or API level below KitKat).
     * Otherwise a file in the app cache directory whose name depends on the process and SDK
     * version.
     */
    private final File cacheFile;
    private String processName;
    /**
     * Config marker loaded at construction; sendPendingEvents reports its status once and then
     * sets this to null.
     */
    ConfigEntry cachedConfig;
    ConfigEntry fallbackConfig;
    /**
     * Reason text for the initializer state, taken from the cache file or from one of two fixed
     * entries; sendPendingEvents reports it when non-empty.
     */
    private String cacheContents;
    /**
     * Guarded by this; while true, isAllowed returns false and log is allowed to write.
     */
    private boolean active;
    /**
     * True when the current SDK version is in the stored flagged set or a response paused it; log
     * then uses the prefix that carries the version.
     */
    private boolean flagged;

    /**
     * Built once at class load; code refers to entries only by index, so their order must not
     * change.
     */
    private final static String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private final static String TAG = ComponentInitializer.class.getSimpleName();

    // Strings are stored XOR-masked with a five-character key.
    private static String decode(final String masked) {
        // XOR is its own inverse, so the same routine masks and unmasks; the key cycles every five
        // characters, e.g. index 7 uses the case 2 key and index 10 wraps to case 0.
        final char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned so equal decoded texts share one instance.
        return new String(chars).intern();
    }

    /**
     * Order matters: processName must be found before the file-name helpers run, and cacheContents
     * must be set before each rememberSdkVersion call, which logs it.
     */
    public ComponentInitializer(final Context context, final HostContext clientEnvironment, final boolean globalEnable, final boolean debug) {
        processName = "";
        cachedConfig = null;
        fallbackConfig = null;
        cacheContents = null;
        active = false;
        flagged = false;

        appContext = context.getApplicationContext();

        debugMode = debug;

        // Neither debug nor global enable: no file is touched and active is true, so isAllowed
        // returns false and isEnabled returns true.
        if ((false == debug) && (false == globalEnable)) {
            cacheFile = null;

            optedOut = false;
            cacheContents = null;

            flagged = false;
            active = true;

            return;
        }

        // Below API 19 the same state is set and a warning is issued instead of reading any file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            cacheFile = null;

            optedOut = false;
            cacheContents = null;

            flagged = false;
            active = true;

            Apptimize.warnUnsupported(STRINGS[23]);
            return;
        }

        //if available get the process name
        if (globalEnable) {
            // Any failure here, such as a null process list, is swallowed and leaves processName
            // empty, which selects the shared file names.
            try {
                final int pid = android.os.Process.myPid();
                final ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[29]);
                final List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

                for (final ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        processName = info.processName;
                        break;
                    }
                }
            }
            catch(Exception x)
            {
            }
        }

        cachedConfig = MarkerFiles.load(context, clientEnvironment, configFileName());
        if (cachedConfig != null) {
            ApptimizeLogger.verbose(TAG, STRINGS[22] + cachedConfig.getTimestamp().getTime() + " " + cachedConfig.getTimestamp() + STRINGS[28] + cachedConfig.getStatus());
        }

        fallbackConfig = MarkerFiles.loadFallback(context, clientEnvironment, fallbackFileName());
        if (fallbackConfig != null) {
            ApptimizeLogger.verbose(TAG, STRINGS[20] + fallbackConfig.getTimestamp().getTime() + " " + fallbackConfig.getTimestamp());
        }

        // Disk reads are allowed only for this block so StrictMode does not flag the read on the
        // calling thread; the finally restores the caller's policy even if reading throws.
        final StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), cacheFileName());
            cacheContents = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }

        // A cache file from an earlier run becomes the reason; its SDK version is recorded and the
        // file is deleted so the next start does not see it again.
        if (cacheContents != null) {
            rememberSdkVersion();
            cacheFile.delete();
        }

        // A stored status whose first split part matches a fixed entry replaces any reason taken
        // from the cache file.
        if ((cachedConfig != null) && (cachedConfig.getStatus() != null) && (cachedConfig.getStatus().length() > 0)) {
            final String[] eventStatsParts = cachedConfig.getStatus().split("");
            if ((eventStatsParts.length > 0) && eventStatsParts[0].equals(STRINGS[27])) {
                cacheContents = STRINGS[25];
                rememberSdkVersion();
            }
        }

        // Tried only when no reason exists yet and both markers loaded; e.g. cached at 1,000,000
        // ms and fallback at 970,000 ms gives 1,000,000 < 1,030,000, so the fallback reason is
        // taken.
        if ((cacheContents == null) && (cachedConfig != null) && (fallbackConfig != null)) {
            // Allow a one-minute difference between the two config timestamps.
            if (cachedConfig.getTimestamp().getTime() < fallbackConfig.getTimestamp().getTime() + 60000) {
                cacheContents = STRINGS[21];
                rememberSdkVersion();
            }
        }

        // optedOut is final and fixed here; only an exact match of the current SDK version string
        // counts.
        final Set<String> optOut = loadStringSet(STRINGS[26]);
        optedOut = optOut.contains(AppUtils.getSdkVersion());
        ApptimizeLogger.verbose(TAG, STRINGS[30] + optedOut + STRINGS[19] + optOut);

        final Set<String> flaggedVersions = loadStringSet(STRINGS[24]);

        flagged = flaggedVersions.contains(AppUtils.getSdkVersion());

        // active starts equal to flagged, so an unflagged version starts with isAllowed true
        // unless opted out.
        active = flagged;
    }

    /**
     * Returns the first token read with the STRINGS[12] delimiter, or null when the file is
     * missing, empty (Scanner.next throws and is caught) or unreadable.
     */
    public String readCacheFile() {
        if (cacheFile.exists() == false) {
            return null;
        }

        Scanner s = null;

        try {
            s = new Scanner(cacheFile, STRINGS[11]);
            return s.useDelimiter(STRINGS[12]).next();
        } catch (final Exception e) {
            ApptimizeLogger.verbose(TAG, STRINGS[10] + e);

            return null;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Logs the reason and adds the SDK version to a stored JSON array of versions; the HashSet
     * keeps a version already present from being added twice.
     */
    private void rememberSdkVersion() {
        final String sdkVersion = AppUtils.getSdkVersion();

        ApptimizeLogger.info(TAG, STRINGS[4] + cacheContents);

        final Set<String> sent = loadStringSet(STRINGS[5]);
        sent.add(sdkVersion);
        saveString(STRINGS[6], new JSONArray(sent).toString());
    }

    /**
     * The pause list is parsed before the try so the finally can still act on it when saving the
     * statuses throws.
     */
    public void applyResponse(final JSONObject json) {
        final Set<String> pause = parseStringSet(json, STRINGS[9]);
        try {
            final Set<String> statuses = parseStringSet(json, STRINGS[7]);

            saveString(STRINGS[8], new JSONArray(statuses).toString());
        } finally {
            // Hold the SDK back when its version is listed in the response.
            if (pause.contains(AppUtils.getSdkVersion())) {
                boolean newlyPaused = false;
                // Only a change of active from false to true counts as newly paused, so repeated
                // responses shut the core down once.
                synchronized (this) {
                    if (!active) {
                        newlyPaused = true;
                    }
                    active = true;
                    flagged = true;
                }
                // Shutdown runs after the monitor is released, so it is not called while this
                // object is locked.
                if (newlyPaused) {
                    Apptimize.shutdownRunningCore();
                }
            }
        }
    }

    /**
     * Each SDK version gets its own cache file, and a named process gets a separate one; with no
     * process name only the version is appended.
     */
    private String cacheFileName() {
        return (processName.equals("") ? STRINGS[13] + AppUtils.getSdkVersion() : STRINGS[14] + processName + "" + AppUtils.getSdkVersion());
    }

    /**
     * Main-process and named-process markers use separate files; processName stays empty unless
     * the constructor matched this pid.
     */
    private String configFileName() {
        return (processName.equals("") ? STRINGS[16] : STRINGS[17] + processName);
    }

    private String cachePathFileName() {
        return STRINGS[15];
    }

    private String fallbackFileName() {
        return (processName.equals("") ? STRINGS[31] : STRINGS[32] + processName);
    }

    synchronized public boolean isEnabled() {
        return active;
    }

    public String getConfigPath(final Context context) {
        File pathFile = MarkerFiles.getFile(context, configFileName());

        return pathFile.getAbsolutePath();
    }

    public String getCachePath(final Context context) {
        // DebugConfig.useDeviceDirectory moves the file to device storage instead of the marker
        // directory; the name is the same either way.
        File pathFile = (DebugConfig.useDeviceDirectory ? new File(DeviceUtils.getStorageFile(), cachePathFileName()) : MarkerFiles.getFile(context, cachePathFileName()));

        return pathFile.getAbsolutePath();
    }

    synchronized public void setActive(final boolean active) {
        this.active = active;
    }

    /**
     * Returns false and writes nothing while isEnabled is false; otherwise returns true for every
     * level, even one with no case. The flagged prefix wins over the debug one.
     */
    public boolean log(final ApptimizeOptions.LogLevel level, final String tag, String message) {
        if (false == isEnabled()) {
            return false;
        }

        String prefix = "";

        if (flagged) {
            prefix = STRINGS[2] + AppUtils.getSdkVersion() + STRINGS[0];
        } else if (debugMode) {
            prefix = STRINGS[3];
        } else {
            prefix = STRINGS[1];
        }

        message = prefix + message;

        switch (level) {
            case DEBUG:
                ApptimizeLogger.debug(tag, message);
                return true;
            case INFO:
                ApptimizeLogger.info(tag, message);
                return true;
            case QUIET:
                ApptimizeLogger.quiet(tag, message);
                return true;
            case RESTART:
                ApptimizeLogger.restart(tag, message);
                return true;
            case WARNING:
                ApptimizeLogger.warning(tag, message);
                return true;
            case ERROR:
                ApptimizeLogger.error(tag, message);
                return true;
            default:
                return true;
        }
    }

    /**
     * Overwrites the cache file with contents encoded by STRINGS[18]. An IOException while
     * writing, including an unsupported charset, gives false. A failed close also returns false
     * from the finally, overriding a successful write, while the outer finally still restores the
     * StrictMode policy.
     */
    public synchronized boolean writeCache(final String contents) {
        boolean success;

        final StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream output = null;

            try {
                output = new FileOutputStream(cacheFile);
                final byte[] bytes = contents.getBytes(STRINGS[18]);

                output.write(bytes, 0, bytes.length);
                output.flush();
                success = true;
            } catch (final IOException e) {
                success = false;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (final IOException e) {
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }

        return success;
    }

    synchronized public void clearCache() {
        final StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    /**
     * True only when the version is not opted out and active is false; both early-return branches
     * of the constructor set active, so this is false there.
     */
    synchronized public boolean isAllowed() {
        return !optedOut && !active;
    }

    /**
     * A missing key gives an empty set; malformed JSON is logged and the values collected before
     * the error are returned.
     */
    synchronized private Set<String> loadStringSet(final String key) {
        final Set<String> values = new HashSet<String>();

        // Read data
        final String json = KeyValueStore.getInstance().getString(appContext, key, null);

        if (null != json) {
            try {
                JSONArray valuesJson = new JSONArray(json);
                for (int i = 0; i < valuesJson.length(); ++i) {
                    values.add(valuesJson.getString(i));
                }
            } catch (final JSONException e) {
                ApptimizeLogger.errorThrowable(TAG, STRINGS[39], e);
            }
        }

        return values;
    }

    synchronized private void saveString(final String key, final String value) {

        // Write data
        KeyValueStore.getInstance().putString(appContext, key, value);
    }

    /**
     * optJSONArray gives null for a missing or non-array field, so the result is an empty set; an
     * element that fails to read is logged and skipped without stopping the loop.
     */
    static private Set<String> parseStringSet(final JSONObject json, final String name) {
        final Set<String> values = new HashSet<String>();

        final JSONArray valuesJson = json.optJSONArray(name);
        if (valuesJson != null) {

            for (int i = 0; i < valuesJson.length(); ++i) {
                try {
                    values.add(valuesJson.getString(i));
                } catch (final JSONException e) {
                    ApptimizeLogger.errorThrowable(TAG, STRINGS[35], e);
                }
            }
        }

        return values;
    }

    /**
     * The config status is reported once, since cachedConfig is cleared afterwards. A non-empty
     * reason is reported on every call and skips the opt-out report, which is sent without
     * properties only when there is no reason.
     */
    public void sendPendingEvents(final HostContext environment) {
        if (cachedConfig != null) {
            final Map<String, String> properties = new HashMap<String, String>();

            if (cachedConfig.getStatus() != null && cachedConfig.getStatus().length() > 0) {
                properties.put(STRINGS[34], cachedConfig.getStatus());
            }

            environment.getErrorReporter().report(ErrorCode.CONFIG_STATUS, properties);

            cachedConfig = null;
        }

        if ((cacheContents != null) && (cacheContents.length() != 0)) {
            final Map<String, String> properties = new HashMap<String, String>();

            properties.put(STRINGS[33], cacheContents);

            environment.getErrorReporter().report(ErrorCode.INITIALIZER_STATE, properties);

            return;
        }

        if (optedOut) {
            environment.getErrorReporter().report(ErrorCode.INITIALIZER_STATE);
        }
    }

    public static void cleanupOldFiles(final Context context, final HostContext environment) {
        final File filesDirectory = MarkerFiles.getDirectory(context);
        // listFiles returns null when the directory cannot be listed, so that case and an empty
        // listing do nothing; each name starting with one of three prefixes is passed to
        // MarkerFiles.load and the result is discarded.
        final File[] configFiles = filesDirectory.listFiles();

        if ((configFiles != null) && (configFiles.length > 0)) {
            for (final File file : configFiles) {
                if (file.getName().startsWith(STRINGS[37]) || file.getName().startsWith(STRINGS[38]) || file.getName().startsWith(STRINGS[36]))                 {
                    MarkerFiles.load(context, environment, file.getName());
                }
            }
        }
    }
}
