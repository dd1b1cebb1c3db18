/*
 * Task that captures a view hierarchy, together with a screenshot, as JSON and sends it. It
 * advances the listener's hierarchy index only after sending, so an index of 4 becomes 5 only on
 * success. A CaptureException schedules a retry in 200 ms instead.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ViewHierarchyTask extends Task {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final ImageListener imageListener;

    ViewHierarchyTask(
            ImageListener imageListener,
            Bitmap shotBitmap,
            JSONArray viewHierarchy) {
        this.imageListener = imageListener;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            final int expectedIndex = imageListener.hierarchyIndex + 1;
            final JSONObject obj = ImageListener.captureHierarchy(imageListener, shotBitmap, imageListener.viewRoot, expectedIndex, viewHierarchy);
            // A null capture leaves the index unchanged, so the next attempt uses the same
            // expected index.
            if (obj == null) return;

            ImageListener.sendHierarchy(imageListener, obj);
            imageListener.hierarchyIndex = expectedIndex;
        } catch (CaptureException ex) {
            imageListener.retryTimer.scheduleRetry(200L);
        }
    }

}
