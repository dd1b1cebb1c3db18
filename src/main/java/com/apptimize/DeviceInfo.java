package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

// The looper on which the SDK's cross-process messages arrive.
class DeviceInfo {
    private static DeviceInfo instance;
    private final HandlerThread thread;

    private DeviceInfo() {
        thread = new HandlerThread(DeviceInfo.class.getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
