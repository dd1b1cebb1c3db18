/*
 * Specialises the JSON color converter for Android packed int colors, splitting an ARGB int into
 * four components.
 */
package com.apptimize;

import android.graphics.Color;

public class IntColorConverter extends ColorJsonConverter<Integer> {
    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }

    @Override
    protected int[] toRgbaComponents(Integer argb) {
        return new int[]{
            Color.red(argb),
            Color.green(argb),
            Color.blue(argb),
            Color.alpha(argb)
        };
    }

    @Override
    protected Integer fromRgb(int r, int g, int b) {
        // Color.rgb gives full alpha, so any alpha is lost on the way back.
        return Color.rgb(r, g, b);
    }
}
