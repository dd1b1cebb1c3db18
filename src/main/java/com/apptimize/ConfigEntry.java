/*
 * An immutable triple whose fields are set once in the constructor.
 */
package com.apptimize;

import java.util.Date;

/**
 * A marker file the initializer read: when it was written and what it held.
 */
final class ConfigEntry {
    private final Date timestamp;
    private final String status;
    private final String details;

    ConfigEntry(Date timestamp, String status, String details) {
        this.timestamp = timestamp;
        this.status = status;
        this.details = details;
    }

    /**
     * Returns the held Date instance itself, so a caller that mutates it changes this entry too.
     */
    Date getTimestamp() {
        return timestamp;
    }

    String getStatus() {
        return status;
    }
}
