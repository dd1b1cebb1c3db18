/*
 * Holds one shared static boolean, which is false until some code sets it.
 */
package com.apptimize;

// Opaque switch, at its default on the normal path.
class ObscuredClassFactory {
    static boolean toggle;
}
