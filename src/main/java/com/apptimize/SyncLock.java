/*
 * Both lock and unlock may fail with an IOException, which callers have to handle.
 */
package com.apptimize;

import java.io.IOException;

// The lock SdkState.runLocked holds around its task.
interface SyncLock {
    void lock() throws IOException;

    void unlock() throws IOException;
}
