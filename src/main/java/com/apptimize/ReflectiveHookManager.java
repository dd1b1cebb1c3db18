package com.apptimize;

// Owner of a TimeWindow.
class ReflectiveHookManager {
}
