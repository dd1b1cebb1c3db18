package com.apptimize;

public interface ProgressListener {

    public void accept(Object resource, int bytesDownloaded);

}
