/*
 * Registers StackTraceFilter replacements through MethodHooks for one Throwable method and one
 * Thread method. A missing method is logged as a warning and does not stop the other hook from
 * being tried. The static initializer fills a three-entry string table and TAG, which the warnings
 * and the Thread lookup use.
 */
package com.apptimize;

/**
 * Installs method hooks on Throwable and Thread.
 */
public class CrashHookInstaller {

    public static void installHooks() {
        try {
            // getDeclaredMethod with no parameter types finds only a no-argument method declared
            // on Throwable itself; a miss falls to the catch and is logged.
            MethodHooks.registerReplacement(Throwable.class.getDeclaredMethod(MethodHooks.stackTraceMethodName), new StackTraceFilter());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.warning(TAG, strings[1]);
        }
        try {
            // getMethod also finds public inherited methods; each hook gets its own
            // StackTraceFilter instance.
            MethodHooks.registerReplacement(Thread.class.getMethod(strings[2]), new StackTraceFilter());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.warning(TAG, strings[0]);
        }
    }

    static final String TAG;

    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        // Three passes fill the table: index starts at -1, so the first pass takes the default
        // branch and stores slot 0, the next stores slot 1, and the third (index 1) stores slot 2,
        // then publishes strings and TAG and leaves both loops.
        String[] decoded = new String[3];
        int total = 0;
        int index = -1;
        String input = "";
        outer:
        while (true) {
            char[] cryptedChars = input.toCharArray();
            int swap;
            // These checks leave swap equal to the array length in every case: 0 for an empty
            // array, 1 for one character, otherwise the length.
            if (cryptedChars.length <= 1) {
                swap = 1;
            } else {
                swap = cryptedChars.length;
            }
            if (cryptedChars.length == 0) swap = 0;
            int i = 0;
            while (true) {
                if (i >= swap) {
                    String str = new String(cryptedChars).intern();
                    switch (index) {
                        default:
                            index = 0;
                            decoded[total] = str;
                            input = "";
                            total = 1;
                            continue outer;
                        case 0:
                            index = 1;
                            decoded[total] = str;
                            input = "";
                            total = 2;
                            continue outer;
                        case 1:
                            decoded[total] = str;
                            strings = decoded;
                            TAG = CrashHookInstaller.class.getSimpleName();
                            break;
                    }
                    break;
                } else {
                    int rot;
                    // Each character is XORed with one of five keys chosen by its position,
                    // cycling every five characters; for example, position 7 gives 7 % 5 = 2 and
                    // uses the third key.
                    switch (i % 5) {
                        case 0:
                            rot = '^';
                            break;
                        case 1:
                            rot = 'D';
                            break;
                        case 2:
                            rot = '%';
                            break;
                        case 3:
                            rot = 'B';
                            break;
                        default:
                            rot = 12;
                            break;
                    }
                    cryptedChars[i] = ((char) (cryptedChars[i] ^ rot));
                    i = i + 1;
                }
            }
            break;
        }
    }
}
