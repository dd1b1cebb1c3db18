// Stand-in for the SDK's native method-hook payload for Dalvik (API below 21): the real class holds the
// base64-encoded hook libraries, which cannot be had or run on the JVM. This one holds none,
// so the hook engine finds no library and reports hooking unavailable, as on a device it cannot hook.
package com.apptimize;

class DalvikLibraries {
    static String armLibrary() {
        return "";
    }

    static String x86Library() {
        return "";
    }
}
