package com.priterex.screenrecorderkit.videorecorder.internal;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

/**
 * Rules for the screen-capture consent returned by the system.
 */

public class MediaProjectionUtility {

    /**
     * Returns true when a stored consent may start another projection: it carries the system's
     * projection token, and the app runs before Android 14 or targets an earlier version (from
     * Android 14 each capture session needs a fresh consent).
     */
    public static boolean isTokenReusable(Context context, Intent data) {
        if (data == null || data.getExtras() == null
                || data.getExtras().getBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION) == null) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
