package com.apptimize;

// Switch tables of ActivityLifecycleTracker (0: no case).
class EnumOrdinalMaps {
    static final int[] rnOrdinals = new int[ActivityPhase.values().length];
    static final int[] hsOrdinals = new int[AppStateEnum.values().length];

    static {
        rnOrdinals[ActivityPhase.FIRST_RESUMED.ordinal()] = 1;
        rnOrdinals[ActivityPhase.BACKGROUND.ordinal()] = 2;
        rnOrdinals[ActivityPhase.RESUMED.ordinal()] = 3;
        hsOrdinals[AppStateEnum.RESUMED.ordinal()] = 1;
        hsOrdinals[AppStateEnum.STOP_PENDING.ordinal()] = 2;
        hsOrdinals[AppStateEnum.INITIAL.ordinal()] = 3;
        hsOrdinals[AppStateEnum.STOPPED.ordinal()] = 4;
    }
}
