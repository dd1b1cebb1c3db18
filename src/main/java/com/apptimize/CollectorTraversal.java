/*
 * Adds nothing to FilterChain; it only fixes the visitor to a KeyCollector.
 */
package com.apptimize;

/**
 * Walks a document for SyncManager.collectKeys.
 */
class CollectorTraversal extends FilterChain {
    CollectorTraversal(KeyCollector collector) {
        super(collector);
    }
}
