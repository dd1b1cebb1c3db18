/*
 * Runs the owning EventDispatcher's flush when executed.
 */
package com.apptimize;

class FlushTask extends Task {

  final EventDispatcher owner;

  FlushTask(EventDispatcher owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.flush();
  }

}
