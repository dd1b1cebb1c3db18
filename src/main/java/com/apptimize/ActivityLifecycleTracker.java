/*
 * Tracks whether the app has any resumed activity and tells registered listeners when it first
 * comes to the foreground, comes back to it, or goes to the background. Lifecycle callbacks arrive
 * through a listener registered on the ActivityCallbackSource in the constructor.
 * onActivityResumed records the activity in a weak set and, when that set was empty, runs a small
 * synchronized state machine that may notify listeners. Stopping goes through scheduleStop, which
 * marks the state STOP_PENDING and arms a one-shot timer whose firing calls onTimerFired to switch
 * to STOPPED and send onStop. A listener added later is first replayed the current phase.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements ActivityPhaseSource, ActivityCallbacks {
    private static final String[] strings;
    private static final String TAG;
    public static boolean debugFlag;
    /**
     * Phase last announced to listeners. notifyListener reads it to replay that phase to a new
     * listener. It is written outside the monitor that guards state.
     */
    private ActivityPhase appState = ActivityPhase.INITIAL;
    private final ComponentInitializer initializer;
    /**
     * Activity from the latest resume notification, held weakly so the tracker does not keep it
     * alive. It starts empty, so notifyListener sends nothing before the first resume.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * CopyOnWriteArrayList lets addListener append while another thread iterates during a
     * dispatch, without ConcurrentModificationException.
     */
    private List<ListenerEntry> listeners = new CopyOnWriteArrayList<>();
    /**
     * Weak-keyed set of resumed activities, so entries vanish once an activity is garbage
     * collected. Whether it is empty decides if a resume counts as the first one.
     */
    Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    private final HostContext hostContext;
    /**
     * Internal state guarded by this object's monitor. It is separate from the listener-facing
     * appState and decides whether a resume or a timer firing does anything.
     */
    private AppStateEnum state;
    private Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * One-shot job from the host's timer factory, created with a TimerCallback bound to this
     * tracker.
     */
    private OneShotTimer timer;

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[4];
        String[] target = table;
        String encoded = "";
        int next = -1;
        int slot = 0;
        decoding:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            char[] buffer = chars;
            int phase;
            if (length <= 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            if (length == 0) phase = 1;
            while (true) {
                if (phase == 0) {
                    int size = length;
                    int index = position;
                    char[] source = buffer;
                    while (true) {
                        buffer[index] = (char) (buffer[index] ^ (position % 5 != 0 ? position % 5 != 1 ? position % 5 != 2 ? position % 5 != 3 ? 3 : 101 : 50 : 10 : 9));
                        position++;
                        if (size != 0) {
                            break;
                        }
                        buffer = source;
                        index = size;
                    }
                    phase = 1;
                    length = size;
                }
                if (length <= position) {
                    break;
                }
                phase = 0;
            }
            String value = new String(buffer).intern();
            switch (current) {
                case 0:
                    target[slot] = value;
                    target = table;
                    slot = 2;
                    encoded = "";
                    next = 1;
                    continue;
                case 1:
                    target[slot] = value;
                    target = table;
                    slot = 3;
                    encoded = "";
                    next = 2;
                    continue;
                case 2:
                    target[slot] = value;
                    break decoding;
                default:
                    target[slot] = value;
                    target = table;
                    slot = 1;
                    encoded = "";
                    next = 0;
                    continue;
            }
        }
        // strings[0] and strings[3] serve as warning texts, while strings[2] and strings[1] are
        // the class and method names that isCalledFromTimer matches.
        strings = table;
        TAG = ActivityLifecycleTracker.class.getSimpleName();
    }

    /**
     * The timer and state are set up before the lifecycle listener is registered, so a callback
     * arriving through it finds the fields ready. A null lifecycle source skips registration
     * entirely.
     */
    public ActivityLifecycleTracker(ActivityCallbackSource lifecycle, HostContext clientEnvironment, ComponentInitializer componentInitializer) {
        boolean flag = debugFlag;
        this.initializer = componentInitializer;
        this.hostContext = clientEnvironment;
        this.timer = clientEnvironment.getTimerFactory().createJob(new TimerCallback(this));
        this.state = AppStateEnum.INITIAL;
        if (lifecycle != null) {
            lifecycle.addRecord(new ActivityLifecycleListener(this, null));
        }
        if (flag) {
            Task.debugFlag = !Task.debugFlag;
        }
    }

    /**
     * Replays the current phase to the listener first, then stores it wrapped in a ListenerEntry
     * with the initializer so later dispatches reach it.
     */
    @Override
    public void addListener(ActivityPhaseListener listener) {
        notifyListener(listener);
        this.listeners.add(new ListenerEntry(this.initializer, listener));
    }

    /**
     * Maps appState through EnumOrdinalMaps.phaseOrdinals: case 1 sends onFirstResumed, case 2
     * sends onStop, case 3 sends onResumedAgain, and any other value sends nothing. Nothing is
     * sent when the current activity is unset or already collected.
     */
    private void notifyListener(ActivityPhaseListener listener) {
        boolean flag = debugFlag;
        Activity activity = this.currentActivity.get();
        if (activity != null) {
            dispatch: {
                switch (EnumOrdinalMaps.phaseOrdinals[this.appState.ordinal()]) {
                    case 1:
                        listener.onFirstResumed(activity);
                        if (flag) {
                            break;
                        }
                        return;
                    case 2:
                        break;
                    case 3:
                        break dispatch;
                    default:
                        return;
                }
                listener.onStop();
                if (!flag) {
                    return;
                }
            }
            listener.onResumedAgain(activity);
        }
    }

    /**
     * Only a STOP_PENDING state turns into STOPPED here. If anything moved the state away from
     * STOP_PENDING during the delay, this firing does nothing. The check runs under the lock,
     * while the listener calls run after it is released.
     */
    final void onTimerFired() {
        boolean flag = debugFlag;
        boolean stopped;
        Iterator it;
        synchronized (this) {
            if (this.state == AppStateEnum.STOP_PENDING) {
                this.state = AppStateEnum.STOPPED;
                stopped = true;
                if (flag) {
                    stopped = false;
                }
            } else {
                stopped = false;
            }
        }
        if (stopped) {
            this.appState = ActivityPhase.BACKGROUND;
            it = this.listeners.iterator();
            while (it.hasNext()) {
                ((ActivityPhaseListener) it.next()).onStop();
                if (flag) {
                    return;
                }
            }
        }
    }

    /**
     * A second stop while one is pending or done is refused with a logged warning. Otherwise the
     * state becomes STOP_PENDING and the timer either fires at once or is scheduled after a delay
     * of 600. The delay gives a state change in the meantime the chance to make onTimerFired skip
     * the stop.
     */
    private synchronized void scheduleStop(boolean immediate) {
        if (this.state == AppStateEnum.STOP_PENDING || this.state == AppStateEnum.STOPPED) {
            ApptimizeLogger.warningFixedTag(TAG, strings[0]);
            return;
        }
        this.state = AppStateEnum.STOP_PENDING;
        if (immediate) {
            this.timer.fireNow();
            if (!debugFlag) {
                return;
            }
        }
        this.timer.schedule(600L);
    }

    /**
     * Chooses the outcome under the lock from EnumOrdinalMaps.stateOrdinals: case 1 only logs a
     * warning, case 2 sets RESUMED silently, case 3 sets RESUMED and announces a first resume, and
     * case 4 sets RESUMED and announces a repeated resume. Any other value changes nothing. The
     * phase, current activity and listener calls are updated after the lock is released.
     */
    private void onFirstActivityResumed(Activity activity) {
        boolean flag = debugFlag;
        boolean notify = false;
        boolean first = false;
        synchronized (this) {
            update: {
                resumeAgain: {
                    resumeFirst: {
                        switch (EnumOrdinalMaps.stateOrdinals[this.state.ordinal()]) {
                            case 1:
                                ApptimizeLogger.warningQuiet(TAG, strings[3]);
                                if (flag) {
                                    break;
                                }
                                break update;
                            case 2:
                                break;
                            case 3:
                                break resumeFirst;
                            case 4:
                                break resumeAgain;
                            default:
                                break update;
                        }
                        this.state = AppStateEnum.RESUMED;
                        if (!flag) {
                            break update;
                        }
                    }
                    this.state = AppStateEnum.RESUMED;
                    notify = true;
                    first = true;
                    if (!flag) {
                        break update;
                    }
                }
                this.state = AppStateEnum.RESUMED;
                notify = true;
            }
        }
        if (notify) {
            this.appState = first ? ActivityPhase.FIRST_RESUMED : ActivityPhase.RESUMED;
            this.currentActivity = new WeakReference<>(activity);
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ActivityPhaseListener listener = (ActivityPhaseListener) it.next();
                // first selects onFirstResumed, otherwise the listener gets onResumedAgain.
                if (first) {
                    listener.onFirstResumed(activity);
                    if (!flag) {
                        continue;
                    }
                }
                listener.onResumedAgain(activity);
                if (flag) {
                    return;
                }
            }
        }
    }

    /**
     * Scans the current thread's stack for a frame whose class and method names equal strings[2]
     * and strings[1]. It returns true on the first match and false otherwise.
     */
    final boolean isCalledFromTimer() {
        boolean flag = debugFlag;
        for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
            if (stackTraceElement.getClassName().equals(strings[2]) && stackTraceElement.getMethodName().equals(strings[1])) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    /**
     * The emptiness test and the add happen in one synchronized block, so of two concurrent first
     * resumes only one sees an empty set and triggers onFirstActivityResumed. A resume while the
     * set is non-empty only records the activity.
     */
    final void onActivityResumed(Activity activity) {
        boolean isEmpty;
        synchronized (this) {
            isEmpty = this.resumedActivities.isEmpty();
            this.resumedActivities.add(activity);
        }
        if (isEmpty) {
            onFirstActivityResumed(activity);
        }
    }

    private synchronized void addStartedActivity(Activity activity) {
        this.startedActivities.add(activity);
    }

    private synchronized void removeStartedActivity(Activity activity) {
        this.startedActivities.remove(activity);
    }

    /**
     * Static package-level entry points that forward to the private synchronized methods.
     */
    static void addStartedActivity(ActivityLifecycleTracker tracker, Activity activity) {
        tracker.addStartedActivity(activity);
    }

    static void removeStartedActivity(ActivityLifecycleTracker tracker, Activity activity) {
        tracker.removeStartedActivity(activity);
    }

    static void scheduleStop(ActivityLifecycleTracker tracker, boolean immediate) {
        tracker.scheduleStop(immediate);
    }
}
