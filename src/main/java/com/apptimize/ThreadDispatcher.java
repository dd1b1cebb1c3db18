/*
 * Runs work inline on the caller's thread and logs any failure under the given tag, with a name
 * for the work. The Task entry points differ only in where that name comes from. The Callable form
 * can return a fallback instead of failing.
 */
package com.apptimize;

import java.util.concurrent.Callable;

// Runs a task inline on the calling thread; a failure is logged under the caller's tag and passed on.
class ThreadDispatcher {

    static void dispatch(String tag, Task task) {
        run(tag, task, DebugTrace.resolveName(task));
    }

    static void dispatchNamed(String tag, Task task, String name) {
        run(tag, task, name);
    }

    static void runTagged(String tag, Task task) {
        run(tag, task, DebugTrace.resolveName(task));
    }

    static void execute(String tag, Task task) {
        run(tag, task, DebugTrace.resolveName(task));
    }

    // Runs a call and returns its result; on failure returns the fallback unless asked to rethrow.
    static Object dispatch(String tag, Object fallback, Callable<?> call, boolean rethrow) {
        try {
            return call.call();
        } catch (Exception e) {
            ApptimizeLogger.errorThrowable(tag, DebugTrace.resolveName(call), e);
            if (rethrow) {
                // Checked exceptions are wrapped in RuntimeException, so the method needs no
                // throws clause; unchecked ones pass through unchanged.
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
            // For example, dispatch(tag, 0, call, false) logs the failure and returns 0 when call
            // throws.
            return fallback;
        }
    }

    private static void run(String tag, Task task, String name) {
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            ApptimizeLogger.errorThrowable(tag, name, e);
            throw e;
        }
    }
}
