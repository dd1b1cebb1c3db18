/*
 * Adds a runtime check on top of the shared hook delegate.
 */
package com.apptimize;

// The hook delegate on ART (API 21 and later).
class ArtHookDelegate extends HookDelegateImpl {
    ArtHookDelegate(Class<?> hookClass, HostContext hostContext) {
        super(hookClass, hostContext);
    }

    // Whether the hook class reports a vendor-modified runtime.
    boolean isCustomRuntime() {
        // Only Boolean.TRUE counts as yes; a null or any other result reads as false.
        return Boolean.TRUE.equals(call("", new Class<?>[0]));
    }
}
