/*
 * When the Timer fires, hands a ResetAndRefreshTask to ThreadDispatcher under the connection's
 * tag, so the work runs off the Timer thread.
 */
package com.apptimize;

import java.util.TimerTask;

class ReconnectTimerTask extends TimerTask {

    final ApptimizeConnection connection;

    ReconnectTimerTask(ApptimizeConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public void run() {
        ThreadDispatcher.execute(ApptimizeConnection.TAG, new ResetAndRefreshTask(this));
    }
}
