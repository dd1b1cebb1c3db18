/*
 * A BaseRequest that takes a count, a set of ids and a list of test records from its builder at
 * construction and writes all three into its JSON body.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request carrying a count (a version), test ids and test records (enrolments).
 */
class IntSetListRequest extends BaseRequest {
    // hidden JSON keys: count, ids, items
    private static final String[] KEYS = {"", "", ""};

    private final int count;
    private final Set<Long> ids;
    private final List<TestRecordInfo> items;

    @SuppressWarnings("unchecked")
    IntSetListRequest(IntSetListRequestBuilder<?> builder) {
        super(builder);
        this.count = IntSetListRequestBuilder.countOf(builder);
        this.ids = IntSetListRequestBuilder.idsOf(builder);
        this.items = IntSetListRequestBuilder.itemsOf(builder);
    }

    static IntSetBuilderImpl newBuilder() {
        return new IntSetBuilderImpl(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        // The count is written on every call, even when it is zero.
        json.put(KEYS[0], count);
        // The ids and items are optional: a null collection leaves its key out of the JSON instead
        // of writing a null value.
        if (ids != null) {
            json.put(KEYS[1], new JSONArray(ids));
        }
        if (items != null) {
            json.put(KEYS[2], TestRecordInfo.toJsonArray(items));
        }
    }
}
