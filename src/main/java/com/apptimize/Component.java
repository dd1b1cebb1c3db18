/*
 * Implementations pair a lifecycle hook with the single store they expose.
 */
package com.apptimize;

// A storage component: started once, it holds the store of pending events.
interface Component {
    void start();

    PendingStore getPendingStore();
}
