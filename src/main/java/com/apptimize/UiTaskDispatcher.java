/*
 * Runs tasks against the current activity on its UI thread, and other tasks on a serial background
 * queue. onResume and onPause keep ActivityQueue's current activity up to date. dispatch queues
 * ActivityActions and has notifyActivity post an ActivityTask, which leads to dispatchActivity
 * draining them. runningThread and running mark the thread now inside runSynchronously or
 * dispatchActivity, so nested dispatch calls run inline and checkThread and checkRunning can
 * assert on them. When ClientCore.mode is 0, an inline run is the whole job; otherwise the work is
 * queued as well.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class UiTaskDispatcher {
  static final String TAG = UiTaskDispatcher.class.getSimpleName();
  static final String tag = TAG;

  private final ActivityQueue handler = new ActivityQueue(this, null);
  /**
   * Tasks from post and enqueue run one at a time, in order, on the default executor.
   */
  private final TaskQueue queue = new TaskQueue(ExecutorHolder.defaultExecutor);

  public void onResume(Activity a) {
    handler.resume(a);
    // After a resume, actions queued while no activity was present get a drain posted.
    notifyActivity();
  }

  public void onPause(Activity a) {
    handler.pause(a);
  }

  public void postToView(final View view, final Task callback) {
    // On the main thread the callback runs at once; with mode 0 that is all, and with any other
    // mode it is also posted to the view.
    if (DeviceUtils.isOnMainThread()) {
      runSynchronously(callback);
      if (ClientCore.mode == 0) {
        return;
      }
    }
    view.post(wrap(callback));
  }

  private Task wrap(final Task callback) {
    return new PostTask(this, callback);
  }

  public synchronized void runSynchronously(Task runnable) {
    // Saves and restores the previous owner, so a nested call on the same thread leaves the outer
    // call's state intact.
    Thread prevThread = runningThread;
    runningThread = Thread.currentThread();
    boolean wasRunning = this.running;
    this.running = true;
    try {
      ThreadDispatcher.dispatch(TAG, runnable);
    } finally {
      runningThread = prevThread;
      this.running = wasRunning;
    }
  }

  /**
   * Queues a callback on the task queue.
   * @param runnable callback to register
   */
  public void post(Task runnable) {
    enqueue(new QueuedCallback(this, runnable));
  }

  public void postDeferred(Task runnable) {
    // The deferred wrapper itself goes through post, so it runs on the background task queue.
    post(new DeferredCallback(this, runnable));
  }

  /**
   * Runs a task right away when called from the dispatching thread, otherwise hands it to the activity tracker.
   * @param task Task to execute
   */
  public void dispatch(ActivityAction task) {
    // Runs inline only when this very thread is inside a run; another thread that sees running as
    // true still queues the action.
    if (running && runningThread == Thread.currentThread()) {
      try {
        if (TaskObservers.observer != null) {
          TaskObservers.observer.onTaskStart(task);
        }
        // Runs with whatever activity the queue holds at this moment, which may be null.
        task.run(handler.getActivity());
      } finally {
        if (TaskObservers.observer != null) {
          TaskObservers.observer.onTaskEnd();
        }
      }
      if (ClientCore.mode == 0) {
        return;
      }
    }
    handler.add(task);
    notifyActivity();
  }

  private void notifyActivity() {
    final Activity activity = handler.getActivity();
    if (activity == null) {
      // With no activity the action stays queued, and the next onResume posts a drain.
      ApptimizeLogger.warning(TAG, messages[7]);
      return;
    }
    // runOnUiThread runs the task at once when already on that activity's UI thread, and posts it
    // otherwise.
    activity.runOnUiThread(new ActivityTask(this, activity));
  }

  private synchronized void dispatchActivity(Activity activity) {
    int mode = ClientCore.mode;
    // A drain posted for an activity that has since been replaced does nothing.
    if (handler.getActivity() != activity) {
      ApptimizeLogger.debug(TAG, messages[2]);
      return;
    }
    Thread prevThread = runningThread;
    runningThread = Thread.currentThread();
    boolean wasRunning = this.running;
    this.running = true;
    Activity prevActivity = currentActivity;
    currentActivity = activity;

    try {
      // Keep polling until no task is left for this activity.
      ActivityAction task = handler.poll(activity);
      // With mode 0, the loop keeps polling until poll returns null; with any other mode, it runs
      // at most one action per drain.
      do {
        if (task == null) {
          return;
        }
        ThreadDispatcher.dispatch(TAG, new ActivityRunnerTask(this, task, activity));
        task = handler.poll(activity);
      } while (mode == 0);
    } finally {
      runningThread = prevThread;
      this.running = wasRunning;
      currentActivity = prevActivity;
    }
  }

  static void dispatchActivity(UiTaskDispatcher dispatcher, Activity activity) {
    dispatcher.dispatchActivity(activity);
  }

  public void enqueue(Task runnable) {
    this.queue.add(runnable);
  }

  /**
   * Throw an exception if the code is running on the wrong thread.
   */
  public void checkThread() {
    if (!DebugConfig.checkThreads) {
      // don't check unless the check thread flag is active.
      return;
    }
    // Only the thread now inside runSynchronously or dispatchActivity passes.
    if (runningThread == Thread.currentThread()) {
      return;
    }
    ApptimizeLogger.error(TAG, messages[4]);
    throw new IllegalStateException(messages[3]);
  }

  /** Verify that an activity is the expected one.  Throw an exception if verifying the wrong activity. */
  public void verifyActivity(Activity activity) {
    // Compares by identity with the queue's current activity, so a null current activity fails for
    // any non-null argument.
    if (handler.getActivity() != activity) {
      ApptimizeLogger.error(TAG, messages[1]);
      throw new IllegalStateException(messages[0]);
    }
  }

  /**
   * The activity being drained; it is restored when a nested drain ends.
   */
  private Activity currentActivity = null;

  /**
   * Null when no run is in progress on any thread.
   */
  Thread runningThread = null;
  private boolean running = false;

  public void checkRunning() {
    checkThread();
    // checkThread runs first, so an off-thread caller fails the thread check before the running
    // check. With thread checks off, only the running check applies.
    if (!running) {
      ApptimizeLogger.error(TAG, messages[6]);
      throw new IllegalStateException(messages[5]);
    }
  }

  /**
   * Texts for warnings and exceptions; the static block below replaces each entry in place with
   * its decoded, interned form when the class loads.
   */
  private static final String[] messages = {
"",
"",
"",
"",
"",
"",
"",
"",
    };
  static { decode(messages); }

  /**
   * Returns a decoded string for the given string
   * @param encoded - the string to decode
   * @return the decoded string
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Each character is XORed with a key picked by its position modulo 5, so decoding the result
      // again gives back the input.
      switch (i % 5) {
        case 0:
          key = 47;
          break;
        case 1:
          key = 75;
          break;
        case 2:
          key = 15;
          break;
        case 3:
          key = 66;
          break;
        default:
          key = 32;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }

  /**
   * Decode and intern every string in an array
   * @param array - the array to decode
   */
  private static void decode(String[] array) {
    for (int i = 0; i < array.length; i++) {
      array[i] = decode(array[i]);
    }
  }
}
