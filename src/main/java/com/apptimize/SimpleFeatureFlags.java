/*
 * Holds one static int, API_VERSIONING, which starts at zero until code assigns it.
 */
package com.apptimize;

// Opaque switch, at its default on the normal path.
class SimpleFeatureFlags {
    static int API_VERSIONING;
}
