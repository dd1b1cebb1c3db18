package com.apptimize;

import android.app.Activity;

/**
 * Suspends the ServerCommandHandler on stop and lifts the suspension on activity callbacks.
 */
class ForegroundObserver implements ActivityPhaseListener {
    final ServerCommandHandler handler;

    ForegroundObserver(ServerCommandHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onStop() {
        handler.setSuspended(true);
    }

    @Override
    public void onResumedAgain(final Activity activity) {
        handler.setSuspended(false);
    }

    @Override
    public void onFirstResumed(Activity activity) {
        onResumedAgain(activity);
    }
}
