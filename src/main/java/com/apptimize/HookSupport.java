/*
 * Two static booleans, false until set, read through isDisabled and allowsBlockedModels.
 */
package com.apptimize;

// Switches for the hook engine, at their defaults on the normal path.
class HookSupport {
    static boolean disabled;
    static boolean blockedModelsAllowed;

    static boolean isDisabled() {
        return disabled;
    }

    static boolean allowsBlockedModels() {
        return blockedModelsAllowed;
    }
}
