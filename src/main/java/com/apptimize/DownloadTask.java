/*
 * Task that passes its stored loader, URI and batch number to ImageLoader.downloadBatch, so that
 * one batch download can be queued and run later.
 */
package com.apptimize;

import java.net.URI;

class DownloadTask extends Task {
    final ImageLoader imageLoader;
    final URI uri;
    final int batchNumber;

    DownloadTask(
            ImageLoader imageLoader,
            URI uri,
            int batchNumber) {
        this.imageLoader = imageLoader;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        ImageLoader.downloadBatch(imageLoader, uri, batchNumber);
    }

}
