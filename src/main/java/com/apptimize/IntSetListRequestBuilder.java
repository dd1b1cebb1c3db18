/*
 * Collects a count, a set of ids and a list of test records and builds an IntSetListRequest from
 * itself, with static accessors exposing the fields in the package, as used when
 * EventStore.recordEnrollmentsForVersion passes the version as the count.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class IntSetListRequestBuilder<T extends IntSetListRequestBuilder<T>> extends RequestBuilder<T, IntSetListRequest> {

    public IntSetListRequestBuilder(BuilderContext store) {
        super(store);
    }

    private List<TestRecordInfo> items;
    private Set<Long> ids;
    /**
     * If their setters are not called, count stays 0 and ids and items stay null.
     */
    private int count;

    public T setItems(List<TestRecordInfo> items) {
        this.items = items;
        return self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    @Override
    public IntSetListRequest build() {
        return new IntSetListRequest(this);
    }

    static int countOf(IntSetListRequestBuilder builder) {
        return builder.count;
    }

    static Set idsOf(IntSetListRequestBuilder builder) {
        return builder.ids;
    }

    static List itemsOf(IntSetListRequestBuilder builder) {
        return builder.items;
    }
}
