/*
 * Creates one of each shared collaborator per context and hands out the same instances through the
 * getters, so all callers share them. Field initialisers run in order, which builds the reporter
 * before SdkState takes it and the session before ExecutorRegistry takes it. As a result,
 * getExecutors().getSessionId() reports this context's session. The thread guard receives the
 * context itself. Callbacks live in a copy-on-write list, so they can be added while another
 * thread iterates.
 */
package com.apptimize;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// The SDK's environment in this process: timers, clock, cross-process state, executors, reporters and
// the worker thread guard.
class HostContext {
    static boolean modeFlag;

    private final Context appContext;
    private final TimerFactory timers = new TimerFactory();
    private final Clock clock = new Clock();
    private final ErrorReporter reporter = new ErrorReporter();
    private final SdkState state = new SdkState(reporter);
    private final ProcessSession session = new ProcessSession();
    private final TaskScheduler taskScheduler = new TaskScheduler();
    private final ExecutorRegistry executors = new ExecutorRegistry(session);
    private final ThreadGuard guard = new ThreadGuard(this);
    private final List<Task> callbacks = new CopyOnWriteArrayList<Task>();
    private volatile boolean cacheStackTraces;

    HostContext(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Static, so it needs no context; it only delegates to CryptoUtils.
     */
    static long mapChecksum(Map<?, ?> map) {
        return CryptoUtils.mapChecksum(map);
    }

    TimerFactory getTimerFactory() {
        return timers;
    }

    Clock getClock() {
        return clock;
    }

    SdkState getState() {
        return state;
    }

    ProcessSession getSession() {
        return session;
    }

    TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    ExecutorRegistry getExecutors() {
        return executors;
    }

    ErrorReporter getErrorReporter() {
        return reporter;
    }

    ThreadGuard getThreadGuard() {
        return guard;
    }

    // StackTraceInspector's cache callbacks: kept, but nothing turns stack-trace caching on
    // (shouldCacheStackTrace is false), so none is run.
    void registerCallback(Task callback) {
        callbacks.add(callback);
    }

    boolean shouldCacheStackTrace() {
        return cacheStackTraces;
    }
}
