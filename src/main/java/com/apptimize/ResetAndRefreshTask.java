package com.apptimize;

class ResetAndRefreshTask extends Task {

  final RefreshTask owner;

  ResetAndRefreshTask(RefreshTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    synchronized (this) {
      owner.parent.pendingTask = null;
      owner.parent.refresh();
    }
  }

}
