package com.apptimize;

/**
 * An edit of a VariantManager: holds the manager's open state that the edits go to.
 */
abstract class BaseVariantListener {
    protected final VariantManager.State state;

    BaseVariantListener(VariantManager manager) {
        this.state = VariantManager.open(manager);
    }
}
