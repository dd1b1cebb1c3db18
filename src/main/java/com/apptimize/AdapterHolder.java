package com.apptimize;

// Owner type of a split-out task; holds nothing.
class AdapterHolder {
}
