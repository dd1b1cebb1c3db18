/*
 * A task whose every run calls start on the DeviceAttributes it was built with.
 */
package com.apptimize;

/**
 * DeviceAttributes' hub subscriber for activity events: starts its hub when the app comes to the foreground.
 */
class ForegroundHook extends Task {
    final DeviceAttributes attributes;

    ForegroundHook(DeviceAttributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public void run() {
        attributes.start();
    }
}
