package com.apptimize;

import org.json.JSONObject;

public class WrappingConverter<E extends CustomDrawable> implements Converter<JSONObject, E> {

    public static <E extends CustomDrawable> WrappingConverter wrap(Converter<JSONObject, E> delegate) {
        return new WrappingConverter<E>(delegate);
    }

    private WrappingConverter(Converter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }
    private Converter<JSONObject, E> delegate;

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }

    @Override
    public JSONObject toJson(E data) {
        final JSONObject json = delegate.toJson(data);
        data.writeJson(json);
        return json;
    }

    @Override
    public Class<? extends E> getEntityType() {
        return delegate.getEntityType();
    }

    @Override
    public E fromJson(JSONObject data) {
        final E result = delegate.fromJson(data);
        result.setInsets(Insets.fromJson(data));
        return result;
    }
}
