package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Raises the device streams the stall relies on to their maximum when the voice level is
 * VERY_LOUD: speech (the TTS guidance usage plays on the music stream), the urgent tone (alarm)
 * and the incoming order alert (notification).
 */
public final class DeviceAudioVolumeController {
    private static final String TAG = "Z80DeviceVolume";
    private static final int[] STREAMS = {
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_ALARM,
            AudioManager.STREAM_NOTIFICATION
    };

    private final AudioManager audioManager;

    public DeviceAudioVolumeController(Context context) {
        if (context == null) throw new IllegalArgumentException("context must not be null");
        Context app = context.getApplicationContext();
        audioManager = (AudioManager) (app != null ? app : context).getSystemService(Context.AUDIO_SERVICE);
    }

    /** Returns true if the level is VERY_LOUD and at least one stream was raised. */
    public boolean maximizeIfVeryLoud(int volumePercent, String reason) {
        if (audioManager == null || !VeryLoudVolumePolicy.shouldMaximizeDeviceStreams(volumePercent)) {
            return false;
        }
        boolean raised = false;
        for (int stream : STREAMS) {
            try {
                int max = audioManager.getStreamMaxVolume(stream);
                if (audioManager.getStreamVolume(stream) < max) {
                    audioManager.setStreamVolume(stream, max, 0);
                    raised = true;
                }
            } catch (SecurityException e) {
                // Do Not Disturb may forbid changing a stream; the others are still raised.
                Log.w(TAG, "VERY_LOUD_STREAM_BLOCKED stream=" + stream + " reason=" + reason, e);
            }
        }
        Log.i(TAG, "VERY_LOUD_APPLIED raised=" + raised + " reason=" + reason);
        return raised;
    }
}
