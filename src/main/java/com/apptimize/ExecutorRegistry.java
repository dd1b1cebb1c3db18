/*
 * Maps each key to one TaskQueue on the shared background pool, created the first time the key is
 * used. Tasks given the same key go through that one queue. Queues are never removed.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// One serial queue per key (ExecutorHolder.LISTENER, ...), and the session the work belongs to.
class ExecutorRegistry {
    private final ProcessSession session;
    private final Map<Object, TaskQueue> queues = new HashMap<Object, TaskQueue>();

    ExecutorRegistry(ProcessSession session) {
        this.session = session;
    }

    int getSessionId() {
        return session.getId();
    }

    void execute(Object key, Task task) {
        TaskQueue queue;
        // Lookup and creation share the map lock, so two threads using a new key at once still get
        // a single queue; adding the task happens outside it.
        synchronized (queues) {
            queue = queues.get(key);
            if (queue == null) {
                queue = new TaskQueue(ExecutorHolder.background);
                queues.put(key, queue);
            }
        }
        queue.add(task);
    }
}
