/*
 * Runs the owner's ten steps in a fixed order. When enabled is set, it then stores one more than
 * the runCount value read before the steps began.
 */
package com.apptimize;

class RunAllStepsTask extends Task {
  final StepSequence owner;

  RunAllStepsTask(StepSequence owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Read before the steps, so any runCount change a step makes is overwritten; for example,
    // starting at 3 always ends at 4.
    int next = StepSequence.runCount;

    owner.firstStep();
    owner.secondStep();
    owner.thirdStep();
    owner.fourthStep();
    owner.fifthStep();
    owner.sixthStep();
    owner.seventhStep();
    owner.eighthStep();
    owner.ninthStep();
    owner.tenthStep();

    if (enabled) {
      StepSequence.runCount = ++next;
    }
  }
}
