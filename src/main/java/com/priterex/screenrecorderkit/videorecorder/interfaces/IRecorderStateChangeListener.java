/*
 * Receives each recorder state change, one method per RecorderState value.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IRecorderStateChangeListener {
    void OnPrepare();

    void OnRecord();

    void OnPause();

    void OnStop();

    void OnInvalid();
}
