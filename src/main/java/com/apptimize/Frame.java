/*
 * Holds one captured frame's bounds, byte buffer, visibility and scale, tied to the FrameCapturer
 * that owns it.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class Frame {
    public static int instanceCount = 0;
    final FrameCapturer owner;
    public Rect bounds;
    public ByteArrayOutputStream buffer;
    public boolean visible;
    public double scale;

    public Frame(FrameCapturer owner) {
        this.owner = owner;
        this.visible = false;
        // A frame starts hidden at unit scale; bounds and buffer stay null until assigned.
        this.scale = 1.0;
    }
}
