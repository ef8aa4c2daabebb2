/*
 * Receives the player's answer to a runtime permission request.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IPermissionRequestCallback {
    void onPermissionGrant();

    void onPermissionDeny();
}
