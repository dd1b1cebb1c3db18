/*
 * Returns the RequestConfig against which SettingsStore evaluates each rule's keys.
 */
package com.apptimize;

/**
 * Gives the current request config (the device context rules are evaluated against).
 */
interface SettingsProvider {
    RequestConfig getSettings();
}
