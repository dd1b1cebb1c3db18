/*
 * Starts the SDK inside Robolectric with a chosen metadata URL and drives the main looper. app()
 * registers an activity on the shadow package manager so setup sees a manifest with one. start()
 * clears ConfigManager's static instance by reflection, sets the static DebugConfig.defaultValue
 * and calls Apptimize.setup, so it must run before any test reads the engine. idle() and await()
 * run posted main-thread work; await repeats idle until a condition holds.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.apptimize.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Test helper: starts the SDK as an app would, against the HTTP stand-in. */
final class TestSdk {
    private TestSdk() {
    }

    /** The app's manifest lists an activity, as every app's does; the library manifest has none. */
    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.name = Activity.class.getName();
        info.packageName = app.getPackageName();
        info.processName = app.getApplicationInfo().processName;
        // addOrUpdateActivity replaces an entry with the same name, so calling app() many times
        // across tests and starts leaves one activity registered.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        return app;
    }

    /** Starts the SDK with the metadata URL of the stand-in; the singletons of an earlier start are dropped. */
    static ApptimizeCore start(StubServer server, String metadataPath) throws Exception {
        return start(server.url(metadataPath));
    }

    /** Starts the SDK with the given metadata URL (null: none named). */
    static ApptimizeCore start(String metadataUrl) throws Exception {
        Field instance = ConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // defaultValue is static: the URL stays set for later starts in the same process until the
        // next start overwrites it.
        DebugConfig.defaultValue = metadataUrl;
        return Apptimize.setup(app(), "test-app-key", new ApptimizeOptions());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, or fails after the timeout. */
    static void await(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition, so a condition that already holds
        // returns even with a zero timeout; the 20 ms sleep lets background threads progress
        // between polls, so a 5000 ms wait makes at most about 250 polls.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
