/*
 * Clears the connection's reconnect timer, then calls onOpen on the connection, both while holding
 * this task's lock.
 */
package com.apptimize;

class ResetAndRefreshTask extends Task {

  final ReconnectTimerTask owner;

  ResetAndRefreshTask(ReconnectTimerTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    synchronized (this) {
      owner.connection.reconnectTimer = null;
      owner.connection.onOpen();
    }
  }

}
