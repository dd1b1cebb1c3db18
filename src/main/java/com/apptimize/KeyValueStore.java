/*
 * A process-wide singleton that opens one private SharedPreferences file lazily and routes string
 * reads, single writes and batched updates through it. The first Context passed to any method
 * opens the file; later calls reuse that file and ignore their own Context.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one SharedPreferences file, opened on first use.
 */
final class KeyValueStore {
    private static final KeyValueStore instance = new KeyValueStore();

    private SharedPreferences preferences;

    static KeyValueStore getInstance() {
        return instance;
    }

    /** Opens the file early, so that later reads find it loaded. */
    void attach(Context context) {
        preferences(context);
    }

    String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    void putString(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk asynchronously, so a read right after
        // this call sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Synchronized so two updaters cannot interleave their reads and edits through this method;
     * all of an updater's edits are applied together.
     */
    synchronized void update(Context context, PreferencesUpdater updater) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        updater.update(preferences, editor);
        editor.apply();
    }

    private synchronized SharedPreferences preferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
        }
        return preferences;
    }
}
