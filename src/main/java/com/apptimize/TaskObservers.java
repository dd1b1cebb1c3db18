/*
 * Holds three static hooks that dispatchers may call around each task they run.
 */
package com.apptimize;

// Optional observers of the dispatchers' tasks; null unless a debugging tool sets them.
class TaskObservers {
    /**
     * Volatile, so a hook set on one thread is seen by dispatchers on others. Readers still have
     * to test for null each time.
     */
    static volatile TaskTracker taskTracker;
    static volatile DebugTrace.TaskHook observer;
    static volatile TaskObserver taskObserver;

    interface TaskTracker {
        void enterTask(Task task);

        void enterMainThreadTask(Task task);

        void exitTask();
    }

    interface TaskObserver {
        void begin(Task task);

        void end();
    }
}
