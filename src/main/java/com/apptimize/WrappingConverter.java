/*
 * Wraps another JSON-to-CustomDrawable converter so that insets go along with the conversion both
 * ways. Reading first lets the delegate build the drawable and then attaches insets taken from the
 * same JSON. Writing lets the delegate produce the JSON and then has the drawable write its own
 * data into that object.
 */
package com.apptimize;

import org.json.JSONObject;

public class WrappingConverter<E extends CustomDrawable> implements Converter<JSONObject, E> {

    /**
     * Returns the raw type, so callers lose the generic check on E.
     */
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
    public JSONObject reverse(E data) {
        final JSONObject json = delegate.reverse(data);
        // The delegate's JSON must not be null, because the drawable writes into that same object,
        // which is then returned.
        data.writeJson(json);
        return json;
    }

    @Override
    public Class<? extends E> getTargetType() {
        return delegate.getTargetType();
    }

    @Override
    public E convert(JSONObject data) {
        final E result = delegate.convert(data);
        // The delegate must return a non-null result; JSON without insets still sets an Insets
        // whose applyTo leaves drawables unchanged.
        result.setInsets(Insets.fromJson(data));
        return result;
    }
}
