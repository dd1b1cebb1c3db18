package com.apptimize;

/**
 * An edit of a VariantManager: holds the manager's open state that the edits go to.
 */
abstract class BaseVariantListener {
    protected final VariantManager.State variant;

    BaseVariantListener(VariantManager manager) {
        this.variant = VariantManager.access$500(manager);
    }
}
