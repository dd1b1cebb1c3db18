/*
 * Carries a SyncManager, the old and new experiment configs and the change type, and runs a
 * NotifyTransitionTask inline under SyncManager's log tag.
 */
package com.apptimize;

class TransitionChangeTask extends Task {

  final SyncManager owner;
  final ExperimentConfig from;
  final ExperimentConfig to;
  final ChangeType type;

  TransitionChangeTask(SyncManager owner, ExperimentConfig from, ExperimentConfig to, ChangeType type) {
    this.owner = owner;
    this.from = from;
    this.to = to;
    this.type = type;
  }

  @Override
  public void run() {
    // ThreadDispatcher logs any failure and rethrows it.
    ThreadDispatcher.dispatch(SyncManager.logTag, new NotifyTransitionTask(this));
  }
}
