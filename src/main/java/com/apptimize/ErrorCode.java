/*
 * Constants only. Reporters log name(), so renaming a constant changes the logged text.
 */
package com.apptimize;

// Diagnostic codes handed to the SDK's error and event reporters.
enum ErrorCode {
    CONFIG_STATUS,
    INITIALIZER_STATE,
    VARIABLE_MISMATCH,
    SYNC_FAILURE,
    OUT_OF_SYNC,
    CLASS_NOT_FOUND,
    HOOK_INSTALL_FAILED,
    JSON_ERROR,
    DEBUG_CERTIFICATE,
    HOOKS_UNAVAILABLE,
    WRONG_PROCESS,
    LOCK_FAILED,
    SESSION_STATE
}
