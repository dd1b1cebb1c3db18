/*
 * The declared order gives IMMEDIATE, DEFERRED and NORMAL the ordinals 0, 1 and 2.
 */
package com.apptimize;

/**
 * How soon a request goes to the store: IMMEDIATE requests are stored even while the sender is paused.
 */
enum SendMode {
    IMMEDIATE, DEFERRED, NORMAL
}
