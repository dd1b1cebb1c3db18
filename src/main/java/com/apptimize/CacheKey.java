/*
 * A value key for the member cache. Two keys are equal when their class and attribute are equal
 * and their ids are both null or equal.
 */
package com.apptimize;

/**
 * Key of MemberCache: a class, an attribute and an optional id.
 */
final class CacheKey {
    private final Class valueClass;
    private final String attribute;
    private final Integer id;

    CacheKey(Class valueClass, String attribute, Integer id) {
        this.valueClass = valueClass;
        this.attribute = attribute;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        return valueClass.equals(other.valueClass) && attribute.equals(other.attribute) && AppUtils.equalsNullSafe(id, other.id);
    }

    @Override
    public int hashCode() {
        // Combines the three hashes with the factor 31, using 0 for a null id, which keeps it
        // consistent with equals.
        return (valueClass.hashCode() * 31 + attribute.hashCode()) * 31 + (id != null ? id.hashCode() : 0);
    }
}
