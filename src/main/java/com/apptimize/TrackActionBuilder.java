/*
 * A fluent builder that collects a record id and a record for a TrackActionRequest; each setter
 * returns self(), so calls chain.
 */
package com.apptimize;

class TrackActionBuilder extends RequestBuilder<TrackActionBuilder, TrackActionRequest> {
    /**
     * Stays 0 if setRecordId is never called.
     */
    private long recordId;
    /**
     * Null unless set; TrackActionRequest then leaves the record key out.
     */
    private TestRecordInfo record;

    protected TrackActionBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected TrackActionBuilder self() {
        return this;
    }

    public TrackActionBuilder setRecordId(long recordId) {
        this.recordId = recordId;
        return self();
    }

    public TrackActionBuilder setRecord(TestRecordInfo record) {
        this.record = record;
        return self();
    }

    @Override
    public TrackActionRequest build() {
        return new TrackActionRequest(this);
    }

    /**
     * These static accessors are how TrackActionRequest reads the builder's private fields.
     */
    static long recordIdOf(TrackActionBuilder builder) {
        return builder.recordId;
    }

    static TestRecordInfo recordOf(TrackActionBuilder builder) {
        return builder.record;
    }
}
