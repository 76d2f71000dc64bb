/*
 * Counts taps on an elapsed-time clock and returns true from registerTap on the seventh tap of a
 * run in which each gap is at most 1200 ms, then starts over.
 */
package com.mivabex.z80hardwaretest.admin;

/**
 * Reports an unlock once seven taps arrive, each within the allowed gap of the previous one.
 */
public final class EnvironmentBadgeTapUnlock {

    public static final int REQUIRED_TAPS = 7;

    public static final long MAX_INTER_TAP_MILLIS = 1_200L;

    private int tapCount;

    private long lastTapAtElapsedMillis = -1L;

    public boolean registerTap(long elapsedRealtimeMillis) {
        long now = Math.max(0L, elapsedRealtimeMillis);
        // A first tap, a clock that moved backwards or a gap over 1200 ms starts a new run with
        // this tap as 1; taps at 0 and 1300 leave the count at 1.
        boolean continuesSequence = lastTapAtElapsedMillis >= 0L
                && now >= lastTapAtElapsedMillis
                && now - lastTapAtElapsedMillis <= MAX_INTER_TAP_MILLIS;
        tapCount = continuesSequence ? tapCount + 1 : 1;
        lastTapAtElapsedMillis = now;
        if (tapCount < REQUIRED_TAPS) {
            return false;
        }
        // Resetting after success means an eighth quick tap starts a fresh run instead of
        // unlocking again.
        reset();
        return true;
    }

    public void reset() {
        tapCount = 0;
        lastTapAtElapsedMillis = -1L;
    }
}
