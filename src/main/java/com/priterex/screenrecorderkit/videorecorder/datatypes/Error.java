package com.priterex.screenrecorderkit.videorecorder.datatypes;

/**
 * Error codes passed to the failure callbacks. Every code is non-empty: a null code means success.
 */

public class Error {
    public static final String ACTIVE_RECORDING_UNAVAILABLE = "ACTIVE_RECORDING_UNAVAILABLE";
    public static final String API_UNAVAILABLE              = "API_UNAVAILABLE";
    public static final String FEATURE_UNAVAILABLE          = "FEATURE_UNAVAILABLE";
    public static final String PERMISSION_UNAVAILABLE       = "PERMISSION_UNAVAILABLE";
    public static final String RECORDING_IN_PROGRESS        = "RECORDING_IN_PROGRESS";
    public static final String UNKNOWN                      = "UNKNOWN";
}
