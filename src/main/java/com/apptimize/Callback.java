/*
 * Declares a single action that takes no arguments and returns nothing.
 */
package com.apptimize;

public interface Callback {
    void invoke();
}
