/*
 * Contract for installing against a Context, hooking or unhooking reflected methods, and then
 * activating, acquiring or releasing the delegate.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

public interface HookDelegate {

    boolean install(Context context, boolean safe);

    void hook(Method method, int argumentCount, boolean flag);

    void unhook(Method method);

    void release();

    boolean activate();

    boolean acquire();
}
