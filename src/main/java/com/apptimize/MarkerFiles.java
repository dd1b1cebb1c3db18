/*
 * Resolves marker files inside a private app directory and reads one by running a FileFlagLoader
 * synchronously on the calling thread. load and loadFallback differ only in the reset flag they
 * pass to the loader.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Locates the initializer's marker files in the SDK's private directory and reads them once:
 * FileFlagLoader deletes each file it reads, and recreates the fallback (start) marker empty.
 */
final class MarkerFiles {
    static final String TAG = MarkerFiles.class.getSimpleName();

    private MarkerFiles() {
    }

    static File getDirectory(Context context) {
        // getDir creates the directory when it does not exist yet.
        return context.getDir("", Context.MODE_PRIVATE);
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    static ConfigEntry load(Context context, HostContext environment, String name) {
        return read(context, name, false);
    }

    static ConfigEntry loadFallback(Context context, HostContext environment, String name) {
        return read(context, name, true);
    }

    private static ConfigEntry read(Context context, String name, boolean reset) {
        AtomicReference<ConfigEntry> entry = new AtomicReference<ConfigEntry>();
        // run() is called directly rather than on an executor, so the reference is filled before
        // get() returns, or it stays null if the loader never sets it.
        new FileFlagLoader(context, name, entry, reset).run();
        return entry.get();
    }
}
