package com.apptimize;

import java.util.Map;

public interface KeyValueStore2 {
    Map<String, Object> getAll();

    Object get(String key);

    boolean contains(String key);

    boolean hasFlag(String key);
}
