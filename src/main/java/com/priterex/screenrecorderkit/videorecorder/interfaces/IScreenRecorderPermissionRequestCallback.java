/*
 * Answers a screen-capture consent request with the result intent, or an error code.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

import android.content.Intent;

public interface IScreenRecorderPermissionRequestCallback {
    void onScreenRecordingPermissionGranted(Intent data);

    void onScreenRecordingPermissionDenied(String code, String message);
}
