package com.apptimize;

class DispatchToOtherProcessTask extends Task {

  final SyncManager owner;
  final ExperimentConfig from;
  final ExperimentConfig to;
  final ChangeType type;

  DispatchToOtherProcessTask(SyncManager owner, ExperimentConfig from, ExperimentConfig to, ChangeType type) {
    this.owner = owner;
    this.from = from;
    this.to = to;
    this.type = type;
  }

  @Override
  public void run() {
    ThreadDispatcher.dispatch(SyncManager.logTag, new OtherProcessRunnable(this));
  }
}
