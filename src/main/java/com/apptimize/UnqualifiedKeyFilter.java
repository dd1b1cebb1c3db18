/*
 * Accepts a map entry only when the key parser returns null as the unqualified form of the entry's
 * key.
 */
package com.apptimize;

import java.util.Map;

final class UnqualifiedKeyFilter implements EntryFilter {
    @Override
    public boolean accept(Map.Entry<String, Object> entry) {
        String unqualifiedKey = ValueKey.keyParser.getUnqualifiedKey(entry.getKey());
        return unqualifiedKey == null;
    }
}
