/*
 * Wraps a PathResolver and returns its grouped key sets from getGroups without change.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class SubscriptionKeys {
    final PathResolver resolver;

    public SubscriptionKeys(PathResolver pathResolver) {
        this.resolver = pathResolver;
    }

    public Map<String, Set<String>> getGroupedKeys() {
        return this.resolver.getGroups();
    }
}
