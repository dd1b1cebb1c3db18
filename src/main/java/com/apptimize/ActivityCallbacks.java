package com.apptimize;

// Marks a tracker of the app's activities.
interface ActivityCallbacks {
}
