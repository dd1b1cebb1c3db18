/*
 * Refreshes DataStore state from the results, with or without an attributes-update entry, then
 * runs the completion callback, which must be non-null because it is called unchecked.
 */
package com.apptimize;

class AttributesUpdateTask extends Task {

  final DataStore owner;
  final boolean needAttributesUpdateEntry;
  final ConfigSnapshot results;
  final Task completionCallback;

  AttributesUpdateTask(DataStore owner, boolean needAttributesUpdateEntry, ConfigSnapshot results, Task completionCallback) {
    this.owner = owner;
    this.needAttributesUpdateEntry = needAttributesUpdateEntry;
    this.results = results;
    this.completionCallback = completionCallback;
  }

  @Override
  public void run() {
    owner.refreshState(needAttributesUpdateEntry, results);
    completionCallback.run();
  }
}
