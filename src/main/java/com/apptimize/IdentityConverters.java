/*
 * converterFor builds a new Converter on each call whose convert and reverse return their input
 * unchanged, with the given class as both source and target type. enabled is a static flag, false
 * until set.
 */
package com.apptimize;

class IdentityConverters {
    static boolean enabled;

    // The converter for a property whose wire form and view value are the same type.
    static <T> Converter<T, T> converterFor(final Class<T> type) {
        return new Converter<T, T>() {
            @Override
            public T convert(T source) {
                return source;
            }

            @Override
            public T reverse(T target) {
                return target;
            }

            @Override
            public Class<T> getSourceType() {
                return type;
            }

            @Override
            public Class<T> getTargetType() {
                return type;
            }
        };
    }
}
