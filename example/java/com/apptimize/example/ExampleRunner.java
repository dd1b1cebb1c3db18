/*
 * Drives the example app in Robolectric and prints what it logged. A class rule starts a local
 * StubServer that answers /metadata with an empty JSON object and stores its URL in the
 * example.server property before the app is created. The test builds ExampleActivity, idles the
 * main looper until the activity's result list holds twelve lines or fifty rounds have passed,
 * then tears the activity down and prints the lines. After the test, the rule prints each request
 * the server recorded and closes it.
 */
package com.apptimize.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.apptimize.stubs.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app under Robolectric against the HTTP stand-in and prints what each call returned,
 * then what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    // Started before the app is created, so that its onCreate finds the server.
    @ClassRule
    public static final ExternalResource SERVER = new ExternalResource() {
        private StubServer server;

        @Override
        protected void before() throws Throwable {
            server = new StubServer();
            server.serve("/metadata", "{}");
            // ExampleApplication.onCreate reads this property, so it must be set in before(),
            // which runs ahead of the application's creation.
            System.setProperty("example.server", server.url("/metadata"));
        }

        @Override
        protected void after() {
            System.out.println("The stand-in received:");
            for (StubServer.Request request : server.requests()) {
                System.out.println(request);
            }
            try {
                // close throws a checked IOException, which after() cannot declare, so it is
                // rethrown unchecked.
                server.close();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    };

    @Test
    public void runExample() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Waits at most 50 rounds of 20 ms, about one second of sleep, and stops early once twelve
        // lines have arrived.
        for (int i = 0; i < 50 && ExampleActivity.results.size() < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Teardown moves the activity through pause, stop and destroy so that the SDK's lifecycle
        // callbacks run, and the following idle drains whatever they posted.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        for (String line : ExampleActivity.results) {
            System.out.println(line);
        }
    }
}
