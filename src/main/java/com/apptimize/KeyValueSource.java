/*
 * A read interface over keyed values: all entries, one value, presence checks and flag checks.
 */
package com.apptimize;

import java.util.Map;

public interface KeyValueSource {
    Map<String, Object> getAll();

    Object get(String key);

    boolean contains(String key);

    boolean hasFlag(String key);
}
