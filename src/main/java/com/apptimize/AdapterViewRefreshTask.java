/*
 * Wraps a refresh of one AdapterViewNode in a Task: the constructor captures the node, and run()
 * refreshes it whenever the task executes.
 */
package com.apptimize;

/**
 * Calls refresh() on an AdapterViewNode.
 */
class AdapterViewRefreshTask extends Task {
    final AdapterViewHandler handler;
    final AdapterViewNode adapterViewNode;

    AdapterViewRefreshTask(AdapterViewHandler handler, AdapterViewNode adapterViewNode) {
        this.handler = handler;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.refresh();
    }
}
