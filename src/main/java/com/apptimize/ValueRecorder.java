/*
 * Stores enabled-variable sets under a key and removes keys again.
 */
package com.apptimize;

import java.util.Set;

interface ValueRecorder {

        void recordValues(String key, Set<String> enabledVariables);

        void removeKey(String key);
}
