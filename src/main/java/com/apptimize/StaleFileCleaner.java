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

    final ContextDetails contextDetails;
    final Set neededUris;

    StaleFileCleaner(ContextDetails contextDetails, Set neededUris) {
        this.contextDetails = contextDetails;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        boolean test = ImageCache.debugEnabled;

        Set<String> neededFileNames = new HashSet<String>();
        for (URI uri : (Set<URI>) neededUris) {
            neededFileNames.add(contextDetails.fileNameFor(uri));
            if (test) {
                break;
            }
        }

        StrictMode.ThreadPolicy thread = StrictMode.allowThreadDiskWrites();
        try {
            File cacheDir = ContextDetails.getCacheDir(contextDetails.context);
            for (File file : cacheDir.listFiles()) {
                if (!neededFileNames.contains(file.getName())) {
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
