/*
 * Walks a linked list of event handlers one node per run. It calls process on the head handler
 * with the metadata and a continuation from SyncManager.wrapProcess for the remaining nodes.
 */
package com.apptimize;

final class ProcessMetaDataTask extends Task {

  final LinkedNode preprocessors;
  final Task completionCallback;
  final MetadataDocument metaData;

  ProcessMetaDataTask(LinkedNode preprocessors, Task completionCallback, MetadataDocument metaData) {
    this.preprocessors = preprocessors;
    this.completionCallback = completionCallback;
    this.metaData = metaData;
  }

  @Override
  public void run() {
    // A null node ends the chain and runs the completion callback; with Flags.debugFlag nonzero
    // execution falls through to the dispatch below.
    if (this.preprocessors == null) {
      completionCallback.run();
      if (Flags.debugFlag == 0) { return; }
    }
    ((EventHandler) this.preprocessors.getValue()).process(
            metaData,
            SyncManager.wrapProcess(
                    metaData,
                    this.preprocessors.getNext(),
                    this.completionCallback));
  }

}
