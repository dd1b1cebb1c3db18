/*
 * Records the thread id and sets the running flag on the dispatcher before counting down ready, so
 * a thread waiting on the latch sees both set; then it enters processQueue.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

// Body of TaskDispatcher's processing thread.
class QueueProcessor implements Runnable {
    final TaskDispatcher owner;
    final CountDownLatch ready;

    QueueProcessor(TaskDispatcher owner, CountDownLatch ready) {
        this.owner = owner;
        this.ready = ready;
    }

    @Override
    public void run() {
        owner.turnId = Thread.currentThread().getId();
        owner.running = true;
        ready.countDown();
        owner.processQueue();
    }
}
