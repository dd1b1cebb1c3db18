/*
 * Both hooks forward to the delegate when there is one. With a null delegate the callback runs at
 * once on the calling thread, so the pipeline continues as if this step had finished immediately.
 */
package com.apptimize;

/**
 * DataStore's third metadata preprocessor: hands the metadata to the extra preprocessor it is given
 * (the view side's image cache), and passes it straight on without one.
 */
class ExtraSource implements EventHandler {
    private final EventHandler delegate;

    ExtraSource(EventHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void process(MetadataDocument request, Task callback) {
        if (delegate == null) {
            callback.run();
            return;
        }
        delegate.process(request, callback);
    }

    @Override
    public void postProcess(MetadataDocument request, Task callback) {
        if (delegate == null) {
            callback.run();
            return;
        }
        delegate.postProcess(request, callback);
    }
}
