/*
 * Static helpers shared across the SDK for string recovery, timing, map filtering, exception text,
 * file deletion and reading, and equality. MESSAGES is filled once at class load by running decode
 * over each literal, and the version, formatting and logging code picks entries from it by fixed
 * index. readFileText lifts StrictMode's disk-read check for its own body only and restores the
 * thread's earlier policy in a finally block. Equality goes in layers: equalsNumberAware sends
 * pairs of Numbers to DeepEquality and everything else to equalsNullSafe.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Each char is XOR-ed with one of five fixed keys picked by its index mod 5, so indexes 0 and
     * 5 share a key. The output has the input's length, and decoding the output again gives back
     * the input.
     */
    static String decode(char[] cArray) {

        char[] newCArray = new char[cArray.length];
        for(int i = 0; i < newCArray.length; i++) {
            char cipher;
            switch (i %5) {
                case 0:
                    cipher = 0x73;
                    break;
                case 1:
                    cipher = 0x47;
                    break;
                case 2:
                    cipher = 0x31;
                    break;
                case 3:
                    cipher = 0x61;
                    break;
                default:
                    cipher = 0x44;
                    break;
            }
            newCArray[i] = (char) (cArray[i] ^ cipher);
        } return String.valueOf(newCArray);
    }
    /**
     * Built once when the class loads. Callers read entries only by position, so inserting or
     * reordering entries changes the text that every caller uses.
     */
    private static final String[] MESSAGES = new String[]{decode(("")
    .toCharArray()), decode(("")
    .toCharArray()), decode(("")
    .toCharArray()), decode(("")
    .toCharArray()), decode(("")
    .toCharArray()), decode(("")
    .toCharArray()), decode(("")
    .toCharArray()), decode(("")
    .toCharArray()), decode(("")
    .toCharArray())};

    /**
     * The (floating point) number of seconds that have elapsed since the unix epoch.
     */
    public static double currentTimeSeconds() {
        // Dividing by 1000.0 rather than 1000 keeps the milliseconds as a fraction, so 1500 ms
        // gives 1.5.
        return System.currentTimeMillis() / 1000.0;
    }

    public static String getSdkVersion() {
        return AppUtils.MESSAGES[1];
    }


    /**
     * Counts the arguments that are not null, so countNonNull("a", null, 3) returns 2.
     */
    public static int countNonNull(Object... vars) {
        int count = 0;
        for (Object var : vars) {
            if (var != null) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Keeps only entries whose key is an instance of type, subclasses included. A null key fails
     * isInstance and is dropped. The result is a new HashMap, so the input map is not changed.
     */
    public static <T,U extends T,V> Map<U, V> filterByKeyType(Map<T, V> input, Class<U> type) {
        Map<U, V> result = new HashMap<U, V>();
        for (Map.Entry<T,V> e : input.entrySet()) {
            if (type.isInstance(e.getKey())) {
                result.put(type.cast(e.getKey()), e.getValue());
            }
        }
        return result;
    }

    public static String stackTraceToString(Exception exception) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        // A header line with the class name and message comes before the trace; a null message is
        // written as the text null.
        pw.println(exception.getClass().getName() + MESSAGES[0] + exception.getMessage());
        exception.printStackTrace(pw);
        return errors.toString();
    }

    public static void deleteRecursively(File file) {
        // listFiles can return null for a directory it cannot list, and plain files take null
        // here, so only the children it finds are recursed into.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File f : children) {
                if (f!=null) {
                    deleteRecursively(f);
                }
            }
        }
        // Children are deleted first because a non-empty directory cannot be removed. The boolean
        // result is ignored, so a failed delete goes unreported.
        file.delete();
    }

    public static boolean equalsNullSafe(Object obj1, Object obj2) {
        if (obj1 == null) {
            return obj2 == null;
        }
        return obj1.equals(obj2);
    }

    /**
     * Two Numbers go to DeepEquality.numbersEqual because boxed equals treats Integer 1 and Long 1
     * as different. Any other pair, including one with null, falls back to equalsNullSafe.
     */
    public static boolean equalsNumberAware(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number na = (Number)a;
            Number nb = (Number)b;
            return DeepEquality.numbersEqual(na,nb);
        } else {
            return equalsNullSafe(a,b);
        }
    }

    /**
     * Returns the file's text trimmed, an empty string if the scanner finds no token, or null if
     * the file is missing or reading throws. Each of these outcomes is logged.
     */
    public static String readFileText(final File file) {
        String s = null;
        // The outer finally restores this previous policy even if an exception escapes the read.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
        try {
            if (file.exists()) {
                ApptimizeLogger.debugQuiet(TAG,MESSAGES[7] +  file.getAbsolutePath());
                Scanner scanner = null;
                try {
                    // The charset comes from MESSAGES[5] and the delimiter from MESSAGES[6].
                    // next() returns only the text before the first delimiter match.
                    scanner = new Scanner(file, MESSAGES[5]).useDelimiter(MESSAGES[6]);
                    s = scanner.hasNext() ? scanner.next().trim() : "";
                } catch (Exception e) {
                    ApptimizeLogger.debugQuietThrowable(TAG,MESSAGES[3] +  file.getAbsolutePath(),e);
                } finally {
                    // scanner stays null if its constructor threw, so it is closed only when it
                    // was created.
                    if (scanner != null) {
                        scanner.close();
                    }
                }
            } else {
                ApptimizeLogger.debugQuiet(TAG,MESSAGES[2] +  file.getAbsolutePath());
            }
        } finally {
            StrictMode.setThreadPolicy(old);
        }
        // s can still be null here, and string concatenation logs it as null.
        ApptimizeLogger.debugQuiet(TAG,MESSAGES[4] +  file.getAbsolutePath()+MESSAGES[8] + s + "");
        return s;
    }
}
