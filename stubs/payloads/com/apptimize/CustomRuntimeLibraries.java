// Stand-in for the SDK's native method-hook payload for vendor-modified ART runtimes: the real class holds the
// base64-encoded hook libraries, which cannot be had or run on the JVM. This one holds none,
// so the hook engine finds no library and reports hooking unavailable, as on a device it cannot hook.
package com.apptimize;

class CustomRuntimeLibraries {
    static String armLibrary() {
        return "";
    }

    static String x86Library() {
        return "";
    }

    static String arm64Library() {
        return "";
    }

    static String x86_64Library() {
        return "";
    }
}
