/*
 * The three outcomes of a configuration sync, compared by identity.
 */
package com.apptimize;

/**
 * How the engine's experiment configuration changed (SyncManager to its StateCallbacks).
 */
enum ChangeType {
    UNCHANGED,
    UPDATED,
    RESTORED
}
