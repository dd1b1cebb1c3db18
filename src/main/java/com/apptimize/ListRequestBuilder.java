/*
 * Holds a list of Attributes, filled by EventStore.addAttributes, and builds a ListRequest from
 * itself; the list reference is stored as given and stays null unless setItems is called.
 */
package com.apptimize;

import java.util.List;

public abstract class ListRequestBuilder<T extends ListRequestBuilder<T>> extends RequestBuilder<T, ListRequest> {


    public ListRequestBuilder(BuilderContext store) {
        super(store);
    }

    private List<Attributes> items;

    public T setItems(List<Attributes> items) {
        this.items = items;
        return self();
    }

    @Override
    public ListRequest build() {
        return new ListRequest(this);
    }

    static List itemsOf(ListRequestBuilder builder) {
        return builder.items;
    }
}
