/*
 * Unwraps an InsetDrawable and returns the drawable it insets, using the platform getter.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

class InsetDrawables {
    static Drawable getInnerDrawable(InsetDrawable drawable) {
        return drawable.getDrawable();
    }
}
