/*
 * Task that has an ExperimentState rebuild its children when run. The NodeStore owner is stored
 * but not used.
 */
package com.apptimize;

class NodeStopTask extends Task {
    final NodeStore owner;
    final ExperimentState node;

    NodeStopTask(NodeStore owner, ExperimentState node) {
        this.owner = owner;
        this.node = node;
    }

    @Override
    public void run() {
        node.rebuildChildren();
    }

}
