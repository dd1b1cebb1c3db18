/*
 * A hook callback that sets a shared static flag on every hooked call, ignoring the arguments and
 * the result.
 */
package com.apptimize;

import java.lang.reflect.Method;

class CalendarChangeHook extends HookCallback {
    @Override
    void onInvoke(Method method, Object target, Object[] args, Object result) {
        MethodHooks.calendarHooked = true;
    }
}
