/*
 * A pair of inverse mappings plus the runtime classes of both sides, so callers can check types
 * before converting.
 */
package com.apptimize;

// Converts between a property's wire form (S, as in JSON) and its value on the view (T).
interface Converter<S, T> {
    T convert(S source);

    S reverse(T target);

    Class<S> getSourceType();

    Class<? extends T> getTargetType();
}
