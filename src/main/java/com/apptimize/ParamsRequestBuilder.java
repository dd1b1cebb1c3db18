package com.apptimize;

import java.util.Map;

public abstract class ParamsRequestBuilder<T extends ParamsRequestBuilder<T>> extends RequestBuilder<T, ParamsRequest> {

    private Map<String, Object> params2;
    private String userId;
    private TargetFilter targetFilter;

    public ParamsRequestBuilder(BuilderContext context) {
        super(context);
    }

    public T setUserId(String s) {
        this.userId = s;
        return self();
    }

    public T setTargetFilter(TargetFilter targetFilter) {
        this.targetFilter = targetFilter;
        return self();
    }

    public T setParams2(Map<String, Object> newParams2) {
        params2 = newParams2;
        return self();
    }

    @Override
    public ParamsRequest build() {
        return new ParamsRequest(this);
    }

    static Map _access$1800(ParamsRequestBuilder builder) {
        return builder.params2;
    }

    static String _access$1900(ParamsRequestBuilder builder) {
        return builder.userId;
    }

    static TargetFilter _access$2000(ParamsRequestBuilder builder) {
        return builder.targetFilter;
    }
}
