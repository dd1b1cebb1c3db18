/*
 * Enumerates the attribute scopes and turns a plain attribute name into its scoped form. Each
 * constant holds a prefix that qualify prepends, while FILTERED and ALL hold null and leave names
 * as they are. KeyParser works the other way: it strips the first matching non-empty prefix, in
 * declaration order.
 */
package com.apptimize;

/**
 * The scopes attributes are kept in. FILTERED and ALL are views over the stored scopes.
 * In the merged view each stored scope's names carry the scope's hidden prefix.
 */
public enum ValueKey {
    DEFAULT(""),
    FILTERED(null),
    ALL(null),
    CUSTOM_ATTRIBUTES(""),
    USER_ATTRIBUTES(""),
    APP_SETTINGS(""),
    PARTICIPATION(""),
    USER_PROPERTIES(""),
    USER_TAGS(""),
    USER_COHORTS(""),
    USER_SESSION("");

    static final KeyParser keyParser = new KeyParser();

    private final String prefix;

    ValueKey(String prefix) {
        this.prefix = prefix;
    }

    /**
     * A null prefix marks a view rather than a stored scope, so the name passes through unchanged.
     */
    String qualify(String name) {
        return prefix != null ? prefix + name : name;
    }

    static final class KeyParser {
        /** The name inside a qualified key, or null if no scope prefix marks the key (an empty prefix marks none). */
        String getUnqualifiedKey(String key) {
            // Scopes are tried in declaration order, so if one prefix began with another, the
            // earlier constant would win.
            for (ValueKey scope : values()) {
                if (scope.prefix != null && scope.prefix.length() > 0 && key.startsWith(scope.prefix)) {
                    return key.substring(scope.prefix.length());
                }
            }
            return null;
        }
    }
}
