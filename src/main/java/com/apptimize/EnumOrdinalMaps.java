/*
 * The arrays are sized from values(), so every constant has a slot. Constants not listed keep 0.
 * Each listed slot is indexed by ordinal, so PhaseOrdinals' BACKGROUND slot holds 2 wherever
 * BACKGROUND sits in its enum.
 */
package com.apptimize;

// Switch tables of ActivityLifecycleTracker (0: no case).
class EnumOrdinalMaps {
    static final int[] phaseOrdinals = new int[ActivityPhase.values().length];
    static final int[] stateOrdinals = new int[AppStateEnum.values().length];

    static {
        phaseOrdinals[ActivityPhase.FIRST_RESUMED.ordinal()] = 1;
        phaseOrdinals[ActivityPhase.BACKGROUND.ordinal()] = 2;
        phaseOrdinals[ActivityPhase.RESUMED.ordinal()] = 3;
        stateOrdinals[AppStateEnum.RESUMED.ordinal()] = 1;
        stateOrdinals[AppStateEnum.STOP_PENDING.ordinal()] = 2;
        stateOrdinals[AppStateEnum.INITIAL.ordinal()] = 3;
        stateOrdinals[AppStateEnum.STOPPED.ordinal()] = 4;
    }
}
