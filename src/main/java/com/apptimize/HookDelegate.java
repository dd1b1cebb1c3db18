package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

public interface HookDelegate {

    boolean initialize(Context context, boolean safe);

    void hookMethod(Method method, int mode, boolean flag);

    void unhookMethod(Method method);

    void reset();

    boolean isEnabled();

    boolean isReady();
}
