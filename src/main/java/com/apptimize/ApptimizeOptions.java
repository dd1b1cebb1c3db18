/*
 * Options passed in at start and read back through getters; each setter returns this, so several
 * settings can be chained in one expression.
 */
package com.apptimize;

public class ApptimizeOptions {
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        QUIET,
        RESTART;

        String getTag() {
            return name();
        }
    }

    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
}
