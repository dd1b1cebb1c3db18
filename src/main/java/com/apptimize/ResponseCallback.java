package com.apptimize;

import java.net.HttpURLConnection;

/**
 * The four outcomes of one ConfigClient fetch, reported on the fetching thread.
 */
interface ResponseCallback<T> {
    /** The server answered 2xx and the body was read. */
    void onSuccess(T value, HttpURLConnection connection);

    /** The server answered an error status: no result. */
    void onFailure();

    /** The server answered that the held copy is current (not modified): the download was called off. */
    void onCancel();

    /** The request or the reading of the body threw. */
    void onError();
}
