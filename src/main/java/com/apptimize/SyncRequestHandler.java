package com.apptimize;

/**
 * Owner type of ApplyFlagTask; nothing in the SDK creates one.
 */
final class SyncRequestHandler {
}
