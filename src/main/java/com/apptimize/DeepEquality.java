package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeepEquality {

    private static double tolerance = 0.0001;

    /**
     * Deep equality check of simple data structures which may contain {@code Map}s, {@code List}s,
     * and primitives.
     *
     * <p>This attempts to behave like object equality for base types, but performs a deep check for
     * the supported collections.
     *
     * <p>This behaves like {@link Object#equals(Object)} for all unsupported types.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean deepEquals(Object value1, Object value2) {
        if (value1 == value2) {
            return true;
        }

        if ((value1 == null) || (value2 == null)) {
            return false;
        }

        // Treat Numbers as numerics instead of objects
        if ((value1 instanceof Number) && (value2 instanceof Number)) {
            return numbersEqual((Number) value1, (Number) value2);
        }

        if ((value1 instanceof Map) && (value2 instanceof Map)) {
            Map<?, ?> map1 = (Map<?, ?>) value1;
            Map<?, ?> map2 = (Map<?, ?>) value2;
            Set<Object> keys = new HashSet<Object>();
            keys.addAll(map1.keySet());
            keys.addAll(map2.keySet());
            for (Object key : keys) {
                if (!deepEquals(map1.get(key), map2.get(key))) {
                    return false;
                }
            }
            return true;

        } else if ((value1 instanceof List) && (value2 instanceof List)) {
            List<Object> list1 = (List<Object>) value1;
            List<Object> list2 = (List<Object>) value2;
            if (list1.size() != list2.size()) {
                return false;
            }
            for (int i = 0; i < list1.size(); i++) {
                if (!deepEquals(list1.get(i), list2.get(i))) {
                    return false;
                }
            }
            return true;

        } else {
            return value1.equals(value2);
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    public static boolean equalsNullSafe(Object value1, Object value2) {
        if (value1 == value2) {
            return true;
        } else if (value1 != null && value1.equals(value2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the two maps have identical key sets and the values for each key are equal,
     * comparing numbers within a tolerance.
     */
    public static boolean mapsEqual(Map<String, Object> map1, Map<String, Object> map2) {
        if (!map1.keySet().equals(map2.keySet())) {
            return false;
        }
        for (String s : map1.keySet()) {
            Object val1 = map1.get(s);
            Object val2 = map2.get(s);
            if (val1 == null || val2 == null) {
                if (val1 != val2) {
                    return false;
                }
            } else {
                if ((val1 instanceof Number) && (val2 instanceof Number)) {
                    if (!numbersEqual((Number) val1, (Number) val2)) {
                        return false;
                    }
                } else {
                    if (!val1.equals(val2)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static boolean numbersEqual(Number num1, Number num2) {
        return Math.abs(num1.doubleValue() - num2.doubleValue()) < tolerance;
    }

}
