/*
 * Couples a property name with a Converter between the property's wire form and the view's value,
 * and with a ViewBinder that gets and sets that value on a view. readValue goes from view to wire
 * through converter.reverse, and writeValue goes from wire to view through converter.convert.
 * describe packages the current wire value for JSON, and the methods list collects the hooks given
 * to setMethod.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// A named property of a view class: wire form S, view value T, view class V.
class ViewProperty<S, T, V> {
    private final String name;
    private final PersistenceType kind;
    private final Converter<S, T> converter;
    private final ViewBinder<T, V> accessor;
    /**
     * This list is mutable and unsynchronized, and setMethod only appends, so adding the same
     * Method twice lists it twice.
     */
    private final List<Method> methods = new ArrayList<Method>();

    private ViewProperty(String name, PersistenceType kind, Converter<S, T> converter, ViewBinder<T, V> accessor) {
        this.name = name;
        this.kind = kind;
        this.converter = converter;
        this.accessor = accessor;
    }

    static <S, T, V> ViewProperty<S, T, V> create(String name, PersistenceType kind, Converter<S, T> converter, ViewBinder<T, V> accessor) {
        return new ViewProperty<S, T, V>(name, kind, converter, accessor);
    }

    String getName() {
        return name;
    }

    Converter<S, T> getConverter() {
        return converter;
    }

    ViewBinder<T, V> getAccessor() {
        return accessor;
    }

    // Adds a method whose calls change the property (hooked to notice changes made by the app).
    void setMethod(Method method) {
        methods.add(method);
    }

    List<Method> getMethods() {
        return methods;
    }

    @SuppressWarnings("unchecked")
    S readValue(View view) {
        // The cast is unchecked, so a view of the wrong class fails only where the accessor
        // actually uses it.
        return converter.reverse(accessor.getValue((V) view));
    }

    @SuppressWarnings("unchecked")
    void writeValue(View view, Object value) {
        // Both casts are unchecked, so a value of the wrong wire type surfaces inside the
        // converter rather than here.
        accessor.setValue((V) view, converter.convert((S) value));
    }

    // The property's name and current value on the view.
    JSONObject describe(View view) {
        JSONObject json = new JSONObject();
        json.put("", name);
        // JSONObject.wrap turns null into JSONObject.NULL and collections and maps into JSON
        // types, so any wire value can be stored.
        json.put("", JSONObject.wrap(readValue(view)));
        return json;
    }
}
