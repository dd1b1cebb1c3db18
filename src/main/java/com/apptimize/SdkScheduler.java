/*
 * Wraps each task so that its RuntimeException never reaches the executor; the exception goes to
 * the host's error reporter under the code given at scheduling. Errors are not caught and escape
 * to the executor thread.
 */
package com.apptimize;

// Runs a task of the running SDK on the shared executor; a task that fails is reported under its code.
final class SdkScheduler {
    private final HostContext hostContext;

    SdkScheduler(HostContext hostContext) {
        this.hostContext = hostContext;
    }

    void schedule(final ErrorCode code, final Task task) {
        ExecutorHolder.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    hostContext.getErrorReporter().report(code, e);
                }
            }
        });
    }
}
