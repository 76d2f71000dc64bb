/*
 * Decides whether device audio streams should be pushed to maximum and whether a saved device
 * volume should be reapplied. Both answers are true only when the voice volume, normalized through
 * VoiceVolume, is VERY_LOUD, so an unknown percentage counts as the default level.
 */
package com.mivabex.z80hardwaretest;

public final class VeryLoudVolumePolicy {
    private VeryLoudVolumePolicy() {
    }

    public static boolean shouldMaximizeDeviceStreams(int volumePercent) {
        return VoiceVolume.normalize(volumePercent) == VoiceVolume.VERY_LOUD;
    }

    public static boolean shouldApplySavedDeviceVolume(int previousVolumePercent,
                                                       int newVolumePercent,
                                                       boolean settingsWereReady,
                                                       boolean stallChanged) {
        // The four-argument form treats the call as not being an explicit settings save.
        return shouldApplySavedDeviceVolume(previousVolumePercent, newVolumePercent, settingsWereReady,
                stallChanged, false);
    }

    public static boolean shouldApplySavedDeviceVolume(int previousVolumePercent,
                                                       int newVolumePercent,
                                                       boolean settingsWereReady,
                                                       boolean stallChanged,
                                                       boolean explicitSettingsSave) {
        // Example: previous 100, new 100, settings ready, stall unchanged and no explicit save
        // give false, so the saved volume is not reapplied. A previous value of 75 gives true. A
        // new value other than VERY_LOUD gives false whatever the flags are.
        return shouldMaximizeDeviceStreams(newVolumePercent)
                && (explicitSettingsSave
                || !settingsWereReady
                || stallChanged
                || !shouldMaximizeDeviceStreams(previousVolumePercent));
    }
}
