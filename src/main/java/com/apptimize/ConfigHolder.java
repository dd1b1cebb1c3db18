/*
 * Caches one ConfigView lazily: the first getCurrent reads and parses the file, later calls return
 * the cached value, and store replaces memory and file together. Every operation that is not
 * private synchronizes on the holder, so a read cannot interleave with a store. The temp flag
 * picks which of two file names in the app's files directory backs this holder, so a saved holder
 * and a temporary holder can coexist.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the current meta-state in memory and in a file.
 */
class ConfigHolder {
    static final String TAG = ConfigHolder.class.getSimpleName();
    // hidden file names (saved state, temporary state) and charset
    private static final String[] NAMES = {"", "", ""};

    private final ComponentHolder appContext;
    private final HostContext env;
    private final boolean temp;
    private ConfigView current;
    /**
     * Set once memory has been filled by a read, a store or a clear; an absent or corrupt file
     * also sets it, so a failed read is not retried on every call.
     */
    private boolean loaded;

    ConfigHolder(ComponentHolder appContext, HostContext env, boolean temp) {
        this.appContext = appContext;
        this.env = env;
        this.temp = temp;
    }

    synchronized ConfigView getCurrent() {
        if (!loaded) {
            loaded = true;
            current = read();
        }
        return current;
    }

    synchronized void store(ConfigView view) {
        current = view;
        // Setting loaded here keeps a later getCurrent from replacing this view with the file's
        // contents if the write below fails.
        loaded = true;
        write(view);
    }

    /** Deletes the stored copy; the one in memory stays. */
    synchronized void discard() {
        // A missing file is not an error; only a file that exists but cannot be deleted is logged.
        File file = getFile();
        if (file.isFile() && !file.delete()) {
            ApptimizeLogger.warning(TAG, "" + file);
        }
    }

    /** Forgets the state in memory. */
    synchronized void clear() {
        // loaded stays true, so getCurrent returns null afterward instead of re-reading the file,
        // even if the file still exists.
        current = null;
        loaded = true;
    }

    private File getFile() {
        return new File(appContext.getContext().getFilesDir(), NAMES[temp ? 1 : 0]);
    }

    private ConfigView read() {
        String text = AppUtils.readFileText(getFile());
        // Null text yields no state, the same result as a corrupt file below.
        if (text == null) {
            return null;
        }
        try {
            return ConfigView.fromJson(new JSONObject(text), env);
        } catch (JSONException e) {
            ApptimizeLogger.warningThrowable(TAG, "", e);
            env.getErrorReporter().report(ErrorCode.JSON_ERROR, e);
            return null;
        }
    }

    private void write(ConfigView view) {
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(getFile()), NAMES[2]);
            // An I/O failure is only logged: memory is already updated while the file may be stale
            // or partial, and store returns normally.
            writer.write(view.getValues().toString());
        } catch (IOException e) {
            ApptimizeLogger.warningThrowable(TAG, "", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    ApptimizeLogger.warningThrowable(TAG, "", e);
                }
            }
        }
    }
}
