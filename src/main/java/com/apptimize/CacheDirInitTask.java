package com.apptimize;

class CacheDirInitTask extends Task {
    final ContextDetails contextDetails;

    CacheDirInitTask(ContextDetails contextDetails) {
        this.contextDetails = contextDetails;
    }

    @Override
    public void run() {
        contextDetails.createCacheDir();
    }
}
