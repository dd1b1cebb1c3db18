/*
 * Turns any drawable into a CustomDrawable. One that already is a CustomDrawable is returned as
 * is, so wrapping twice never nests.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

class DrawableWrapper {
    // A view's drawable as a property value: its insets, if any, are kept apart from the image.
    static CustomDrawable wrap(Drawable drawable) {
        if (drawable instanceof CustomDrawable) {
            return (CustomDrawable) drawable;
        }
        return new CustomDrawable(Insets.unwrap(drawable), Insets.fromDrawable(drawable));
    }
}
