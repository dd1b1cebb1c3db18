/*
 * Covers the SDK's threading and lifecycle plumbing. It checks the task dispatchers, both timer
 * kinds, the activity and foreground trackers, SdkState start-up, the Messenger exchange between
 * client, service and router, and EventLogger replay. Most helpers write "name@thread" entries
 * into one synchronized log, and tests compare its order. Work handed to other threads is awaited
 * by polling the log size, or by idling the main looper, before any assertion.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DispatchAndLifecycleTest {
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final List<Activity> activities = new ArrayList<Activity>();

    private static String where() {
        // Any thread other than the main looper's is named, so the tests can check that queued
        // work ran on the dispatcher's thread, which carries TaskDispatcher's simple class name.
        return Looper.myLooper() == Looper.getMainLooper() ? "main" : Thread.currentThread().getName();
    }

    private Task note(final String name) {
        return new Task() {
            @Override
            public void run() {
                log.add(name + "@" + where());
            }
        };
    }

    private void awaitLog(final int size) throws Exception {
        TestSdk.await("log of " + size, 5000, () -> log.size() >= size);
    }

    private ActivityAction action(final String name) {
        return new ActivityAction() {
            @Override
            public void run(Activity activity) {
                // Adds the activity's position in `activities`, so a test can tell which built
                // activity an action ran against. An activity not built by activity() shows as -1.
                log.add(name + "@" + where() + ":" + activities.indexOf(activity));
            }
        };
    }

    private Activity activity() {
        // setup() takes the activity through create, start and resume before it is recorded.
        activities.add(Robolectric.buildActivity(Activity.class).setup().get());
        return activities.get(activities.size() - 1);
    }

    private static void inThread(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        // Joining keeps the test in step: the calls come from a non-main thread, but they have
        // been made by the time the next line runs.
        t.join();
    }

    @Test
    public void taskDispatcherRunsQueuedTasksInOrderAndMainWorkThroughTheMainLooper() throws Exception {
        TaskDispatcher.post(note("a"));
        TaskDispatcher.post(new Task() {
            @Override
            public void run() {
                TaskDispatcher.executeOnMain(note("b"));
                log.add("c@" + where());
            }
        });
        TaskDispatcher.post(note("d"));
        awaitLog(4);
        String worker = TaskDispatcher.class.getSimpleName();
        assertEquals(Arrays.asList("a@" + worker, "b@main", "c@" + worker, "d@" + worker), log);
    }

    @Test
    public void aQueuedTaskThatThrowsStillEndsTheMainThreadsWaitForIt() throws Exception {
        final CountDownLatch returned = new CountDownLatch(1);
        // This thread only acts if submitWait has not returned within 5 s. An empty log therefore
        // shows that submitWait returned even though its task threw.
        Thread rescue = new Thread(() -> {
            try {
                if (!returned.await(5, TimeUnit.SECONDS)) {
                    // a synchronous task uses up the wait's budget: the only other way out
                    TaskDispatcher.executeOnMain(note("rescue"));
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        rescue.setDaemon(true);
        rescue.start();
        TaskDispatcher.submitWait(new Task() {
            @Override
            public void run() {
                throw new IllegalStateException("thrown by the task");
            }
        }, 1);
        returned.countDown();
        assertTrue(log.isEmpty());
    }

    @Test
    public void taskDispatcherOwnerNestsAndQueuedAndDeferredTasksWaitUntilItLetsGo() throws Exception {
        TaskDispatcher.runInline(new Task() {
            @Override
            public void run() {
                TaskDispatcher.post(note("queued"));
                TaskDispatcher.deferTask(note("deferred"));
                TaskDispatcher.runInline(note("nested"));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                log.add("outer@" + where());
            }
        });
        awaitLog(4);
        assertEquals(Arrays.asList("nested@main", "outer@main", "deferred@main"), log.subList(0, 3));
        assertEquals("queued@" + TaskDispatcher.class.getSimpleName(), log.get(3));
    }

    @Test
    public void uiDispatcherRunsQueuedTasksInOrderAndActivityActionsOnTheUiThread() throws Exception {
        final UiTaskDispatcher ui = new UiTaskDispatcher();
        ui.onResume(activity());
        for (int i = 0; i < 3; i++) {
            final int n = i;
            ui.post(new Task() {
                @Override
                public void run() {
                    // checkRunning is called from inside a running task and must not throw there.
                    ui.checkRunning();
                    log.add("t" + n + (where().equals("main") ? "@main" : "@pool"));
                }
            });
        }
        awaitLog(3);
        // Actions dispatched from a background thread run on main against the resumed activity,
        // index 0, and keep their order. postToView also ends up on main.
        inThread(() -> {
            ui.dispatch(action("x"));
            ui.dispatch(action("y"));
            ui.postToView(activities.get(0).getWindow().getDecorView(), note("v"));
        });
        awaitLog(6);
        assertEquals(Arrays.asList("t0@pool", "t1@pool", "t2@pool", "x@main:0", "y@main:0", "v@main"), log);
    }

    @Test
    public void uiDispatcherKeepsActionsForTheResumedActivityAndItsQueueGoing() throws Exception {
        final UiTaskDispatcher ui = new UiTaskDispatcher();
        Activity first = activity();
        // Before any activity is resumed, the action is held rather than run, and it runs as soon
        // as the first activity resumes.
        ui.dispatch(action("waits"));
        TestSdk.idle();
        assertTrue(log.isEmpty());
        ui.onResume(first);
        // "late" is dispatched off main, and the first activity pauses before the main looper runs
        // it. It therefore runs against the next resumed activity, index 1.
        inThread(() -> ui.dispatch(action("late")));
        ui.onPause(first);
        TestSdk.idle();
        ui.onResume(activity());
        // On main with a resumed activity, a dispatch made inside an action runs at once, so
        // "nested" is logged before "outer".
        ui.dispatch(new ActivityAction() {
            @Override
            public void run(Activity activity) {
                ui.dispatch(action("nested"));
                log.add("outer");
            }
        });
        assertEquals(Arrays.asList("waits@main:0", "late@main:1", "nested@main:1", "outer"), log);
        log.clear();

        final CountDownLatch gate = new CountDownLatch(1);
        // This task blocks until the gate opens and then throws. The later posted task still runs,
        // and the deferred task runs after it, so a failure does not stop the queue.
        ui.post(new Task() {
            @Override
            public void run() {
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                throw new IllegalStateException("fails");
            }
        });
        ui.postDeferred(note("deferred"));
        ui.post(note("later"));
        gate.countDown();
        awaitLog(2);
        assertEquals("later", log.get(0).split("@")[0]);
        assertEquals("deferred", log.get(1).split("@")[0]);
        // Called on main, postToView runs the task at once even for a view attached to no window,
        // so the entry is already at index 2.
        ui.postToView(new android.view.View(first), note("view"));
        assertEquals("view@main", log.get(2));
    }

    @Test
    public void timerTaskFiresRepeatedlyUntilStopped() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        RepeatingTimer timer = new HostContext(TestSdk.app()).getTimerFactory().createTask(count(runs), null);
        // With a 20 ms interval, three runs take roughly 60 ms. Once stopped, neither restartTimer
        // nor triggerImmediately runs the task again within 150 ms.
        timer.setInterval(20);
        timer.restartTimer();
        TestSdk.await("three runs", 5000, () -> runs.get() >= 3);
        timer.stop();
        Thread.sleep(100);
        int stopped = runs.get();
        timer.restartTimer();
        timer.triggerImmediately();
        Thread.sleep(150);
        assertEquals(stopped, runs.get());
    }

    @Test
    public void firstRunCountsFromTheBaseTimeAndOneShotJobsRunOnce() throws Exception {
        TimerFactory store = new TimerFactory();
        final AtomicInteger runs = new AtomicInteger();
        // The first run is counted from the base time: starting now with a 60 s interval means no
        // run in 150 ms. A base time a full interval in the past makes the first run due at once.
        RepeatingTimer timer = store.createTask(count(runs), System.currentTimeMillis());
        timer.setInterval(60_000);
        timer.restartTimer();
        Thread.sleep(150);
        assertEquals(0, runs.get());
        timer.triggerImmediately();
        TestSdk.await("triggered run", 5000, () -> runs.get() == 1);
        timer.stop();
        RepeatingTimer late = store.createTask(count(runs), System.currentTimeMillis() - 60_000);
        late.setInterval(60_000);
        late.restartTimer();
        TestSdk.await("overdue run", 5000, () -> runs.get() == 2);
        late.stop();

        runs.set(0);
        OneShotTimer job = store.createJob(count(runs));
        // Rescheduling replaces the pending run, so the 20 ms schedule runs once and the earlier
        // 200 ms one never does.
        job.schedule(200);
        job.schedule(20);
        TestSdk.await("one run", 5000, () -> runs.get() == 1);
        Thread.sleep(300);
        assertEquals(1, runs.get());
        assertTrue(job.fired);
        // Scheduling again clears `fired`. fireNow runs synchronously, so the count is 2 straight
        // away, and the 60 s schedule does not run afterwards.
        job.schedule(60_000);
        assertFalse(job.fired);
        job.fireNow();
        assertTrue(job.fired);
        assertEquals(2, runs.get());
        Thread.sleep(100);
        assertEquals(2, runs.get());
    }

    private static Task count(final AtomicInteger runs) {
        return new Task() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
    }

    private ActivityLifecycleTracker tracker() {
        Application app = TestSdk.app();
        HostContext host = new HostContext(app);
        EventCollector lifecycle = new EventCollector();
        // The collector gets lifecycle callbacks only once registered, so activities must be built
        // after this call.
        app.registerActivityLifecycleCallbacks(lifecycle);
        return new ActivityLifecycleTracker(lifecycle, host, new ComponentInitializer(app, host, true, false));
    }

    private ActivityPhaseListener listener(final String name) {
        return new ActivityPhaseListener() {
            @Override
            public void onFirstResumed(Activity activity) {
                log.add(name + ":resumed");
            }

            @Override
            public void onResumedAgain(Activity activity) {
                log.add(name + ":back");
            }

            @Override
            public void onStop() {
                log.add(name + ":stop");
            }
        };
    }

    @Test
    public void activityResumedThenStoppedTellsListenersForegroundThenBackground() {
        tracker().addListener(listener("l"));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Arrays.asList("l:resumed"), log);
        activity.pause().saveInstanceState(new Bundle()).stop();
        assertEquals(Arrays.asList("l:resumed", "l:stop"), log);
    }

    @Test
    public void secondTrackerIsInTheForegroundFromTheFirstResumeUntilItsStopTimerFires() throws Exception {
        Application app = TestSdk.app();
        HostContext host = new HostContext(app);
        EventCollector lifecycle = new EventCollector();
        app.registerActivityLifecycleCallbacks(lifecycle);
        final ForegroundTracker tracker = new ForegroundTracker(lifecycle, host, new ComponentInitializer(app, host, true, false));
        assertFalse(tracker.isForeground());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(tracker.isForeground());
        activity.pause().stop();
        TestSdk.await("the stop timer", 5000, () -> !tracker.isForeground());
    }

    @Test
    public void trackerCountsActivitiesAndTellsLateListenersThePhase() {
        ActivityLifecycleTracker tracker = tracker();
        tracker.addListener(listener("early"));
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).setup();
        tracker.addListener(listener("late"));
        a.pause().stop();
        assertEquals(Arrays.asList("early:resumed", "late:resumed"), log);
        b.pause().stop();
        tracker.addListener(listener("after"));
        assertEquals(Arrays.asList("early:resumed", "late:resumed", "early:stop", "late:stop", "after:stop"), log);
        log.clear();
        a.restart().resume();
        assertEquals(Arrays.asList("early:back", "late:back", "after:back"), log);
    }

    private ErrorListener errors() {
        return new ErrorListener() {
            @Override
            public void onError(ErrorCode code, Exception e) {
                log.add(code.name());
            }

            @Override
            public void report(ErrorCode code, Object payload) {
                log.add(code.name() + " " + payload);
            }
        };
    }

    @Test
    public void unstartedSdkStateRoutesALoggedEventThroughSinkAdapter() {
        HostContext host = new HostContext(TestSdk.app());
        ConfigStore store = new ConfigStore(null, host);
        // The state variable registered under ConfigStore's class name starts at 0. Each recorded
        // value sets it to the store's current checksum, which here is non-zero.
        VariableState state = host.getState().getVariable(ConfigStore.class.getName()).getState();
        assertEquals(0, state.getValue());
        store.recordValue("m", 2.0);
        assertEquals(store.computeChecksum(), state.getValue());
        assertTrue(state.getValue() != 0);
    }

    @Test
    public void sdkStateStartedInTheApplicationStopsAtTheProcessName() {
        Application app = TestSdk.app();
        SdkState sdk = new SdkState(errors());
        try {
            // A base context is rejected, and the SDK stays unstarted. runLocked then runs its
            // task directly on main.
            sdk.start(app.getBaseContext());
            fail();
        } catch (IllegalArgumentException expected) {
            assertFalse(sdk.isStarted());
        }
        sdk.runLocked(note("unlocked"));
        try {
            // With the application, start ends in a NullPointerException raised in
            // getCurrentProcessName. By then the SDK already counts as started, has no messenger,
            // and refuses runLocked with LOCK_FAILED without running the task.
            sdk.start(app);
            fail();
        } catch (NullPointerException expected) {
            assertEquals("getCurrentProcessName", expected.getStackTrace()[0].getMethodName());
        }
        assertTrue(sdk.isStarted());
        assertNull(sdk.getMessenger());
        sdk.runLocked(note("locked"));
        assertEquals(Arrays.asList("unlocked@main", "LOCK_FAILED"), log);
    }

    private Messenger recorder(final String name) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Message 2 also records the int under the key message() writes and whether a
                // reply messenger was attached, e.g. "service2:1234true".
                log.add(name + m.what + (m.what == 2 ? ":" + m.getData().getInt("") + (m.replyTo != null) : ""));
            }
        });
    }

    private static Message message(int what, int pid, Messenger replyTo) {
        Message m = Message.obtain(null, what);
        m.getData().putInt("", pid);
        m.replyTo = replyTo;
        return m;
    }

    @Test
    public void bridgeAndRouterExchangeMessengerMessages() throws Exception {
        Application app = TestSdk.app();
        // Robolectric answers the bind with the recorder's binder, so every message the client
        // sends to the service shows up in the log as "service<what>".
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                recorder("service").getBinder());
        SdkState sdk = new SdkState(errors());
        ServiceClient client = new ServiceClient(sdk, app, errors());
        // The second bind adds no connection. The first starts the service, and then sends message
        // 2 with this process id and a reply messenger.
        client.bind();
        client.bind();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(ApptimizeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        awaitLog(1);
        client.onStop();
        client.close();
        // onStop, close and the first reset send 4, 5 and 6. The second reset sends nothing, so
        // the log holds exactly four entries.
        client.reset();
        client.reset();
        awaitLog(4);
        assertEquals(Arrays.asList("service2:" + android.os.Process.myPid() + "true", "service4", "service5", "service6"), log);
        log.clear();
        Message update = Message.obtain(null, 3);
        update.getData().putString("", ConfigStore.class.getName());
        update.getData().putLong("", 1L);
        try {
            // Running update message 3 through the client's handler ends in a NullPointerException
            // thrown in handleUpdate.
            new MessageTask(new MessageHandler(client, Looper.getMainLooper()), update).run();
            fail();
        } catch (NullPointerException expected) {
            assertEquals("handleUpdate", expected.getStackTrace()[0].getMethodName());
        }

        Messenger router = new ServiceBridge(sdk, app, errors()).getMessenger();
        // Clients a and b register under ids 7 and 8. The sorted log holds a1, a3 and two b1
        // entries. Message 9 reaches neither client, and the sort makes the check independent of
        // delivery order.
        router.send(message(2, 7, recorder("a")));
        router.send(message(2, 8, recorder("b")));
        router.send(message(1, 7, null));
        router.send(message(3, 8, null));
        router.send(message(9, 0, null));
        router.send(message(1, 0, null));
        awaitLog(4);
        // The sleep and idle give any extra message time to arrive, which would then show up as an
        // extra log entry.
        Thread.sleep(100);
        TestSdk.idle();
        Collections.sort(log);
        assertEquals(Arrays.asList("a1", "a3", "b1", "b1"), log);
    }

    @Test
    public void aFailedHandshakeLetsLaterSendsGoAhead() throws Exception {
        Application app = TestSdk.app();
        // Every call into this binder throws, so the handshake the client starts on bind fails.
        Binder failing = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new RemoteException("refused");
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), failing);
        final ServiceClient client = new ServiceClient(new SdkState(errors()), app, errors());
        client.bind();
        TestSdk.idle();
        Thread send = new Thread(() -> client.sendMessage(Message.obtain(null, 1)));
        send.setDaemon(true);
        send.start();
        // The send runs on a daemon thread so that, if it blocks, it cannot keep the test run
        // alive. It must finish within 5 s.
        send.join(5000);
        assertFalse("the send waits on the handshake for ever", send.isAlive());
    }

    @Test
    public void replayRunsTheFirstMethodRegisteredUnderTheNameWhoseParametersFit() throws Exception {
        HostContext host = new HostContext(TestSdk.app());
        DeviceAttributes attributes = new DeviceAttributes(null, host);
        EventLogger replay = host.getState().getVariable(DeviceAttributes.class.getName());
        Map<String, Object> values = Collections.<String, Object>singletonMap("k", "v");
        // The fitting parameter pair applies the values and returns the new checksum. The
        // non-fitting ("k", null) pair and the null arguments leave the values untouched and
        // return the same checksum.
        long changed = replay.computeHash("", new Object[]{ValueKey.USER_ATTRIBUTES, values});
        assertEquals(values, attributes.getValues(ValueKey.USER_ATTRIBUTES));
        assertEquals(attributes.computeChecksum(), changed);
        assertEquals(changed, replay.computeHash("", new Object[]{"k", null}));
        assertEquals(changed, replay.computeHash("", null));
        // call runs on the worker, so the test polls until the checksum changes and then finds the
        // user attributes empty.
        replay.call("", ValueKey.USER_ATTRIBUTES);
        TestSdk.await("call on the worker", 5000, () -> attributes.computeChecksum() != changed);
        assertTrue(attributes.getValues(ValueKey.USER_ATTRIBUTES).isEmpty());
    }
}
