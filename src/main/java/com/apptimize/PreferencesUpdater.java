/*
 * An implementer gets the current preferences and an open editor for them in one call.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Reads and changes the SDK's preferences in one step (KeyValueStore.update applies the editor).
 */
interface PreferencesUpdater {
    void update(SharedPreferences preferences, SharedPreferences.Editor editor);
}
