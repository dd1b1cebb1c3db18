/*
 * A PropertyException subtype that only carries the cause of a failed property access up to its
 * callers.
 */
package com.apptimize;

// The property does not exist on this platform version.
class UnsupportedException extends PropertyException {
    UnsupportedException(Throwable cause) {
        super(cause);
    }
}
