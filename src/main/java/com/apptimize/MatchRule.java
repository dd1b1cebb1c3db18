package com.apptimize;

/**
 * A view selector rule: the element MatchSpecificityComparator orders by its cached specificity.
 */
final class MatchRule {
}
