/*
 * A PreferencesUpdater that only puts the token into the given editor; committing or applying the
 * editor is up to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

// Stores the user's token in the SDK's preferences (under the hidden key the other preferences share).
class TokenWriter implements PreferencesUpdater {
    final String token;

    TokenWriter(String token) {
        this.token = token;
    }

    @Override
    public void update(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString("", token);
    }
}
