/*
 * A hook callback that sets the shared calendar-field flag on every call, whatever its arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class CalendarFieldHook extends HookCallback {
    @Override
    void onInvoke(Method method, Object target, Object[] args, Object result) {
        MethodHooks.calendarFieldHooked = true;
    }
}
