package com.apptimize;

class DispatchToOtherProcessTask extends Task {

  final SyncManager owner;
  final ExperimentConfig from;
  final ExperimentConfig to;
  final ChangeType onOtherProcess;

  DispatchToOtherProcessTask(SyncManager owner, ExperimentConfig from, ExperimentConfig to, ChangeType onOtherProcess) {
    this.owner = owner;
    this.from = from;
    this.to = to;
    this.onOtherProcess = onOtherProcess;
  }

  @Override
  public void run() {
    ThreadDispatcher.dispatch(SyncManager.logTag, new OtherProcessRunnable(this));
  }
}
