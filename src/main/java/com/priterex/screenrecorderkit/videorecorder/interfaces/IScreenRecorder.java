/*
 * Operations a screen recorder offers a game: a readiness check, the prepare, start, pause,
 * resume, stop and discard actions answered through IActionCompleteListener, open, share and save
 * jobs on the finished recording, and setters for the availability, error and state-change
 * listeners.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IScreenRecorder {
    boolean canRecord();

    void prepareRecording(IActionCompleteListener listener);

    void startRecording(IActionCompleteListener listener);

    void pauseRecording(IActionCompleteListener listener);

    void resumeRecording(IActionCompleteListener listener);

    void stopRecording(IActionCompleteListener listener);

    void discardRecording(IActionCompleteListener listener);

    void flush();

    boolean isRecording();

    void openRecording(IActionCompleteListener listener);

    void shareRecording(String text, String subject, IActionCompleteListener listener);

    void saveRecording(String fileName, ISaveRecordingListener listener);

    void setAvailabilityListener(IRecordingAvailabilityListener listener);

    void setOnErrorListener(IRecorderErrorListener errListener);

    void setStateChangeListener(IRecorderStateChangeListener listener);
}
