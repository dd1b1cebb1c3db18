/*
 * An abstract callback given the method, target, arguments and result of each hooked call.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A method-hook callback: told of each call of the hooked method.
abstract class HookCallback {
    abstract void onInvoke(Method method, Object target, Object[] args, Object result);
}
