/*
 * Concrete TimedBuilder subclass; self returns this, so inherited chained setters return this
 * type.
 */
package com.apptimize;

class ListenerRequestBuilder extends TimedBuilder<ListenerRequestBuilder> {

    protected ListenerRequestBuilder(BuilderContext store) {
        super(store);
    }

    @Override
    protected ListenerRequestBuilder self() {
        return this;
    }

}
