/*
 * Pushes ClientCore's current state to each experiment binder through updateVariant, in iteration
 * order.
 */
package com.apptimize;

class NotifyObserversTask extends Task {

  final ConfigRefreshTask owner;

  NotifyObserversTask(ConfigRefreshTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    final int x = ClientCore.debugFlag;
    for (ViewExperimentBinder page: owner.clientCore.getBinders()) {
      page.updateVariant(owner.clientCore.currentState);
      // With ClientCore.debugFlag nonzero, only the first binder is updated.
      if (x != 0) {
        break;
      }
    }
  }

}
