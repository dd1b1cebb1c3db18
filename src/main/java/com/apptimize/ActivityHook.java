/*
 * A task that makes DeviceAttributes flush when it runs.
 */
package com.apptimize;

/**
 * DeviceAttributes' hub subscriber for activity events: has it log its checksum.
 */
class ActivityHook extends Task {
    final DeviceAttributes attributes;

    ActivityHook(DeviceAttributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public void run() {
        attributes.flush();
    }
}
