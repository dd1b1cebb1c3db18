/*
 * Task that refreshes one AdapterViewNode when run. The owning AdapterHolder is kept as a field,
 * but run does not use it.
 */
package com.apptimize;

class AdapterTask extends Task {
    final AdapterHolder owner;
    final AdapterViewNode adapterViewNode;

    AdapterTask(AdapterHolder owner, AdapterViewNode adapterViewNode) {
        this.owner = owner;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.refresh();
    }

}
