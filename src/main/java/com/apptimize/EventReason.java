package com.apptimize;

// Why hooking is unavailable, recorded with ErrorCode.HOOKS_UNAVAILABLE.
class EventReason {
    private final String reason;

    EventReason(String reason) {
        this.reason = reason;
    }

    String getReason() {
        return reason;
    }
}
