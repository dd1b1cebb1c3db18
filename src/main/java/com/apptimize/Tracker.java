package com.apptimize;

/**
 * Participation tracker handed to values; nothing in the tree reads a member of it.
 */
final class Tracker {
}
