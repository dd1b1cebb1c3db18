/*
 * Single-method interface for an object that produces a value of type E on demand.
 */
package com.apptimize;

public interface Supplier<E> {
    E get();
}
