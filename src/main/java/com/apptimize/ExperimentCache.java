package com.apptimize;

/**
 * Handed to ConfigManager.create, which keeps it; nothing in the SDK reads it.
 */
final class ExperimentCache {
}
