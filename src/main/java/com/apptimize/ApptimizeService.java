/*
 * Serves the messenger of the SDK state running in this process to clients that bind. The
 * messenger is read once, in onCreate, so the state must be set before the service is created; if
 * no state is set, the messenger stays null and onBind returns null.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

// The bound service through which the app's processes reach the router of the process that runs it.
public class ApptimizeService extends Service {
    // set when SdkState starts in this service's process
    static volatile SdkState sdkState;

    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        SdkState state = sdkState;
        messenger = state != null ? state.getMessenger() : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger != null ? new MessengerBinderProvider(this).get() : null;
    }
}
