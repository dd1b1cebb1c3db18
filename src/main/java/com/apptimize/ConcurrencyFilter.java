/*
 * Rejects a report if any of its variants sets a key already claimed; claims only accumulate over
 * the filter's life and are never released.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Experiments that set the same variable exclude each other: the first one activated keeps it.
 */
class ConcurrencyFilter extends PassFilter {
    private final Set<String> claimed = new HashSet<String>();

    @Override
    public boolean acceptReport(Report report) {
        // A report with a null variant list cannot conflict and always passes.
        if (report.getVariants() != null) {
            for (Setting setting : report.getVariants()) {
                if (claimed.contains(setting.getKey())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * acceptReport only reads the set; keys enter it only here, so a report that is kept must have
     * its keys claimed separately.
     */
    void claim(String key) {
        claimed.add(key);
    }
}
