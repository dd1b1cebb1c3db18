/*
 * Builds two daemon-thread pools shared by the whole SDK. One is a small scheduled pool for
 * delayed work. The other is a cached pool that creates threads on demand and reuses idle ones.
 * Because defaultExecutor and serialQueue point at that same cached pool, ordering between tasks
 * must come from the queues built on it, not from the executor.
 */
package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

// The SDK's shared executors; their threads are daemons so that they never keep the process alive.
class ExecutorHolder {
    /**
     * Delegates thread creation to the default factory, so names and priority stay as usual; only
     * the daemon bit is changed.
     */
    private static final ThreadFactory DAEMONS = new ThreadFactory() {
        private final ThreadFactory base = Executors.defaultThreadFactory();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = base.newThread(r);
            t.setDaemon(true);
            return t;
        }
    };

    // timers and short jobs
    static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, DAEMONS);
    // work that may block; serial queues run their steps here
    static final ExecutorService background = Executors.newCachedThreadPool(DAEMONS);
    static final Executor defaultExecutor = background;
    static final Executor serialQueue = background;

    // key of the queue that runs listener notifications (HostContext.getExecutors())
    static final Object LISTENER = new Object();
}
