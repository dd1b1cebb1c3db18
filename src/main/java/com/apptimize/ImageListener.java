/*
 * Turns editor state updates into screenshot messages. onState stores the latest state and posts a
 * capture to the main thread at once. handleActivity, on the UI thread, draws the window into a
 * bitmap, snapshots the stored state and hands both to an executor so that compression and sending
 * happen off the UI thread. captureHierarchy builds the message and sendHierarchy passes it to the
 * sender. The stored state is guarded by this, so the UI thread and state updates never see a
 * half-written reference.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

// The live editor's view of the app: sends the state of each bound screen with a screenshot,
// numbered in order, and asks the dashboard for the images that the editor's changes use.
class ImageListener implements ClientCore.StateListener {
    interface Sender {
        void send(JSONObject message);
    }

    private final UiTaskDispatcher dispatcher;
    private final Executor executor;
    private final Sender sender;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final RetryTimer retryTimer = new RetryTimer();
    /**
     * Volatile because it is read and written from both the UI thread and the executor thread.
     */
    volatile int hierarchyIndex;
    volatile View viewRoot;
    private JSONObject screenState;

    ImageListener(UiTaskDispatcher dispatcher, Executor executor, Sender sender) {
        this.dispatcher = dispatcher;
        this.executor = executor;
        this.sender = sender;
    }

    @Override
    public void onState(JSONObject state) {
        synchronized (this) {
            screenState = state;
        }
        // A zero delay still goes through the main handler, so the capture runs on the UI thread
        // after the current message finishes.
        retryTimer.scheduleRetry(0L);
    }

    // On the UI thread: draws the activity's window and sends it with the screen state.
    void handleActivity(Activity activity) {
        View root = ViewUtils.getRootView(activity);
        viewRoot = root;
        Bitmap shot = null;
        // A view not yet laid out has zero size; no bitmap is drawn, and the later capture fails
        // with CaptureException instead of sending an empty image.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            shot = BitmapFactoryHelper.createBitmap(activity.getResources().getDisplayMetrics(), root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
        }
        JSONArray hierarchy = new JSONArray();
        // The state is copied into the array under the lock, so a concurrent onState cannot change
        // what this capture sends.
        synchronized (this) {
            if (screenState != null) {
                hierarchy.put(screenState);
            }
        }
        executor.execute(new ViewHierarchyTask(this, shot, hierarchy));
    }

    void requestImage(URI uri) {
        JSONObject message = new JSONObject();
        message.put("", uri.toString());
        sender.send(message);
    }

    // The message for one screen: its number, its screenshot (PNG, base64) and its state.
    static JSONObject captureHierarchy(ImageListener listener, Bitmap shot, View root, int index, JSONArray hierarchy) throws CaptureException {
        // A null root means no screen was recorded, and the caller gets null.
        if (root == null) {
            return null;
        }
        if (shot == null) {
            throw new CaptureException();
        }
        // the screenshot goes as base64 PNG: the format is this client's choice
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONObject message = new JSONObject();
        message.put("", index);
        message.put("", Base64Codec.encode(png.toByteArray()));
        message.put("", hierarchy);
        return message;
    }

    static void sendHierarchy(ImageListener listener, JSONObject message) {
        listener.sender.send(message);
    }

    // Captures the screen after a delay.
    final class RetryTimer {
        void scheduleRetry(long delayMs) {
            // postDelayed runs SchedulerTask on the main looper, so each retry runs on the UI
            // thread whatever thread scheduled it.
            mainHandler.postDelayed(new SchedulerTask(ImageListener.this, dispatcher), delayMs);
        }
    }
}
