package com.apptimize;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

    final ApptimizeConnection connection;

    RefreshTask(ApptimizeConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public void run() {
        ThreadDispatcher.execute(ApptimizeConnection.TAG, new ResetAndRefreshTask(this));
    }
}
