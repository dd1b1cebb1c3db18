package com.apptimize;

// The SDK's worker thread (TaskDispatcher's processing thread): checks for it, and work handed to it.
// HostContext gives it out under several names; the query and the assertion each have several.
class ThreadGuard {
    final HostContext host;

    ThreadGuard(HostContext host) {
        this.host = host;
    }

    boolean isOnThread() {
        return Thread.currentThread().getId() == TaskDispatcher.currentTurnId();
    }

    boolean isCurrentThread() {
        return isOnThread();
    }

    boolean isActive() {
        return isOnThread();
    }

    boolean isEnabled() {
        return isOnThread();
    }

    // Throws off the worker thread while DebugConfig.checkThreads is set.
    void assertOnThread() {
        if (DebugConfig.checkThreads && !isOnThread()) {
            throw new IllegalStateException();
        }
    }

    void refresh() {
        assertOnThread();
    }

    void ensureReady() {
        assertOnThread();
    }

    void ensureStarted() {
        assertOnThread();
    }

    void flush() {
        assertOnThread();
    }

    void post(Task task) {
        TaskDispatcher.post(task);
    }
}
