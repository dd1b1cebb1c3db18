/*
 * Declares ten abstract steps that subclasses implement; runCount is static, so one count is
 * shared by every instance.
 */
package com.apptimize;

// Ten steps that RunAllStepsTask runs in order; runCount counts the runs.
abstract class StepSequence {
    static int runCount;

    abstract void firstStep();

    abstract void secondStep();

    abstract void thirdStep();

    abstract void fourthStep();

    abstract void fifthStep();

    abstract void sixthStep();

    abstract void seventhStep();

    abstract void eighthStep();

    abstract void ninthStep();

    abstract void tenthStep();
}
