package com.apptimize;

// Marker for what a ScopedStack is pushed and popped with.
interface Notification {
}
