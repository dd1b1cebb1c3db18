/*
 * Base class for the request builders: holds the shared event fields (name, times, offset,
 * elapsed, sequence and params) plus the BuilderContext, and subclasses add their own fields.
 * Setters return self(), so a chain started on a subclass keeps the subclass type, and build()
 * produces the matching request type. Static accessors at the bottom expose the private fields to
 * other classes in the package.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends BaseRequest> implements Serializable {
    private static final long serialVersionUID = 0L;

    public RequestBuilder(BuilderContext store) {
        this.store = store;
    }

    private final BuilderContext store;
    /**
     * Each concrete builder shown implements this as return this; T must be that builder's own
     * class for chained calls to type-check.
     */
    protected abstract T self();

    public BuilderContext getStore() {
        return store;
    }
    private String eventName;

    /**
     * Numeric fields default to 0, and eventName and params default to null, until they are set;
     * EventStore sets offset, elapsed, sequence and params on each request it queues.
     */
    private long startTime;
    private long endTime;
    private long offset;
    private long elapsed;
    private long sequence;
    private Map<String,Object> params;

    public T setEventName(String eventName) {
        this.eventName = eventName;
        return self();

    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T setOffset(long offset) {
        this.offset = offset;
        return self();
    }

    public T setElapsed(long elapsed) {
        this.elapsed = elapsed;
        return self();
    }

    public T setSequence(long sequence) {
        this.sequence = sequence;
        return self();

    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public abstract E build();

    public long getOffset() {
        return offset;
    }

    public long getElapsed() {
        return elapsed;
    }

    static BuilderContext storeOf(RequestBuilder builder) {
        return builder.store;
    }

    static String eventNameOf(RequestBuilder builder) {
        return builder.eventName;
    }

    static long startTimeOf(RequestBuilder builder) {
        return builder.startTime;
    }

    static long endTimeOf(RequestBuilder builder) {
        return builder.endTime;
    }

    static long offsetOf(RequestBuilder builder) {
        return builder.offset;
    }

    static long elapsedOf(RequestBuilder builder) {
        return builder.elapsed;
    }

    static long sequenceOf(RequestBuilder builder) {
        return builder.sequence;
    }

    static Map paramsOf(RequestBuilder builder) {
        return builder.params;
    }
}
