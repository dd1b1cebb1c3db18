package com.apptimize;

// Owner type of a task; holds nothing.
class NodeHolder {
}
