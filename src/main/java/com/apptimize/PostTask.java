/*
 * Hands a PostTaskWrapper around this task to ThreadDispatcher under the UI dispatcher tag, so run
 * itself does not execute the wrapped task.
 */
package com.apptimize;

class PostTask extends Task {

  final UiTaskDispatcher owner;
  final Task runnable;

  PostTask(UiTaskDispatcher owner, Task runnable) {
    this.owner = owner;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    ThreadDispatcher.dispatch(UiTaskDispatcher.tag, new PostTaskWrapper(this));
  }
}
