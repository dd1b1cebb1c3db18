package com.apptimize;

import java.net.URI;

class DownloadTask extends Task {
    final ContextDetails contextDetails;
    final URI uri;
    final int batchNumber;

    DownloadTask(
            ContextDetails contextDetails,
            URI uri,
            int batchNumber) {
        this.contextDetails = contextDetails;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        ContextDetails.downloadBatch(contextDetails, uri, batchNumber);
    }

}
