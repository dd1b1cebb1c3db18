package com.apptimize;

/**
 * A task which does nothing.
 */
class NoopTask extends Task {
    final ImageCache imageCache;

    NoopTask(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Override
    public void run() {
        // nothing to do
    }
}
