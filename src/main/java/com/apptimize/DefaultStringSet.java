/*
 * A HashSet of strings that starts out holding two entries from its own decoded table; afterwards
 * it can be changed like any HashSet.
 */
package com.apptimize;

import java.util.HashSet;

final class DefaultStringSet extends HashSet<String> {

    DefaultStringSet() {
        super();
        // Being a set, it ends up with one element rather than two if both decoded entries are
        // equal.
        add(strings[0]);
        add(strings[1]);
    }

    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        String[] inputs = {"", ""};
        String[] decoded = new String[inputs.length];
        // Each input is decoded on its own: every character is XORed with a key that cycles
        // through five values by position, so position 5 gives 5 % 5 = 0 and reuses the first key,
        // and the result is then interned.
        for (int index = 0; index < inputs.length; index++) {
            char[] cryptedChars = inputs[index].toCharArray();
            int swap;
            if (cryptedChars.length <= 1) {
                swap = 1;
            } else {
                swap = cryptedChars.length;
            }
            if (cryptedChars.length == 0) swap = 0;
            for (int i = 0; i < swap; i++) {
                int rot;
                switch (i % 5) {
                    case 0:
                        rot = 25;
                        break;
                    case 1:
                        rot = 38;
                        break;
                    case 2:
                        rot = 61;
                        break;
                    case 3:
                        rot = 4;
                        break;
                    default:
                        rot = 31;
                        break;
                }
                cryptedChars[i] = ((char) (cryptedChars[i] ^ rot));
            }
            decoded[index] = new String(cryptedChars).intern();
        }
        strings = decoded;
    }
}
