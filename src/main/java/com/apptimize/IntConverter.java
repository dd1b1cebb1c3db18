/*
 * Converts between Number and Integer: convert narrows any number with intValue, and reverse
 * returns the Integer itself as a Number.
 */
package com.apptimize;

// Any JSON number to an int property value and back.
class IntConverter implements Converter<Number, Integer> {
    @Override
    public Integer convert(Number source) {
        // A null source stays null, and a fractional value is truncated, so a Double of 3.9
        // becomes 3.
        return source == null ? null : source.intValue();
    }

    @Override
    public Number reverse(Integer target) {
        return target;
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }
}
