package com.apptimize;

/**
 * A view selector with the change it brings.
 */
final class MatchRule {
    private final Attributes selector;
    private final ViewChange change;

    MatchRule(Attributes selector, ViewChange change) {
        this.selector = selector;
        this.change = change;
    }

    Attributes getSelector() {
        return selector;
    }

    ViewChange getChange() {
        return change;
    }
}
