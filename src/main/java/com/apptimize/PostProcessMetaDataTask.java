/*
 * Walks a linked list of event handlers one node per run. It calls postProcess on the head handler
 * with the metadata and a continuation from SyncManager.wrapPostProcess that covers the rest of
 * the list.
 */
package com.apptimize;

final class PostProcessMetaDataTask extends Task {

  final LinkedNode preprocessors;
  final Task completionCallback;
  final MetadataDocument metaData;

  PostProcessMetaDataTask(LinkedNode preprocessors, Task completionCallback, MetadataDocument metaData) {
    this.preprocessors = preprocessors;
    this.completionCallback = completionCallback;
    this.metaData = metaData;
  }

  @Override
  public void run() {
    // A null node marks the end of the chain, where the completion callback runs; with
    // Flags.debugFlag nonzero execution falls through to the dispatch below.
    if (this.preprocessors == null) {
      completionCallback.run();
      if (Flags.debugFlag == 0) { return; }
    }
    ((EventHandler) this.preprocessors.getValue()).postProcess(
            metaData,
            SyncManager.wrapPostProcess(
                    metaData,
                    this.preprocessors.getNext(),
                    this.completionCallback));
  }

}
