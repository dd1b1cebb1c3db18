/*
 * Calls the owner's applyStyles with the style version and styles that a StyleUpdateTask carries.
 */
package com.apptimize;

class StyleUpdateRunnable extends Task {
    final StyleUpdateTask task;

    StyleUpdateRunnable(StyleUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.applyStyles(task.styleVersion, task.styles);
    }
}
