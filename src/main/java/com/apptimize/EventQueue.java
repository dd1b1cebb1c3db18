/*
 * A bounded queue whose methods are all synchronized on the queue itself.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A bounded queue: once full, each new element drops the oldest one.
 */
class EventQueue<E> {
    private final int capacity;
    private final ArrayDeque<E> elements = new ArrayDeque<>();

    EventQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(E element) {
        // The oldest element is dropped before the add. With capacity 3, adding a fourth removes
        // the first. With capacity 0, pollFirst on an empty deque returns null and the queue still
        // keeps the newest element.
        if (elements.size() >= capacity) {
            elements.pollFirst();
        }
        elements.addLast(element);
    }

    // Removes and returns every queued element, oldest first.
    synchronized Iterable<E> drain() {
        // Returns a copy, so iterating it is not affected by later adds.
        List<E> drained = new ArrayList<>(elements);
        elements.clear();
        return drained;
    }
}
