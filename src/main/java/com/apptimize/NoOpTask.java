/*
 * Task whose run does nothing, for places that need a Task but no action.
 */
package com.apptimize;

final class NoOpTask extends Task {

  @Override
  public void run() {}

}
