package com.priterex.screenrecorderkit.videorecorder.internal;

/**
 * Video quality a recording asks for. VideoRecorderSettings.videoQuality is the index into values().
 */

public enum VideoQualityType {
    QUALITY_MATCH_SCREEN_SIZE,
    QUALITY_1080P,
    QUALITY_720P,
    QUALITY_480P
}
