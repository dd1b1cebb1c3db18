/*
 * Wraps a call to invokeSecond() on an ExperimentState in a Task; the container is only stored.
 */
package com.apptimize;

/**
 * Calls invokeSecond() on an ExperimentState.
 */
class NodeInvokeSecondTask extends Task {
    final NodeContainer container;
    final ExperimentState node;

    NodeInvokeSecondTask(NodeContainer container, ExperimentState node) {
        this.container = container;
        this.node = node;
    }

    @Override
    public void run() {
        node.invokeSecond();
    }
}
