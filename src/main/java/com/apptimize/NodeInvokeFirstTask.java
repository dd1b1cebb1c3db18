/*
 * Wraps a call to invokeFirst() on an ExperimentState in a Task; the holder is only stored.
 */
package com.apptimize;

/**
 * Calls invokeFirst() on an ExperimentState.
 */
class NodeInvokeFirstTask extends Task {
    final NodeHolder holder;
    final ExperimentState node;

    NodeInvokeFirstTask(NodeHolder holder, ExperimentState node) {
        this.holder = holder;
        this.node = node;
    }

    @Override
    public void run() {
        node.invokeFirst();
    }
}
