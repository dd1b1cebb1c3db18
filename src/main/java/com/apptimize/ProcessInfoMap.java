/*
 * A HashMap filled at construction with a fixed value, the process name and two checksums taken
 * from the probe's owner, each under a key from a string table unmasked once in the static
 * initializer; later puts can change it like any HashMap.
 */
package com.apptimize;

import java.util.HashMap;

class ProcessInfoMap extends HashMap<String, Object> {
    final String processName;
    final ChecksumProbe probe;

    ProcessInfoMap(ChecksumProbe probe, String processName) {
        this.probe = probe;
        this.processName = processName;
        put(messages[2], messages[1]);
        put(messages[0], this.processName);
        // The probe and its owner must be non-null here, or construction throws
        // NullPointerException.
        put(messages[3], this.probe.owner.msgChecksum);
        put(messages[4], this.probe.owner.myChecksum);
    }

    private static final String[] messages;

    static {
        // Each literal is masked with a repeating five-value XOR key
        String[] encoded = { "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // Guard needed because a do-while body runs before its test; a zero-length literal
            // would otherwise index past the end.
            if (chars.length > 0)
            do {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 75;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        messages = decoded;
    }
}
