/*
 * When the hooked method runs, sets MethodHooks.probeHooked to show that the hook took effect.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ProbeHook extends HookCallback {
    @Override
    void onInvoke(Method method, Object target, Object[] args, Object result) {
        MethodHooks.probeHooked = true;
    }
}
