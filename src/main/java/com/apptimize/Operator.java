/*
 * Maps wire names to rule operators by a linear search over the constants; toString gives the wire
 * name back.
 */
package com.apptimize;

/**
 * Rule operators; each is known on the wire by a hidden name.
 */
enum Operator {
    EQUALS(""),
    NOT_EQUALS(""),
    MATCHES_REGEX(""),
    NOT_MATCHES_REGEX(""),
    GREATER_THAN(""),
    GREATER_THAN_OR_EQUAL(""),
    LESS_THAN(""),
    LESS_THAN_OR_EQUAL(""),
    IS_TRUE(""),
    ATTRIBUTES_MATCH(""),
    IN_LIST(""),
    NOT_IN_LIST(""),
    INTERSECTS(""),
    AND(""),
    OR(""),
    NOT(""),
    IS_UNDEFINED(""),
    IS_DEFINED(""),
    IS_NULL(""),
    IS_NOT_NULL(""),
    HAS_KEY(""),
    NOT_HAS_KEY(""),
    IS_KNOWN_OPERATOR(""),
    IS_UNKNOWN_OPERATOR(""),
    UNKNOWN("");

    private final String wireName;

    Operator(String wireName) {
        this.wireName = wireName;
    }

    /**
     * A name that matches no constant, null included, yields UNKNOWN instead of throwing, so an
     * unrecognized operator never fails parsing here.
     */
    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator.wireName.equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
