/*
 * Reads the stored file from the app's files directory and wraps its parsed view in an
 * ExperimentConfig whose maps, sets and list are all empty.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the stored meta-state from disk for metadata the engine cannot evaluate: the configuration
 * holds the stored state and no values.
 */
final class SnapshotLoader {
    static final String TAG = SnapshotLoader.class.getSimpleName();
    // hidden file name of the stored state
    private static final String FILE_NAME = "";

    private SnapshotLoader() {
    }

    /**
     * Returns null when readFileText gives null. It also returns null when the text is not valid
     * JSON or ConfigView.fromJson throws JSONException, and in that case the exception is logged.
     */
    static ExperimentConfig load(Context context, HostContext host) {
        String text = AppUtils.readFileText(new File(context.getFilesDir(), FILE_NAME));
        if (text == null) {
            return null;
        }
        try {
            return new ExperimentConfig(ConfigView.fromJson(new JSONObject(text), host), Collections.<String, Setting>emptyMap(), Collections.<String, Setting>emptyMap(), Collections.<String, Long>emptyMap(), Collections.<Long>emptySet(), Collections.<String>emptySet(), Collections.<ActiveTest>emptyList());
        } catch (JSONException e) {
            ApptimizeLogger.warningThrowable(TAG, "", e);
            return null;
        }
    }
}
