package com.apptimize;

import java.lang.reflect.Method;

interface MethodInvoker {
    Object invoke(final Method method, final Object receiver, final Object result);
}
