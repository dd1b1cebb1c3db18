/*
 * When run, asks the ConfigManager singleton for a sync, passing true.
 */
package com.apptimize;

class ConfigSyncTask extends Task {

  final SyncRequestHandler owner;

  ConfigSyncTask(SyncRequestHandler owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    ConfigManager.getInstance().requestSync(true);
  }

}
