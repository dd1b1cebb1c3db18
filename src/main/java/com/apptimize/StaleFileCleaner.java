/*
 * Deletes every file in the image loader's cache directory whose name does not match a needed URI.
 * The needed names come from ImageLoader.fileNameFor(), so matching is by the derived file name
 * rather than by URI.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * Deletes files from our context which are not needed.
 */
class StaleFileCleaner extends Task {

    final ImageLoader imageLoader;
    final Set neededUris;

    StaleFileCleaner(ImageLoader imageLoader, Set neededUris) {
        this.imageLoader = imageLoader;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        boolean test = ImageCache.debugEnabled;

        Set<String> neededFileNames = new HashSet<String>();
        for (URI uri : (Set<URI>) neededUris) {
            neededFileNames.add(imageLoader.fileNameFor(uri));
            if (test) {
                break;
            }
        }

        // Disk writes are allowed on this thread only while scanning and deleting; the finally
        // block restores the previous policy even if listing throws.
        StrictMode.ThreadPolicy thread = StrictMode.allowThreadDiskWrites();
        try {
            File cacheDir = ImageLoader.getCacheDir(imageLoader.context);
            for (File file : cacheDir.listFiles()) {
                if (!neededFileNames.contains(file.getName())) {
                    // The result of delete() is ignored, so a file that cannot be removed simply
                    // stays.
                    file.delete();
                }
                if (test) {
                    break;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(thread);
        }
    }
}
