package com.priterex.screenrecorderkit.videorecorder.datatypes;

/**
 * States of the video recorder.
 */

public enum RecorderState {
    Invalid,
    Prepare,
    Record,
    Pause,
    Stop
}
