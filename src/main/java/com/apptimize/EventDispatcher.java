/*
 * register groups subscribers into per-event lists under the object's lock. The running flag gates
 * flush. flush runs the owner's flush directly when already on the worker thread, and otherwise
 * posts a FlushTask there, so the owner's flush always runs on the worker.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Event hub of one component (its SyncedComponent owner): keeps the subscribers by event key (nothing in
// the tree publishes events yet); while started, flush has the owner log its checksum on the worker thread.
class EventDispatcher {
    /**
     * Event keys for register.
     */
    static final int CONFIG_EVENT = 0;
    static final int ACTIVITY_EVENT = 1;

    private final SyncedComponent owner;
    private final ThreadGuard worker;
    private final Map<Integer, List<Task>> subscribers = new HashMap<Integer, List<Task>>();
    /**
     * Starts false, so flush does nothing until start is called.
     */
    private boolean running;

    EventDispatcher(SyncedComponent owner, ComponentHolder appContext, HostContext host) {
        this.owner = owner;
        this.worker = host.getThreadGuard();
    }

    synchronized void register(int event, Task subscriber) {
        List<Task> list = subscribers.get(event);
        if (list == null) {
            list = new ArrayList<Task>();
            subscribers.put(event, list);
        }
        list.add(subscriber);
    }

    synchronized void start() {
        running = true;
    }

    synchronized void stop() {
        running = false;
    }

    void flush() {
        synchronized (this) {
            // Only this check holds the lock. A FlushTask already posted still runs after a later
            // stop.
            if (!running) {
                return;
            }
        }
        // Already on the worker, the flush runs at once instead of being queued behind other work.
        if (worker.isOnThread()) {
            owner.flush();
        } else {
            worker.post(new FlushTask(this));
        }
    }
}
