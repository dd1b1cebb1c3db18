/*
 * A FilterChain that remembers the last Metadata it was asked to accept before passing it on, so
 * later steps of the walk can reach the document.
 */
package com.apptimize;

/**
 * Walks a document for the tests the user is in (SyncManager.buildPipeline). It holds who the
 * variants are chosen for: the device's id and the customer's user id (null if none is set).
 */
class PipelineTraversal extends FilterChain {
    final String installId;
    final String userId;
    Metadata sample;

    PipelineTraversal(String installId, String userId, FilterVisitor handler) {
        super(handler);
        this.installId = installId;
        this.userId = userId;
    }

    @Override
    public boolean acceptSample(Metadata sample) {
        // The sample is stored before delegating, so it is set even if the chain then rejects it.
        this.sample = sample;
        return super.acceptSample(sample);
    }
}
