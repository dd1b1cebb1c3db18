/*
 * A task that, when run, has the image loader create its cache directory.
 */
package com.apptimize;

class CacheDirInitTask extends Task {
    final ImageLoader imageLoader;

    CacheDirInitTask(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public void run() {
        imageLoader.createCacheDir();
    }
}
