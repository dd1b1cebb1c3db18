/*
 * A thin wrapper over Android's Base64 using DEFAULT flags, so the encoded text carries line
 * breaks.
 */
package com.apptimize;

import android.util.Base64;

class Base64Codec {
    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    static byte[] decode(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }
}
