package com.apptimize;

class NotifyObserversTask extends Task {

  final ObserversUpdate owner;

  NotifyObserversTask(ObserversUpdate owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    final int x = ClientCore.debugFlag;
    for (ViewExperimentBinder page: owner.parent.getBinders()) {
      page.update(owner.parent.currentState);
      if (x != 0) {
        break;
      }
    }
  }

}
