/*
 * Both phases take the same request type. A caller learns that a phase is done only when the
 * callback runs.
 */
package com.apptimize;

/**
 * Two-phase metadata preprocessor. Each phase runs the callback once the request is handled.
 * process: new metadata is being applied; postProcess: held metadata is being re-evaluated.
 */
interface EventHandler {
    void process(MetadataDocument request, Task callback);

    void postProcess(MetadataDocument request, Task callback);
}
