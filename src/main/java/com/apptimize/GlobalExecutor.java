package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;

// The shared scheduler under the name ServiceBridge2 uses.
class GlobalExecutor {
    static final ScheduledExecutorService scheduler = ExecutorHolder.executor;
}
