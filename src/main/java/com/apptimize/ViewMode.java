/*
 * Two states; the static aliases are the same constants, so they compare equal with ==.
 */
package com.apptimize;

enum ViewMode {
    ENABLED,
    DISABLED;

    // StateFlags tests for PRIMARY; DEFAULT is the state before any rule applies.
    static final ViewMode PRIMARY = ENABLED;
    static final ViewMode DEFAULT = DISABLED;
}
