package com.apptimize;

// The screen could not be captured yet (not laid out); capture again later.
class CaptureException extends Exception {
}
