/*
 * A static Tracer slot, null until set; a Tracer receives enter with a method and argument count,
 * then exit.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Optional observer of hook dispatches; null on the normal path.
class HookTracing {
    static Tracer tracer;

    interface Tracer {
        void enter(Method method, int argumentCount);

        void exit();
    }
}
