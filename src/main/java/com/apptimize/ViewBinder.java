/*
 * A typed get and set pair for one value of a view class, plus a reflective Method lookup that may
 * throw NoSuchMethodException.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ViewBinder<T,V> {
    public Class<V> getValueType();
    public T getValue(V object);
    public void setValue(V object, T value);
    public Method getMethod() throws NoSuchMethodException;
}
