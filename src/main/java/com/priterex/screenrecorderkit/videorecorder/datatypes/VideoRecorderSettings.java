package com.priterex.screenrecorderkit.videorecorder.datatypes;

/**
 * Recording settings a game hands to VideoRecorder.getInstance.
 */

public class VideoRecorderSettings {
    /** Records the microphone too; asks for the RECORD_AUDIO permission. */
    public boolean enableMicrophone;
    /** Index into VideoQualityType.values(). */
    public int videoQuality;
    /** Interpolates the profile's bit-rate range, 0 to 1; negative keeps the profile's bit rate. */
    public float customBitrateFactor;
    /** Records from the camcorder audio source instead of voice recognition. */
    public boolean prioritiseAppAudio;
}
