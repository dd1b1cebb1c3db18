/*
 * Invokes each data listener of the DataChangeTask's parent, in list iteration order.
 */
package com.apptimize;

class NotifyListenersTask extends Task {

  final DataChangeTask owner;

  NotifyListenersTask(DataChangeTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    final int x = Flags.debugFlag;
    for (final Callback callback: owner.parent.dataListeners) {
      callback.invoke();

      // A nonzero Flags.debugFlag stops after the first listener.
      if (x != 0) {
        break;
      }
    }
  }

}
