/*
 * Success and failure callbacks for each recorder action, each failure carrying an error code and
 * message, plus the finished recording's path or a failure during recording.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IVideoRecorderListener {
    void onStartRecordingSuccess();

    void onStartRecordingFailed(String code, String message);

    void onPauseRecordingSuccess();

    void onPauseRecordingFailed(String code, String message);

    void onResumeRecordingSuccess();

    void onResumeRecordingFailed(String code, String message);

    void onStopRecordingSuccess();

    void onStopRecordingFailed(String code, String message);

    void onDiscardRecordingSuccess();

    void onDiscardRecordingFailed(String code, String message);

    void onRecordingAvailable(String path);

    void onRecordingFailed(String code, String message);
}
