/*
 * Holds a set of ids and a list of test records, both null until set, and builds a SetListRequest
 * from itself, with static accessors exposing the fields in the package, as used by
 * EventStore.recordEnrollments.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SetListRequestBuilder<T extends SetListRequestBuilder<T>> extends RequestBuilder<T, SetListRequest> {
    private Set<Long> ids;

    public SetListRequestBuilder(BuilderContext store) {
        super(store);
    }

    private List<TestRecordInfo> items;

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setItems(List<TestRecordInfo> items) {
        this.items = items;
        return self();
    }


    @Override
    public SetListRequest build() {
        return new SetListRequest(this);
    }

    public T addParams(Map<String,Object> params) {
        return self();
    }

    static Set idsOf(SetListRequestBuilder builder) {
        return builder.ids;
    }

    static List itemsOf(SetListRequestBuilder builder) {
        return builder.items;
    }
}
