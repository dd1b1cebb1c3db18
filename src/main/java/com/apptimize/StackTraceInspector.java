/*
 * Reports whether a given reflected method is running somewhere up the calling thread's stack,
 * matching on declaring class name and method name. When the session asks for caching, the first
 * stack captured on a thread is kept in a ThreadLocal and reused by later calls on that thread.
 * The constructor registers a SessionCallback that is given this instance. A nonzero build flag
 * switches to a test mode that always takes a fresh stack and checks only its first frame.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class StackTraceInspector {
    private HostContext session;
    ThreadLocal<StackTraceElement[]> stackTraces = new ThreadLocal<StackTraceElement[]>();

    public StackTraceInspector(HostContext session) {
        this.session = session;
        // This clears only the constructing thread's slot. Other threads begin with ThreadLocal's
        // initial null anyway.
        stackTraces.set(null);
        this.session.registerCallback(new SessionCallback(this));
    }


    /**
     * Same XOR scheme as AppUtils.decode with another set of five keys chosen by index mod 5.
     */
    static String decode(char[] cArray) {

        char[] newCArray = new char[cArray.length];
        for(int i = 0; i < newCArray.length; i++) {
            char cipher;
            switch (i %5) {
                case 0:
                    cipher = 0x1c;
                    break;
                case 1:
                    cipher = 0x06;
                    break;
                case 2:
                    cipher = 0x3d;
                    break;
                case 3:
                    cipher = 0x7d;
                    break;
                default:
                    cipher = 0x69;
                    break;
            }
            newCArray[i] = (char) (cArray[i] ^ cipher);
        } return String.valueOf(newCArray);
    }

    /**
     * A method whose name equals this value is always reported as not on the stack.
     */
    private final static String skippedMethodName = decode(("").toCharArray());

    /**
     * Scans the call stack and returns whether a call to the provided method is on the stack.
     * @param method The method to check for.
     * @return true if the method is in the call stack.
     */
    public boolean isOnCallStack(Method method) {
        StackTraceElement[] stackTraceElements;
        int debug = BuildFlags.TEST_SKIP_NON_APPTIMIZE_CODE_DURING_CODE_BLOCK_RUNNING;
        if (session.shouldCacheStackTrace()) {
            if (stackTraces.get()==null) {
                // The stack is cached per thread, so later calls on the same thread inspect the
                // stack from the first call, not their current one.
                stackTraces.set(Thread.currentThread().getStackTrace());
            }
            stackTraceElements = stackTraces.get();
            if (debug != 0) stackTraceElements = Thread.currentThread().getStackTrace();
        } else {
            stackTraceElements = Thread.currentThread().getStackTrace();
        }
        // This check runs after the stack is captured, so the per-thread cache is filled even for
        // the skipped name.
        if (method.getName().equals(skippedMethodName)) {
            return false;
        }
        for (StackTraceElement element : stackTraceElements) {
            // In normal mode, frames of MethodHooks are passed over so that they can never count
            // as a match.
            if (element.getClassName().equals(MethodHooks.class.getName()) && debug == 0) {
                continue;
            }
            // Only names are compared, so any overload of the same name in that class counts as a
            // match.
            if (element.getClassName().equals(method.getDeclaringClass().getName()) && element.getMethodName().equals(method.getName())) {
                return true;
            }
            // In test mode, the loop stops after the first frame it examines.
            if (debug != 0) {
                break;
            }
        }
        return false;
    }
}
