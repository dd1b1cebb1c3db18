/*
 * A BaseRequest that takes a list of attribute sets from its builder at construction and writes it
 * into its JSON body as an array.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A request carrying attribute sets.
 */
class ListRequest extends BaseRequest {
    private static final String ITEMS = "";

    private final List<Attributes> items;

    @SuppressWarnings("unchecked")
    ListRequest(ListRequestBuilder<?> builder) {
        super(builder);
        this.items = ListRequestBuilder.itemsOf(builder);
    }

    static ChainBuilder newBuilder() {
        return new ChainBuilder(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        // A null list leaves the key out of the JSON body altogether.
        if (items != null) {
            json.put(ITEMS, Attributes.toJsonArray(items));
        }
    }
}
