/*
 * Two visibility states, with static aliases that name which one is primary and which is the
 * default.
 */
package com.apptimize;

enum Interaction {
    VISIBLE,
    INVISIBLE;

    // StateFlags tests for PRIMARY; DEFAULT is the state before any rule applies.
    static final Interaction PRIMARY = INVISIBLE;
    static final Interaction DEFAULT = VISIBLE;
}
