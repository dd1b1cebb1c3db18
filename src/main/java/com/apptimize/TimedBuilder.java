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

    static long _access$800(TimedBuilder builder) {
        return builder.minDelay;
    }

    static long _access$900(TimedBuilder builder) {
        return builder.maxDelay;
    }

    static long _access$1000(TimedBuilder builder) {
        return builder.timeout;
    }
}
