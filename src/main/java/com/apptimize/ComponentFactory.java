/*
 * Creates a fresh ComponentImpl on every call; nothing is cached.
 */
package com.apptimize;

public class ComponentFactory {

    public static Component createComponent() {
        return new ComponentImpl();
    }

}
