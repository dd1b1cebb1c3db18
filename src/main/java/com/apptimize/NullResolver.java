/*
 * Stateless: resolve ignores its key and always returns null.
 */
package com.apptimize;

/**
 * The default resolver: a missing key has no value.
 */
final class NullResolver implements Resolver {
    @Override
    public Object resolve(String key) {
        return null;
    }
}
