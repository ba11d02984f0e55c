package com.sysaro.mod.sequence;

/**
 * Timing contract for Stand Arrow use.
 */
public final class StandArrowUseTiming {
    /**
     * Ticks counted from start: the effect begins at 80, the arrow is consumed at 200, and the
     * sequence ends at 220.
     */
    public static final int INSERT_TICK = 80;
    public static final int DISCARD_TICK = 200;
    public static final int TOTAL_TICKS = 220;

    private StandArrowUseTiming() {}
}
