/*
 * A string set whose constructor adds its single entry once.
 */
package com.apptimize;

import java.util.HashSet;

// The names of the view properties whose values are images.
final class ImagePropertyNames extends HashSet<String> {
    ImagePropertyNames() {
        add("");
    }
}
