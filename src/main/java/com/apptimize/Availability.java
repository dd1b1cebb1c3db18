/*
 * Two display states; the aliases are the same constants, so == comparisons with them work.
 */
package com.apptimize;

enum Availability {
    SHOWN,
    HIDDEN;

    // StateFlags tests for PRIMARY; DEFAULT is the state before any rule applies.
    static final Availability PRIMARY = HIDDEN;
    static final Availability DEFAULT = SHOWN;
}
