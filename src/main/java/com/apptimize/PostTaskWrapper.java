package com.apptimize;

/**
 * Task that runs a posted runnable while recording the current thread as the owner's running
 * thread. Any task observer is notified before and after the run.
 */
class PostTaskWrapper extends Task {
    final PostTask postTask;

    PostTaskWrapper(PostTask postTask) {
        this.postTask = postTask;
    }

    @Override
    public void run() {
        synchronized (this) {
            // The previous value is saved and restored in finally, so nested runs put back the
            // outer thread even when the runnable throws.
            final Thread oldLooper = postTask.owner.runningThread;
            postTask.owner.runningThread = Thread.currentThread();
            try {
                if (TaskObservers.taskObserver != null) {
                    TaskObservers.taskObserver.begin(postTask.runnable);
                }
                postTask.runnable.run();
            } finally {
                if (TaskObservers.taskObserver != null) {
                    TaskObservers.taskObserver.end();
                }
                postTask.owner.runningThread = oldLooper;
            }
        }
    }

}
