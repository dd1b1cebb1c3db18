package com.apptimize;

import java.lang.reflect.Method;

// Build switches, at their defaults on the normal path; an instance is a method-hook callback.
abstract class BuildFlags {
    static int debug;
    static int TEST_SKIP_NON_APPTIMIZE_CODE_DURING_CODE_BLOCK_RUNNING;
    static int branchFlag;
    static int loopFlag;

    abstract void onInvoke(Method method, Object target, Object[] args, Object result);
}
