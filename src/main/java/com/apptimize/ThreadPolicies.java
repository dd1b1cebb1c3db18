/*
 * Builds a StrictMode thread policy that copies the current one and also allows disk reads and
 * writes. It takes effect only once installed.
 */
package com.apptimize;

import android.os.StrictMode;

class ThreadPolicies {
    // The current thread policy with disk reads and writes permitted.
    static StrictMode.ThreadPolicy permitDiskIo() {
        return new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy())
                .permitDiskReads()
                .permitDiskWrites()
                .build();
    }
}
