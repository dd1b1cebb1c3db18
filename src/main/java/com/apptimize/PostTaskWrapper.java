package com.apptimize;

class PostTaskWrapper extends Task {
    final PostTask postTask;

    PostTaskWrapper(PostTask postTask) {
        this.postTask = postTask;
    }

    @Override
    public void run() {
        synchronized (this) {
            final Thread oldLooper = postTask.dispatcher.looper;
            postTask.dispatcher.looper = Thread.currentThread();
            try {
                if (ConsoleLog.taskObserver != null) {
                    ConsoleLog.taskObserver.begin(postTask.runnable);
                }
                postTask.runnable.run();
            } finally {
                if (ConsoleLog.taskObserver != null) {
                    ConsoleLog.taskObserver.end();
                }
                postTask.dispatcher.looper = oldLooper;
            }
        }
    }

}
