/*
 * Post-processes the result of a hooked call, filtering only when the result is a
 * StackTraceElement array. A null result is returned as is, and any other type is logged and
 * returned unchanged. The frames are copied into a list and walked with an iterator. Each frame is
 * compared with the last frame kept, and native frames matching either of two rules are removed.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Filters raw stack traces, removing redundant native frames.
 */
class StackTraceFilter implements MethodInvoker {
    @Override
    public Object invoke(Method method, Object proxy, Object result) {
        int flag = BuildFlags.debug;

        if (result == null) {
            return result;
        }
        if (!(result instanceof StackTraceElement[])) {
            ApptimizeLogger.warning(CrashHookInstaller.TAG, MESSAGES[1] + result.getClass().getName());
            return result;
        }
        StackTraceElement[] rawTrace = (StackTraceElement[]) result;

        // The frames are copied into an ArrayList because the Arrays.asList view cannot remove
        // elements, and the loop removes through the iterator.
        List<StackTraceElement> trace = new ArrayList<StackTraceElement>(Arrays.asList(rawTrace));
        // parent tracks the last frame kept, not the previous raw frame, because a removed frame
        // skips the assignment below.
        StackTraceElement parent = null;
        for (Iterator<StackTraceElement> i = trace.iterator(); i.hasNext();) {
            StackTraceElement element = i.next();
            if (parent != null) {
                if (parent.isNativeMethod() || !element.isNativeMethod()) {
                    // not JNI code
                } else if (!parent.getClassName().equals(element.getClassName()) || !parent.getMethodName().equals(element.getMethodName())) {
                    // not the same method
                } else {
                    // A native frame with the same class and method as its non-native parent is
                    // dropped. For example, with Foo.bar (Java) followed by Foo.bar (native), only
                    // the first is kept.
                    i.remove();
                    if (flag == 0) {
                        continue;
                    }
                }
                // Second rule: a native frame is removed when its parent's class name has the
                // prefix in MESSAGES[2] and its own class name lacks the prefix in MESSAGES[0].
                if (!parent.getClassName().startsWith(MESSAGES[2]) || !element.isNativeMethod()
                        || element.getClassName().startsWith(MESSAGES[0])) {
                    // not calling an unattributed native function
                } else {
                    i.remove(); // elide the native frame
                    if (flag == 0) {
                        continue;
                    }
                }
            }
            parent = element;
            if (flag != 0) {
                break;
            }
        }

        return trace.toArray(new StackTraceElement[trace.size()]);
    }

    // strings are stored XOR-ed with a five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] MESSAGES = new String[]{decode(""), decode(""), decode("")};
}
