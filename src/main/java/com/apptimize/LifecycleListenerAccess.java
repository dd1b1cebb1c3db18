/*
 * Has only a private constructor, so code outside the class cannot instantiate it.
 */
package com.apptimize;

// Constructor tag of ActivityLifecycleListener.
final class LifecycleListenerAccess {
    private LifecycleListenerAccess() {
    }
}
