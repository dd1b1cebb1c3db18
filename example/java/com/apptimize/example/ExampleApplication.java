/*
 * Starts the SDK as the app starts and keeps the returned core in a static field for
 * ExampleActivity to use, after pointing the debug configuration at the server address the runner
 * left in a system property.
 */
package com.apptimize.example;

import android.app.Application;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeCore;
import com.apptimize.ApptimizeOptions;
import com.apptimize.DebugConfig;

/** The example app: starts the SDK when the app starts. */
public class ExampleApplication extends Application {
    /**
     * Static so that ExampleActivity.onCreate can reach the core without a reference to the
     * Application.
     */
    static ApptimizeCore apptimize;

    @Override
    public void onCreate() {
        super.onCreate();
        // The server the SDK talks to: the HTTP stand-in the runner started.
        DebugConfig.defaultValue = System.getProperty("example.server");
        // The options give the device a readable name; the app key is passed through unchanged to
        // setup.
        apptimize = Apptimize.setup(this, "example-app-key-0001", new ApptimizeOptions().setDeviceName("Example device"));
    }
}
