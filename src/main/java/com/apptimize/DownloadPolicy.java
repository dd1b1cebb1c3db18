/*
 * A single check: true means blocked, not allowed.
 */
package com.apptimize;

// Decides whether images may be downloaded now.
interface DownloadPolicy {
    boolean isDownloadBlocked();
}
