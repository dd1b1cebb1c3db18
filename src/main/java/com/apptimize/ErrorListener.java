/*
 * onError takes an exception; report takes any object as its payload.
 */
package com.apptimize;

// Receives the errors of the cross-process state.
interface ErrorListener {
    void onError(ErrorCode code, Exception e);

    void report(ErrorCode code, Object payload);
}
