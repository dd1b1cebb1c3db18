package com.apptimize;

final class ProcessMetaDataTask extends Task {

  final LinkedNode preprocessors;
  final Task completionCallback;
  final MetaDataEnvelope metaData;

  ProcessMetaDataTask(LinkedNode preprocessors, Task completionCallback, MetaDataEnvelope metaData) {
    this.preprocessors = preprocessors;
    this.completionCallback = completionCallback;
    this.metaData = metaData;
  }

  @Override
  public void run() {
    if (this.preprocessors == null) {
      completionCallback.run();
      if (Flags.debugFlag == 0) { return; }
    }
    ((MetaDataPreprocessor) this.preprocessors.getValue()).process(
            metaData,
            SyncManager.wrapCallback(
                    metaData,
                    this.preprocessors.getNext(),
                    this.completionCallback));
  }

}
