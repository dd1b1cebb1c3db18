/*
 * Base type for each unit of work the SDK queues or runs inline; subclasses supply run.
 */
package com.apptimize;

public abstract class Task implements Runnable {
    static boolean flag;
    static boolean enabled;
    static boolean debugFlag;
    static boolean flipped;
    static boolean toggleEnabled;
    static boolean debugEnabled;

    @Override
    public abstract void run();
}
