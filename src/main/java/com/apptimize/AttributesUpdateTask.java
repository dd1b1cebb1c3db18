package com.apptimize;

class AttributesUpdateTask extends Task {

  final ExperimentManager owner;
  final boolean needAttributesUpdateEntry;
  final ConfigSnapshot results;
  final Task completionCallback;

  AttributesUpdateTask(ExperimentManager owner, boolean needAttributesUpdateEntry, ConfigSnapshot results, Task completionCallback) {
    this.owner = owner;
    this.needAttributesUpdateEntry = needAttributesUpdateEntry;
    this.results = results;
    this.completionCallback = completionCallback;
  }

  @Override
  public void run() {
    owner.updateState(needAttributesUpdateEntry, results);
    completionCallback.run();
  }
}
