/*
 * Orders MatchRule objects by the Integer specificity stored for each one in a shared map, lowest
 * first.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

/**
 * Compares match rules by their cached specificities.
 */
class MatchSpecificityComparator implements Comparator<MatchRule> {
    final RuleMatcher ruleMatcher;
    final Map matchSpecificities;

    MatchSpecificityComparator(RuleMatcher ruleMatcher, Map matchSpecificities) {
        this.ruleMatcher = ruleMatcher;
        this.matchSpecificities = matchSpecificities;
    }

    @Override
    public int compare(MatchRule match1, MatchRule match2) {
        // Both rules need an entry in the map; a missing entry gives null, which the unboxed
        // compareTo cannot handle.
        return ((Integer)this.matchSpecificities.get(match1)).compareTo((Integer)this.matchSpecificities.get(match2));
    }
}
