/*
 * Reads and writes a view's property through reflection on one named field. The field is looked up
 * anew on every get or set, so a missing field surfaces as UnsupportedException at first use, not
 * at construction. Access failures are wrapped in PropertyException. A field cannot be hooked, so
 * getMethod always throws.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Binds a view property to a named field of the view class.
class FieldBinding<V, T> implements ViewBinder<T, V> {
    private final Class<V> viewType;
    private final Class<T> valueType;
    private final String fieldName;

    FieldBinding(Class<V> viewType, Class<T> valueType, String fieldName) {
        this.viewType = viewType;
        this.valueType = valueType;
        this.fieldName = fieldName;
    }

    /**
     * Same result as create; both just call the constructor.
     */
    static <V, T> FieldBinding<V, T> of(Class<V> viewType, Class<T> valueType, String fieldName) {
        return new FieldBinding<V, T>(viewType, valueType, fieldName);
    }

    static <V, T> FieldBinding<V, T> create(Class<V> viewType, Class<T> valueType, String fieldName) {
        return new FieldBinding<V, T>(viewType, valueType, fieldName);
    }

    private Field field() {
        try {
            // getDeclaredField sees only fields declared by viewType itself, not inherited ones,
            // so the name must belong to that exact class.
            Field field = viewType.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new UnsupportedException(e);
        }
    }

    @Override
    public Class<V> getValueType() {
        return viewType;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue(V object) {
        try {
            // The cast is unchecked, so a field of another type fails only where the caller uses
            // the value.
            return (T) field().get(object);
        } catch (IllegalAccessException e) {
            throw new PropertyException(e);
        }
    }

    @Override
    public void setValue(V object, T value) {
        try {
            // A primitive field is unboxed from value; a null or mismatched value makes Field.set
            // throw IllegalArgumentException, which is not caught here.
            field().set(object, value);
        } catch (IllegalAccessException e) {
            throw new PropertyException(e);
        }
    }

    // A field has no setter whose calls could be hooked.
    @Override
    public Method getMethod() throws NoSuchMethodException {
        throw new NoSuchMethodException(fieldName);
    }
}
