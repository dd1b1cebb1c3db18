/*
 * onError and reportException log at error level with the exception. report logs a Throwable
 * payload the same way. Any other payload is appended after a space at warning level.
 */
package com.apptimize;

// HostContext's error and event reporter: logs each diagnostic code with what came with it.
class ErrorReporter implements ErrorListener {
    static final String TAG = ErrorReporter.class.getSimpleName();

    @Override
    public void onError(ErrorCode code, Exception e) {
        reportException(code, e);
    }

    @Override
    public void report(ErrorCode code, Object payload) {
        if (payload instanceof Throwable) {
            ApptimizeLogger.errorThrowable(TAG, code.name(), (Throwable) payload);
        } else {
            // Plain concatenation, so SYNC_FAILURE with payload 3 logs "SYNC_FAILURE 3", and a
            // null payload logs "SYNC_FAILURE null".
            ApptimizeLogger.warning(TAG, code.name() + " " + payload);
        }
    }

    void report(ErrorCode code) {
        ApptimizeLogger.warning(TAG, code.name());
    }

    void reportException(ErrorCode code, Exception e) {
        ApptimizeLogger.errorThrowable(TAG, code.name(), e);
    }

    /**
     * The three parts are joined with single spaces and logged at error level.
     */
    void error(String category, String message, String details) {
        ApptimizeLogger.error(TAG, category + " " + message + " " + details);
    }
}
