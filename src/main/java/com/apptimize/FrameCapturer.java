package com.apptimize;

/**
 * Owner type of {@link Frame}.
 */
class FrameCapturer {
}
