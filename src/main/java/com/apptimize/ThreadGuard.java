/*
 * Holds the thread checks for the SDK's worker thread and posts work to it.
 */
package com.apptimize;

// The SDK's worker thread (TaskDispatcher's processing thread): checks for it, and work handed to it.
class ThreadGuard {
    final HostContext host;

    ThreadGuard(HostContext host) {
        this.host = host;
    }

    boolean isOnThread() {
        // True only when the caller's thread id equals the id TaskDispatcher reports for its
        // current turn.
        return Thread.currentThread().getId() == TaskDispatcher.currentTurnId();
    }

    // Throws off the worker thread while DebugConfig.checkThreads is set.
    void assertOnThread() {
        if (DebugConfig.checkThreads && !isOnThread()) {
            throw new IllegalStateException();
        }
    }

    void post(Task task) {
        // Posting goes through TaskDispatcher's static post; host plays no part here.
        TaskDispatcher.post(task);
    }
}
