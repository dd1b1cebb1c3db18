package com.apptimize;

/**
 * Walks a document for the tests the user is in (SyncManager.buildPipeline). It holds who the
 * variants are chosen for: the device's id and the customer's user id (null if none is set).
 */
class PipelineTraversal extends FilterChain {
    final String id;
    final String key;
    Sample sample;

    PipelineTraversal(String id, String key, FilterVisitor handler) {
        super(handler);
        this.id = id;
        this.key = key;
    }

    @Override
    public boolean acceptSample(Sample sample) {
        this.sample = sample;
        return super.acceptSample(sample);
    }
}
