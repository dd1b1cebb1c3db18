/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.apptimize;

/**
 * A stored record lacks a key it needs (SyncManager.restoreSnapshot reports it).
 */
class MissingKeyException extends RuntimeException {
    MissingKeyException(String message) {
        super(message);
    }
}
