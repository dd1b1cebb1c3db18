/*
 * Works out whether any activity of the app is in the foreground. Lifecycle callbacks feed
 * trackResumed and trackPaused, which keep a weak set of resumed activities. The first resume into
 * an empty set moves the state from STOPPED to STARTED and tells listeners onStarted. The last
 * pause moves STARTED to STOPPING and arms a 600 ms timer; if the timer then finds STOPPING, the
 * state becomes STOPPED and listeners hear onStopped. A resume within those 600 ms sets STARTED
 * again, so the timer firing changes nothing. State and the set are guarded by this; listeners are
 * called outside the lock.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements TrackerContract {

  /**
   * Wrapped around every listener added, through ListenerWrapper.
   */
  private final ComponentInitializer initializer;
  /**
   * Copy-on-write, so the notify loops, which run outside the lock, iterate a snapshot while
   * listeners are added.
   */
  private List<ListenerWrapper> listeners = new CopyOnWriteArrayList<>();
  /**
   * Weak keys, so an activity that is garbage-collected without pausing drops out rather than
   * being kept alive; the set itself is unsynchronised, hence every access is inside
   * synchronized(this).
   */
  private Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
  /**
   * Not cancelled on resume; onTimerFired checks the state instead.
   */
  private OneShotTimer timer;
  private TrackerState state;

  public ForegroundTracker(ActivityCallbackSource lifecycle, HostContext environment, ComponentInitializer initializer) {
    final boolean doneBefore = ActivityLifecycleTracker.debugFlag;
    this.timer = environment.getTimerFactory().createJob(new ForegroundTimerCallback(this));
    // Starts as STOPPED, so isForeground is false until the first resume.
    state = TrackerState.STOPPED;
    this.initializer = initializer;
    // Without a lifecycle source no callbacks are registered, and the tracker changes only through
    // direct calls to trackResumed and trackPaused.
    if (lifecycle != null) {
      lifecycle.addRecord(new LifecycleCallbacks(this, null));
    }
    if (Task.toggleEnabled) {
      ActivityLifecycleTracker.debugFlag = !doneBefore;
    }
  }

  @Override
  public void addListener(TrackerListener listenerInterface) {
    listeners.add(new ListenerWrapper(initializer, listenerInterface));
  }

  @Override
  public synchronized boolean isForeground() {
    return state != TrackerState.STOPPED;
  }

  final void onTimerFired() {
    final boolean doneBefore = ActivityLifecycleTracker.debugFlag;
    boolean called = false;
    synchronized (this) {
      // Only a pending stop completes; if a resume already set STARTED, or the state is already
      // STOPPED, the fire is ignored and no listener is called.
      if (state == TrackerState.STOPPING) {
        state = TrackerState.STOPPED;
        if (!doneBefore) {
          called = true;
        }
      }
    }
    if (called) {
      for (TrackerListener l : listeners) {
        l.onStopped();
        if (doneBefore) {
          break;
        }
      }
    }
  }

  private synchronized void startBackgroundTimer() {
    // Only a STARTED tracker arms the timer; a pause arriving while already STOPPING or STOPPED
    // just logs, so the timer is never armed twice.
    if (state != TrackerState.STOPPING && state != TrackerState.STOPPED) {
      state = TrackerState.STOPPING;
      // Delay in milliseconds: a resume within 600 ms of the last pause keeps the app in the
      // foreground without listeners ever seeing a stop.
      timer.schedule(600L);
    } else {
      ApptimizeLogger.verbose(TAG, messages[1]);
    }
  }

  private void notifyResumed(Activity activity) {
    final boolean doneBefore = ActivityLifecycleTracker.debugFlag;
    boolean called = false;
    synchronized (this) {
      switch (state) {
        case STARTED:
          ApptimizeLogger.verbose(TAG, messages[0]);
          if (doneBefore) {
            state = TrackerState.STARTED;
            called = true;
          }
          break;
        // Back from a pending stop: listeners never heard onStopped, so with debugFlag false they
        // are not told of a start either.
        case STOPPING:
          state = TrackerState.STARTED;
          if (doneBefore) {
            called = true;
          }
          break;
        // A real start from the background, so listeners are always told.
        case STOPPED:
          state = TrackerState.STARTED;
          called = true;
          break;
        default:
          break;
      }
    }
    if (called) {
      for (TrackerListener l : listeners) {
        l.onStarted(activity);
        if (doneBefore) {
          break;
        }
      }
    }
  }

  /**
   * Only the transition from no resumed activity to one triggers notifyResumed; switching between
   * activities adds to a non-empty set and notifies nobody.
   */
  final void trackResumed(Activity activity) {
    boolean wasEmpty;
    synchronized (this) {
      wasEmpty = resumedActivities.isEmpty();
      // A duplicate resume of the same activity is ignored by the set.
      resumedActivities.add(activity);
    }
    // notifyResumed runs after the lock is released and checks the state itself, so listeners are
    // never called while this monitor is held.
    if (wasEmpty) {
      notifyResumed(activity);
    }
  }

  private void trackPaused(Activity activity) {
    boolean isEmpty;
    synchronized (this) {
      // A pause for an activity not in the set, never resumed or already paused, returns here, so
      // duplicate pauses cannot arm the timer.
      if (!resumedActivities.contains(activity)) {
        return;
      }
      resumedActivities.remove(activity);
      isEmpty = resumedActivities.isEmpty();
    }
    // Only the pause that empties the set starts the stop countdown.
    if (isEmpty) {
      startBackgroundTimer();
    }
  }

  /**
   * Static entry point so code outside the class can reach the private trackPaused.
   */
  static void trackPaused(ForegroundTracker tracker, Activity activity) {
    tracker.trackPaused(activity);
  }

  private static final String TAG = ForegroundTracker.class.getSimpleName();

  /**
   * Log text, replaced in place by the static block that runs when the class initialises, before
   * any method can log with it.
   */
  private static final String[] messages = {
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
      switch (i % 5) {
        case 0:
          key = 75;
          break;
        case 1:
          key = 92;
          break;
        case 2:
          key = 1;
          break;
        case 3:
          key = 110;
          break;
        default:
          key = 45;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Decode and intern every string in an array
   * @param array - the array to decode
   */
  private static void decode(String[] array) {
    // Writes each result back into the same slot, so the array is converted in place.
    for (int i = 0; i < array.length; i++) {
      array[i] = decode(array[i]);
    }
  }
}
