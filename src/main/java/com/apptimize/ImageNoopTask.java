/*
 * Holds the ImageCache given at construction; running the task changes no state at all.
 */
package com.apptimize;

/**
 * A task which does nothing.
 */
class ImageNoopTask extends Task {
    final ImageCache imageCache;

    ImageNoopTask(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Override
    public void run() {
        // nothing to do
    }
}
