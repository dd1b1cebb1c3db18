/*
 * Wraps an image, with insets applied around it when present, and recovers the bare image by
 * unwrapping. combine builds a new value that takes this image or falls back to the previous one,
 * keeps this value's insets, and inherits the previous converter.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

// A drawable property value: an image with optional insets.
class CustomDrawable extends android.graphics.drawable.DrawableWrapper {
    private Insets insets;
    private DrawableUriResolver converter;

    CustomDrawable(Drawable drawable, Insets insets) {
        super(insets == null ? drawable : insets.applyTo(drawable));
        this.insets = insets;
    }

    // The image without its insets.
    Drawable getImage() {
        return Insets.unwrap(getDrawable());
    }

    void setConverter(DrawableUriResolver converter) {
        this.converter = converter;
    }

    /**
     * Re-wraps the bare image so insets never stack; unlike the constructor, this throws if insets
     * is null.
     */
    void setInsets(Insets insets) {
        this.insets = insets;
        setDrawable(insets.applyTo(getImage()));
    }

    // This value over the one it replaces: without an image of its own it keeps the previous one.
    CustomDrawable combine(CustomDrawable previous) {
        // Calls getImage twice; both calls unwrap the same wrapped drawable.
        Drawable image = getImage() != null ? getImage() : previous.getImage();
        CustomDrawable result = new CustomDrawable(image, insets);
        result.converter = previous.converter;
        return result;
    }

    void writeJson(JSONObject json) {
        // Without insets nothing is written, so json is left unchanged.
        if (insets != null) {
            insets.writeTo(json);
        }
    }
}
