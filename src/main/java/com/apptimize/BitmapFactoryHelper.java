/*
 * Wraps the Bitmap.createBitmap overload that takes DisplayMetrics. The NewApi lint suppression
 * means any API-level check is left to the callers.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

class BitmapFactoryHelper {

    @SuppressLint("NewApi")
    public static Bitmap createBitmap(DisplayMetrics display,
                                         int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(display, width, height, config);
    }

}
