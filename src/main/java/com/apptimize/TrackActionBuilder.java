package com.apptimize;

class TrackActionBuilder extends RequestBuilder<TrackActionBuilder, TrackActionRequest> {
    private long recordId;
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

    static long _access$1200(TrackActionBuilder builder) {
        return builder.recordId;
    }

    static TestRecordInfo _access$1300(TrackActionBuilder builder) {
        return builder.record;
    }
}
