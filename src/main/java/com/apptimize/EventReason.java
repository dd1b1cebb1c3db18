/*
 * Wraps one reason string, and toString returns that string unchanged.
 */
package com.apptimize;

// Why hooking is unavailable, recorded with ErrorCode.HOOKS_UNAVAILABLE.
class EventReason {
    private final String reason;

    EventReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
