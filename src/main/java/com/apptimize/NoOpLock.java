/*
 * Both methods return at once, so lock and unlock never block.
 */
package com.apptimize;

// SdkState's lock before start: there is nothing to share yet.
class NoOpLock implements SyncLock {
    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}
