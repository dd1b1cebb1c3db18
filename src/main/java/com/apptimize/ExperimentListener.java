/*
 * Two callbacks: one per test enrolled, one per test unenrolled with a reason.
 */
package com.apptimize;

/**
 * Hears enrolment changes between two experiment configurations.
 */
interface ExperimentListener {
    void onEnrolled(TestRecord test);

    void onUnenrolled(TestRecord test, Apptimize.UnenrollmentReason reason);
}
