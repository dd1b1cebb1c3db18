/*
 * An unchecked exception built either from a message or by wrapping another exception as its
 * cause.
 */
package com.apptimize;

// A view property could not be read or written.
class PropertyException extends RuntimeException {
    PropertyException(String message) {
        super(message);
    }

    PropertyException(Throwable cause) {
        super(cause);
    }
}
