/*
 * Reports an action's success, or its error code and message.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IActionCompleteListener {
    void OnSuccess();

    void OnFailure(String code, String message);
}
