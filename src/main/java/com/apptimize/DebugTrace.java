/*
 * Writes trace lines to the static output writer, if one is set. Each write is locked on the
 * writer itself, so concurrent lines don't interleave. After each line, log records that writer on
 * the shared instance and queues at most one FlushStreamsTask on the executor. The flushing flag
 * blocks further queuing while it stays true.
 */
package com.apptimize;

import java.io.IOException;
import java.io.Writer;

// Debug trace of the SDK's own work: silent unless a trace writer is set.
class DebugTrace {
    static final String tag = DebugTrace.class.getSimpleName();
    static volatile Writer output;
    static volatile TaskHook hook;
    private static final DebugTrace instance = new DebugTrace();

    Writer primaryWriter;
    Writer secondaryWriter;
    volatile boolean flushing;

    interface TaskHook {
        void onTaskStart(ActivityAction action);

        void onTaskEnd();
    }

    static String resolveName(Object object) {
        return object.getClass().getSimpleName();
    }

    static void init(HostContext hostContext) {
        instance.primaryWriter = output;
    }

    static void log(String message) {
        Writer writer = output;
        if (writer == null) {
            return;
        }
        // On an IOException the message goes to the logger instead. The flush is still scheduled.
        synchronized (writer) {
            try {
                writer.write(message + "\n");
            } catch (IOException e) {
                ApptimizeLogger.errorFixedTagThrowable(tag, message, e);
            }
        }
        synchronized (instance) {
            instance.primaryWriter = writer;
            // Checking and setting the flag under the instance lock means two threads logging at
            // once queue only one flush task.
            if (instance.flushing) {
                return;
            }
            instance.flushing = true;
        }
        ExecutorHolder.executor.execute(new FlushStreamsTask(instance));
    }
}
