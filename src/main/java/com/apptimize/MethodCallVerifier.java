package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Logs an error when the methods of a view property are found on the current call stack in a way
 * that may lead to infinite recursion.
 */
public class MethodCallVerifier {

    private static final String className = MethodCallVerifier.class.getSimpleName();
    private static final String[] messages = {decode(""), decode("")};

    // Decodes a string hidden by a repeating five-character XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static boolean isSameFrame(StackTraceElement frame, Method method) {
        return frame.getClassName().equals(method.getDeclaringClass().getName()) && frame.getMethodName().equals(method.getName());
    }

    /**
     * Returns true if two different methods in the list share a declaring class and a name, i.e. are overloads.
     */
    private static boolean hasDuplicateMethod(List<Method> methods) {
        for (Method outer : methods) {
            for (Method inner : methods) {
                if (outer.equals(inner)) continue;
                if (outer.getDeclaringClass().equals(inner.getDeclaringClass()) && outer.getName().equals(inner.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if a given method shows up twice on the given stack trace at the same line.
     */
    private static boolean hasRepeatedFrame(StackTraceElement[] stackTrace, Method method) {
        Set<Integer> frames = new HashSet<>();
        for (StackTraceElement frame : stackTrace) {
            if (isSameFrame(frame, method)) {
                if (frames.contains(frame.getLineNumber())) {
                    return true;
                } else {
                    frames.add(frame.getLineNumber());
                }
            }
        }
        return false;
    }

    public static void checkMethodCalls(ViewProperty viewProperty, Method methodArg) {
        List<Method> methods = viewProperty.getMethods();

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        for (StackTraceElement element : stackTrace) {
            for (Method currentMethod : methods) {
                if (isSameFrame(element, currentMethod)) {
                    boolean safe = false;

                    // A frame of the given method is safe unless the property has overloads of the
                    // same method or the method repeats at the same line on the stack.
                    if (isSameFrame(element, methodArg) && !hasDuplicateMethod(methods)) {
                        safe = true;
                        StackTraceElement[] realTrace = Thread.currentThread().getStackTrace();
                        // Make sure you aren't looking at a real recursive loop!
                        if (hasRepeatedFrame(realTrace, currentMethod)) {
                            safe = false;
                        }
                    }

                    if (!safe) {
                        ApptimizeLogger.errorThrowable(className,
                                messages[0] + viewProperty.getName() + messages[1], new Exception());
                    }
                }
            }
        }
    }
}
