/*
 * The id is drawn once per instance and may be any int, including a negative one or zero.
 */
package com.apptimize;

import java.util.Random;

// This process's run of the SDK, with a random id.
class ProcessSession {
    private final int id = new Random().nextInt();

    int getId() {
        return id;
    }
}
