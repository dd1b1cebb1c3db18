package com.apptimize;

/**
 * Owner type of ConfigSyncTask; nothing in the SDK creates one.
 */
final class SyncRequestHandler {
}
