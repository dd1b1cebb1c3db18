/*
 * Called during path matching, through RuleMatcher.match, for keys a node does not carry.
 */
package com.apptimize;

/**
 * Supplies a value for a key that an attribute set lacks.
 */
interface Resolver {
    Object resolve(String key);
}
