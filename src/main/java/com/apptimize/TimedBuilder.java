/*
 * Fluent builder holding a minimum delay, a maximum delay and a timeout, all in milliseconds, for
 * a TimedRequest. Each setter stores its value and returns self(), so calls chain in any order.
 * Values that are never set stay 0, and nothing checks that minDelay is no greater than maxDelay.
 * Package-level static accessors read the private fields of a given builder.
 */
package com.apptimize;

public abstract class TimedBuilder<T extends TimedBuilder<T>> extends RequestBuilder<T, TimedRequest> {
    private long minDelay;
    private long maxDelay;
    private long timeout;

    public TimedBuilder(BuilderContext context) {
        super(context);
    }

    public T setMinDelay(long milliseconds) {
        minDelay = milliseconds;
        return self();
    }

    public T setMaxDelay(long milliseconds) {
        maxDelay = milliseconds;
        return self();
    }

    public T setTimeout(long milliseconds) {
        timeout = milliseconds;
        return self();
    }

    @Override
    public TimedRequest build() {
        return new TimedRequest(this);
    }

    static long minDelayOf(TimedBuilder builder) {
        return builder.minDelay;
    }

    static long maxDelayOf(TimedBuilder builder) {
        return builder.maxDelay;
    }

    static long timeoutOf(TimedBuilder builder) {
        return builder.timeout;
    }
}
