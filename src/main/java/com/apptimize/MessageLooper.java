/*
 * A singleton, created lazily, that owns one started HandlerThread and exposes that thread's
 * Looper.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

// The looper on which the SDK's cross-process messages arrive.
class MessageLooper {
    private static MessageLooper instance;
    private final HandlerThread thread;

    private MessageLooper() {
        thread = new HandlerThread(MessageLooper.class.getSimpleName());
        // A daemon thread, so this thread alone does not keep the JVM running.
        thread.setDaemon(true);
        // Started in the constructor, so getLooper always has a running thread to wait on for its
        // Looper.
        thread.start();
    }

    static synchronized MessageLooper getInstance() {
        if (instance == null) {
            instance = new MessageLooper();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
