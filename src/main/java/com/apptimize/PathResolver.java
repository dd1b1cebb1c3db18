/*
 * TAG holds the simple name PathResolver, which implementers can use as a log tag.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Holds the string sets fetched for targeting, by URL.
 */
interface PathResolver {
    String TAG = PathResolver.class.getSimpleName();

    Map<String, Set<String>> getGroups();
}
