/*
 * At construction, checks whether the class named by classNames[0] can be loaded. On success it
 * logs classNames[1] at debug level; otherwise it reports CLASS_NOT_FOUND to the host's error
 * reporter. isCompatibleView asks ReflectUtils.viewMatches whether a view matches the name held in
 * classNames[2].
 */
package com.apptimize;

import android.view.View;

public class ProbeUtils {
    public ProbeUtils(HostContext hostContext) {
        checkClasses(hostContext);
    }

    public static boolean isCompatibleView(View v) {
        return ReflectUtils.viewMatches(v, classNames[2]);
    }

    private static final String TAG;
    private static final String[] classNames;

    static {
        String[] strs = new String[3];
        classNames = strs;
        strs[0] = decode("").intern();
        strs[1] = decode("").intern();
        strs[2] = decode("").intern();
        TAG = ProbeUtils.class.getSimpleName();
    }
    private static void checkClasses(HostContext hostContext) {
        try {
            // Class.forName also initialises the loaded class. Only ClassNotFoundException is
            // caught, so linkage or initializer errors propagate.
            Class.forName(classNames[0]);
            ApptimizeLogger.debug(TAG, classNames[1]);
        } catch (ClassNotFoundException e) {
            hostContext.getErrorReporter().report(ErrorCode.CLASS_NOT_FOUND);
        }
    }

    // Strings are kept XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
