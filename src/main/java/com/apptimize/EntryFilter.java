/*
 * One predicate over a string-keyed attribute entry; true accepts the entry.
 */
package com.apptimize;

import java.util.Map;

/**
 * Chooses attribute entries.
 */
interface EntryFilter {
    boolean accept(Map.Entry<String, Object> entry);
}
