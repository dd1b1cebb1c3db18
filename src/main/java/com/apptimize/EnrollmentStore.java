/*
 * Wraps a SequenceTracker and stamps every update and record with the clock's wall-clock time, so
 * callers never supply times. The queries read the tracker's state directly.
 */
package com.apptimize;

import java.util.Map;

/**
 * When the user was enrolled in each test and when they first took part in it.
 */
class EnrollmentStore {
    private final SequenceTracker tracker = new SequenceTracker();
    private final Clock clock;

    EnrollmentStore(Clock clock) {
        this.clock = clock;
    }

    /** Keeps the enrolment times of the tests the config enrols in; true if anything changed. */
    boolean update(ExperimentConfig config) {
        // A null config is passed on as null ids rather than being rejected.
        return tracker.update(config != null ? config.getExperimentIds() : null, clock.wallClockMillis());
    }

    /** Records the first participation in a test; true if it is the first. */
    boolean markParticipated(long testId, int cycle) {
        // The cycle is handed to the tracker along with the test id.
        return tracker.record(testId, cycle, clock.wallClockMillis());
    }

    boolean hasParticipated(Long testId) {
        return tracker.contains(testId);
    }

    Map<Long, Long> getParticipationTimes() {
        return tracker.getCurrent();
    }
}
