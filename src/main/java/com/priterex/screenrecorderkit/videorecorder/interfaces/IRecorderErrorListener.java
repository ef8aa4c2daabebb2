/*
 * Receives recorder errors as an error code and a message.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IRecorderErrorListener {
    void OnError(String code, String message);
}
