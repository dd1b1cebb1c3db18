/*
 * Holds one int count, accessed through static helpers; setCount returns the value stored.
 */
package com.apptimize;

class CounterHolder {
    private int count = 0;

    CounterHolder() {

    }

    static int getCount(CounterHolder holder) {
        return holder.count;
    }

    static int setCount(CounterHolder holder, int count) {
        holder.count = count;
        return count;
    }
}
