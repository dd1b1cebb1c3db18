/*
 * Task that takes one batch's list of queued tasks out of the ImageCache's callbacksById map and
 * runs them in list order.
 */
package com.apptimize;

import java.util.List;

class BatchRunTask extends Task {
    final ImageCache imageCache;
    final int batchNumber;

    BatchRunTask(ImageCache imageCache, int batchNumber) {
        this.imageCache = imageCache;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        final boolean singlePass = ImageCache.debugEnabled;
        // The list is removed rather than read, so a second run for the same batch number finds
        // nothing unless a list was added again. A batch number with no entry gives null, and
        // nothing runs.
        final List<Task> runnables = imageCache.callbacksById.remove(batchNumber);
        if (runnables != null) {
            for (final Task runnable : runnables) {
                runnable.run();
                if (singlePass) {
                    break;
                }
            }
        }
    }

}
