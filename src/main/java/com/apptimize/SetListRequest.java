/*
 * Takes its base fields from the builder through the superclass, and copies the id set and the
 * record list out of the builder with SetListRequestBuilder's static accessors. writeJson adds the
 * ids as a JSON array and the records through TestRecordInfo.toJsonArray, and leaves out either
 * key when its collection is null.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request carrying test ids and test records (enrolments).
 */
class SetListRequest extends BaseRequest {
    // hidden JSON keys: ids, items
    private static final String[] KEYS = {"", ""};

    private final Set<Long> ids;
    private final List<TestRecordInfo> items;

    @SuppressWarnings("unchecked")
    SetListRequest(SetListRequestBuilder<?> builder) {
        super(builder);
        this.ids = SetListRequestBuilder.idsOf(builder);
        this.items = SetListRequestBuilder.itemsOf(builder);
    }

    static DefaultParamsBuilder newBuilder() {
        return new DefaultParamsBuilder(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        if (ids != null) {
            json.put(KEYS[0], new JSONArray(ids));
        }
        if (items != null) {
            json.put(KEYS[1], TestRecordInfo.toJsonArray(items));
        }
    }
}
