/*
 * Submits a StyleUpdateRunnable wrapping this task, with its style version and style list, to
 * ClientCore's style executor instead of updating inline.
 */
package com.apptimize;

import java.util.List;

class StyleUpdateTask extends Task {

  final ClientCore owner;
  final Integer styleVersion;
  final List<?> styles;

  StyleUpdateTask(ClientCore owner, Integer styleVersion, List<?> styles) {
    this.owner = owner;
    this.styleVersion = styleVersion;
    this.styles = styles;
  }

  @Override
  public void run() {
    this.owner.styleExecutor.submit(new StyleUpdateRunnable(this));
  }

}
