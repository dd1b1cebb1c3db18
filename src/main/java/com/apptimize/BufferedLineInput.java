/*
 * DataInputStream that adds readFully(int). That method allocates a buffer of the requested length
 * and fills it by reading repeatedly. If the stream ends early, it throws an IOException whose
 * message gives the bytes read and the bytes wanted.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BufferedLineInput extends DataInputStream {
    private static final String messageFormat;

    public byte[] readFully(int length) throws IOException {
        final boolean singlePass = ServerCommandHandler.enabled;
        // A length of zero skips the loop and returns an empty array. A negative length fails when
        // the array is allocated.
        final byte[] bytes = new byte[length];
        int pos = 0;
        // read may return fewer bytes than asked for, so the loop keeps asking for the remainder,
        // length - pos, until the buffer is full.
        while (pos < length) {
            final int read = read(bytes, pos, length - pos);
            // A return of -1 means end of stream. Leaving the loop here lets the length check
            // below report the short read.
            if (read == -1 && !singlePass) {
                break;
            }
            pos += read;
            if (singlePass) {
                break;
            }
        }
        // For example, asking for 10 bytes from a stream that holds 6 ends with pos at 6, and the
        // exception is built with 6 and 10 as format arguments.
        if (pos != length) {
            throw new IOException(String.format(messageFormat, pos, length));
        }
        return bytes;
    }

    public BufferedLineInput(InputStream in) {
        super(in);
    }

    // Decodes the XOR-masked message format.
    static {
        int i, j;
        char[] chars;

        chars = ("").toCharArray();
        for (j = 0; j < chars.length; j++) {
            switch (j % 5) {
            case 0: i = 4; break;
            case 1: i = 33; break;
            case 2: i = 30; break;
            case 3: i = 126; break;
            default: i = 118;
            }
            chars[j] ^= ((char) i);
        }
        messageFormat = (new String(chars)).intern();
    }

}
