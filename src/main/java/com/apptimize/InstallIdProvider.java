/*
 * Supplies a per-install random identifier through shared preferences. update reads a stored
 * string into an AtomicReference shared with the caller. When none is found, it generates a random
 * UUID, stores it in that reference and writes it to the editor. update never commits the editor
 * itself.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class InstallIdProvider
        implements PreferencesUpdater {
    /**
     * Raw-typed reference owned by the caller; it holds a String once update has run.
     */
    final AtomicReference fakeGuid;
    private static final String[] strings;

    InstallIdProvider(AtomicReference fakeGuid) {
        this.fakeGuid = fakeGuid;
    }

    @Override
    public void update(SharedPreferences preferences, android.content.SharedPreferences.Editor editor) {
        // A missing key yields null, which leads to the identifier being generated below.
        this.fakeGuid.set(preferences.getString(strings[1], null));
        if (this.fakeGuid.get() == null) {
            this.fakeGuid.set(UUID.randomUUID().toString());
            editor.putString(strings[0], (String) this.fakeGuid.get());
        }
    }

    // Decodes the obfuscated string table
    static {
        // The first pass fills strs[0]; case 0 loads the next source, and the second pass fills
        // strs[1] before the switch finds no case and breaks.
        String[] strs = new String[2];
        int ssi = 0;
        String str = "";
        int ssj = -1;
        while (true) {
            ssj++;
            char[] charArr = str.toCharArray();
            for (int ssk = 0; ssk < charArr.length; ssk++) {
                switch (ssk % 5) {
                    case 0: charArr[ssk] = (char) (charArr[ssk] ^ 82); break;
                    case 1: charArr[ssk] = (char) (charArr[ssk] ^ 119); break;
                    case 2: charArr[ssk] = (char) (charArr[ssk] ^ 116); break;
                    case 3: charArr[ssk] = (char) (charArr[ssk] ^ 97); break;
                    default: charArr[ssk] = (char) (charArr[ssk] ^ 105); break;
                }
            }
            strs[ssi++] = new String(charArr).intern();
            switch (ssj) {
            case 0: str = ""; continue;
            }
            break;
        }
        strings = strs;
    }
}
