/*
 * Tells each of the parent's results listeners that results changed, passing the parent's
 * experiments and the owner's new results.
 */
package com.apptimize;

class NotifyResultsTask extends Task {

  final ResultsChangeTask owner;

  NotifyResultsTask(ResultsChangeTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    final int x = Flags.debugFlag;
    for (final ResultsListener listener : owner.parent.listeners) {
      listener.onResultsChanged(
          owner.parent.getExperiments(),
          owner.newResults);

      // A nonzero Flags.debugFlag limits this to the first listener.
      if (x != 0) {
        break;
      }
    }
  }

}
