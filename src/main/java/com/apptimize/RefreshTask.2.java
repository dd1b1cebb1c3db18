package com.apptimize;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

    final ServerConnection connection;

    RefreshTask(ServerConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public void run() {
        ThreadDispatcher.execute(ServerConnection.TAG, new ResetAndRefreshTask(this));
    }
}
