/*
 * A FilterChain built around a SimpleSettingsBuilder; it adds no behavior of its own.
 */
package com.apptimize;

/**
 * Walks a document for the settings that apply without a test (SyncManager.buildSimplePipeline).
 */
class SimpleTraversal extends FilterChain {
    SimpleTraversal(SimpleSettingsBuilder builder) {
        super(builder);
    }
}
