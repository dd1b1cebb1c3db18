/*
 * Base class that code-block tests extend, each implementing baseline.
 */
package com.apptimize;

/**
 * A code-block test: the baseline, plus one public no-argument method per variant,
 * found by name when the test runs.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
