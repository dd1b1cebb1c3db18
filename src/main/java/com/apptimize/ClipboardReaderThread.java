/*
 * Runs one clipboard read on its own thread and publishes the primary clip through a shared
 * AtomicReference, so the thread that started it can join and then read the result.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

// Reads the clipboard off the calling thread (DeviceUtils.getClipData); the service name is the hidden one.
class ClipboardReaderThread extends Thread {
    final Context context;
    final AtomicReference<ClipData> result;

    ClipboardReaderThread(Context context, AtomicReference<ClipData> result) {
        this.context = context;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService("");
            // A null manager leaves the reference untouched, so the caller keeps its prior value.
            if (clipboard != null) {
                result.set(clipboard.getPrimaryClip());
            }
        } catch (SecurityException e) {
            ApptimizeLogger.warningFixedTag(DeviceUtils.TAG, e.toString());
        }
    }
}
