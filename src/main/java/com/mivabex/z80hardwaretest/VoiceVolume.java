/*
 * Defines five allowed voice volume steps in percent, maps any other value to NORMAL, and turns a
 * step into a gain from 0 to 1.
 */
package com.mivabex.z80hardwaretest;

public final class VoiceVolume {
    public static final int MUTE = 0;
    public static final int SOFT = 25;
    public static final int NORMAL = 50;
    public static final int LOUD = 75;
    public static final int VERY_LOUD = 100;
    public static final int DEFAULT_PERCENT = NORMAL;

    private VoiceVolume() {
    }

    public static int normalize(int percent) {
        switch (percent) {
            case MUTE:
            case SOFT:
            case NORMAL:
            case LOUD:
            case VERY_LOUD:
                return percent;
            default:
                return DEFAULT_PERCENT;
        }
    }

    public static float gain(int percent) {
        // Example: LOUD (75) gives 0.75f. An unlisted 60 becomes 50 and gives 0.5f.
        return normalize(percent) / 100f;
    }
}
