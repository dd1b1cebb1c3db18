/*
 * Tracks view changes level by level down a view hierarchy. match moves to a child level, keeping
 * only the changes whose next path element fits the node and advancing their count. Changes whose
 * whole path has been matched are the ones complete hands out for the current level. The two lists
 * run in parallel: index i of matched belongs to change i.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

// The view changes that apply at one level of a bound hierarchy: each change with how many
// elements of its path the levels above have matched.
final class RuleMatcher {
    private static final RuleMatcher EMPTY = new RuleMatcher(Collections.<ViewChange>emptyList());

    private final List<ViewChange> changes;
    private final List<Integer> matched;

    RuleMatcher(Collection<? extends ViewChange> changes) {
        this.changes = new ArrayList<ViewChange>(changes);
        // A new matcher starts every change at zero matched elements.
        this.matched = new ArrayList<Integer>(Collections.nCopies(changes.size(), 0));
    }

    private RuleMatcher(List<ViewChange> changes, List<Integer> matched) {
        this.changes = changes;
        this.matched = matched;
    }

    static RuleMatcher empty() {
        return EMPTY;
    }

    // The changes whose next path element matches the node (missing keys come from the resolver).
    RuleMatcher match(Attributes node, Resolver resolver) {
        List<ViewChange> nextChanges = new ArrayList<ViewChange>();
        List<Integer> nextMatched = new ArrayList<Integer>();
        for (int i = 0; i < changes.size(); ++i) {
            List<Attributes> path = changes.get(i).getPath();
            int done = matched.get(i);
            // A change that is already fully matched, where done equals the path size, drops out
            // here. countMatching returning zero or more counts as a match. For a path [A, B], a
            // node that fits A gives a count of 1, and a child that fits B gives 2, which
            // completes the change.
            if (done < path.size() && path.get(done).countMatching(node, resolver) >= 0) {
                nextChanges.add(changes.get(i));
                nextMatched.add(done + 1);
            }
        }
        // When no change survives, the shared EMPTY is returned.
        return nextChanges.isEmpty() ? EMPTY : new RuleMatcher(nextChanges, nextMatched);
    }

    boolean isEmpty() {
        return changes.isEmpty();
    }

    Collection<ViewChange> getChanges() {
        return Collections.unmodifiableList(changes);
    }

    // Changes whose whole path is matched: they apply to this level's view.
    private <C extends ViewChange> List<C> complete(Class<C> type) {
        List<C> result = new ArrayList<C>();
        for (int i = 0; i < changes.size(); ++i) {
            ViewChange change = changes.get(i);
            if (type.isInstance(change) && matched.get(i) == change.getPath().size()) {
                result.add(type.cast(change));
            }
        }
        return result;
    }

    Iterable<PropertySpec> getSpecs() {
        return complete(PropertySpec.class);
    }

    List<BindingEntry> getBindings() {
        return complete(BindingEntry.class);
    }

    Integer getHash() {
        // Equal changes with equal progress give equal hashes.
        return 31 * changes.hashCode() + matched.hashCode();
    }
}
