package com.apptimize;

class ApplyFlagTask extends Task {

  final SyncRequestHandler owner;

  ApplyFlagTask(SyncRequestHandler owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    ConfigManager.getInstance().requestSync(true);
  }

}
