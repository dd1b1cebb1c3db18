/*
 * Mutable static int switches, all starting at zero unless set elsewhere.
 */
package com.apptimize;

// Build switches, at their defaults on the normal path.
class BuildFlags {
    static int debug;
    static int TEST_SKIP_NON_APPTIMIZE_CODE_DURING_CODE_BLOCK_RUNNING;
    static int branchFlag;
    static int loopFlag;
}
