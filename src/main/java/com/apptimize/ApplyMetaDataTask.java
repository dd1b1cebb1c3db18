/*
 * Applies a config and metadata from a sync to the SyncManager unless it already holds a newer
 * config from the same SDK version. The new config goes into the active store first. processUpdate
 * then gets the metadata, the previous results, the forced variants and a request config carrying
 * the sequence number. The optional completion callback runs last.
 */
package com.apptimize;

import java.util.Set;

class ApplyMetaDataTask extends Task {

  final SyncManager owner;
  final int sequenceNumber;
  final ConfigView newConfig;
  final Metadata newMetaData;
  final ConfigSnapshot previousResults;
  final Set<Long> variantsForced;
  final RequestConfig filterState;
  final Task completionCallback;

  ApplyMetaDataTask(SyncManager owner, int sequenceNumber,
                    ConfigView newConfig, Metadata newMetaData,
                    ConfigSnapshot previousResults,
                    Set<Long> variantsForced,
                    RequestConfig filterState,
                    Task completionCallback) {
    this.owner = owner;
    this.sequenceNumber = sequenceNumber;
    this.newConfig = newConfig;
    this.newMetaData = newMetaData;
    this.previousResults = previousResults;
    this.variantsForced = variantsForced;
    this.filterState = filterState;
    this.completionCallback = completionCallback;
  }

  @Override
  public void run() {
    ConfigView state = owner.getConfig();
    // Skipped as stale only when all three hold: the held header number is larger, for example
    // held 7 against incoming 5; the origin is not null; and the origin equals the current SDK
    // version. An equal number, or an origin from another version, still applies.
    if (state != null && state.getHeader().getSequenceNumber() > sequenceNumber &&
        state.getOrigin() != null &&
        AppUtils.getSdkVersion().equals(state.getOrigin())) {
      return;
    }
    owner.activeStore.store(this.newConfig);
    // The sequence number is passed to the filter state's withRetryCount, and the result is what
    // processUpdate receives.
    RequestConfig newState = this.filterState.withRetryCount(sequenceNumber);
    owner.processUpdate(this.newMetaData, this.previousResults, this.newConfig,
                        this.variantsForced, newState);
    // The callback is optional; null skips it, and otherwise it runs only after processUpdate
    // returns.
    if (this.completionCallback != null) {
      this.completionCallback.run();
    }
  }

}
