/*
 * Reports where a saved recording went, or the save's error code.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface ISaveRecordingListener {
    void OnSaveSuccess(String path);

    void OnSaveFailed(String code, String message);
}
