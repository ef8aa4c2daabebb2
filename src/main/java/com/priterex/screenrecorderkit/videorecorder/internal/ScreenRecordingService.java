/*
 * Records the device screen into an MPEG-4 file from a bound Android service. A MediaProjection
 * mirrors the display into a VirtualDisplay, and that display draws onto the input surface of a
 * MediaRecorder. A client binds, gets the instance from the binder, sets listeners, then calls
 * startRecording. On a worker thread, that builds the projection, then the prepared recorder
 * (whose surface must exist first), then the display, and starts. Pause, resume, stop and discard
 * all act on the same recorder fields. Stop and discard report to the recording listener and end
 * in cleanup, which releases everything, notifies the task-status listener and stops the service.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderProfile;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IServiceTaskStatusListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.File;
import java.io.IOException;

public class ScreenRecordingService extends Service
{
    private final String TAG                        = "ScreenRecordingService";

    /**
     * Used both to create the channel and to build the notification on it, so the two must match.
     */
    private final String NOTIFICATION_CHANNEL_ID    = "Screen Recording Service Channel Id";
    private final String NOTIFICATION_CHANNEL_NAME  = "Screen Recording Service Channel";
    /**
     * Passed to startForeground, which rejects an id of zero.
     */
    private final int FOREGROUND_SERVICE_ID         = 1;

    /**
     * Returned for every bind; getService hands out this very instance so callers can invoke its
     * public methods directly.
     */
    private ScreenRecordingServiceBinder mBinder    = new ScreenRecordingServiceBinder();

    private MediaRecorder mMediaRecorder;
    private MediaProjection mMediaProjection;

    private VirtualDisplay mVirtualDisplay;

    private MediaProjectionCallback mMediaProjectionCallback;

    private IVideoRecorderListener mRecordingListener;
    private IServiceTaskStatusListener mServiceTaskStatusListener;
    /**
     * Set in setupMediaRecorder and not cleared by cleanup, so stopRecording can report it and
     * flush can still delete the file after resources are released.
     */
    private String mRecordingPath;
    private String mRecordingNotificationMessage;

    /**
     * True only once MediaRecorder.start has returned; reset to false at each startRecording call.
     * It decides whether failure and projection-stop paths must stop the recorder first.
     */
    boolean recordingStarted = false;

    /**
     * Registered with a main-looper handler, so onStop runs on the main thread when the projection
     * ends from outside this class.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback
    {
        @Override
        public void onStop()
        {
            Log.d(TAG, "Media recorder stopped");
            // A running recording is stopped as the caller would stop it, so its file is finished
            // and reported; otherwise only the resources are released.
            if (recordingStarted)
                stopRecording();
            else
                cleanup();
        }
    }

    public class ScreenRecordingServiceBinder extends Binder
    {
        public ScreenRecordingService getService()
        {
            return ScreenRecordingService.this;
        }
    }

    /**
     * Either listener may be null; every call site checks before dispatching.
     */
    public void setListeners(IVideoRecorderListener recordingListener, IServiceTaskStatusListener serviceTaskStatusListener)
    {
        mRecordingListener = recordingListener;
        mServiceTaskStatusListener = serviceTaskStatusListener;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Reached from the recorder's error listener. Stopping only when started avoids calling stop
     * on a recorder that never began; the partial file is left in place.
     */
    private void onRecordingFailed(String errorCode, String reason)
    {
        if(recordingStarted)
        {
            stopRecordingInternal();
        }
        // send error to app
        if(mRecordingListener != null)
        {
            mRecordingListener.onRecordingFailed(errorCode, reason);
        }

        cleanup();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Only from Android Q does the service go foreground with the media-projection type; on
        // earlier versions it runs as a plain bound service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startForeground(FOREGROUND_SERVICE_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }


    /**
     * Builds a minimum-importance notification whose lockscreen content is private; returns null
     * if the notification manager is unavailable.
     */
    private Notification createNotification() {
        NotificationChannel serviceChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_MIN
        );
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
            // The icon is looked up by name among the host app's raw resources; getIdentifier
            // yields 0 when no such resource exists.
            int iconId = getResources().getIdentifier("replaykit_service_icon","raw", getPackageName());
            Log.d("Icon id : ",""+iconId);
            return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(iconId)
                    .setContentTitle(mRecordingNotificationMessage)
                    .build();
        }

        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "Destroying service");
    }

    /**
     * Returns at once; success or failure arrives later through the listeners from the worker
     * thread. resultCode and resultData are the result of the screen-capture permission request.
     */
    public void startRecording(int resultCode, VideoRecorderSettings settings, Intent resultData, String recordingPath)
    {
        recordingStarted = false;
        // Using thread to get off UI thread
        Runnable task = new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    RecorderProfile recorderProfile = RecorderProfile.getRecorderProfile(
                            ScreenRecordingService.this,
                            VideoQualityType.values()[settings.videoQuality],
                            settings.customBitrateFactor);

                    // Order matters: the display needs both the projection and the recorder's
                    // surface, and the surface only exists after prepare.
                    setupMediaProjection(resultCode, resultData);
                    setupMediaRecorder(recorderProfile, recordingPath, settings.enableMicrophone, settings.prioritiseAppAudio);
                    setupVirtualDisplay(recorderProfile.width, recorderProfile.height, Helper.getDensityDpi(ScreenRecordingService.this));
                    startRecording();

                    if(mServiceTaskStatusListener != null)
                    {
                        mServiceTaskStatusListener.onServiceTaskStarted();
                    }
                }
                catch (Exception e)
                {
                    // Any failure in the chain is reported as Error.UNKNOWN with the exception
                    // message, and cleanup then releases whatever was built and stops the service.
                    Log.e(TAG, "Exception : " + e);
                    if(mRecordingListener != null)
                    {
                        mRecordingListener.onStartRecordingFailed(Error.UNKNOWN, e.getMessage());
                    }
                    cleanup();
                }
            }
        };

        Thread thread = new Thread(task);
        thread.start();
    }

    private void setupMediaProjection(int resultCode, Intent resultData)
    {
        mMediaProjectionCallback = new MediaProjectionCallback();
        mMediaProjection = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(resultCode, resultData);

        // If getMediaProjection returns null, this call throws and the start fails through the
        // catch in startRecording.
        mMediaProjection.registerCallback(mMediaProjectionCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * MediaRecorder needs its sources set before the output format and its encoders after it, with
     * prepare last; the calls below follow that order.
     */
    private void setupMediaRecorder(RecorderProfile recorderProfile, String filePath, boolean enableMic, boolean prioritiseAppAudio) throws IOException
    {
        Log.d(TAG, "Setup media recorder");
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
        {
            public void onInfo(MediaRecorder mr, int what, int extra)
            {
                Log.e("ScreenRecorderFragment", "onInfo - what : " + what + " extra : " + extra);
                // Hitting the duration limit goes through the normal stop path, so the file is
                // still finished and reported as available.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                {
                    stopRecording();
                }
            }
        });

        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
        {
            public void onError(MediaRecorder mr, int what, int extra)
            {
                Log.e("ScreenRecorderFragment", "onError - what : " + what + " extra : " + extra);
                onRecordingFailed(Error.UNKNOWN, "Error while recording!");
            }
        });

        // Run before setOutputFile so the target location is ready when the recorder is prepared.
        Helper.makePathValid(filePath);
        mRecordingPath = filePath;
        mMediaRecorder.setOutputFile(filePath);

        if(enableMic)
        {
            // The audio source depends on prioritiseAppAudio: CAMCORDER when it is true, otherwise
            // VOICE_RECOGNITION. No audio source is set without the microphone, giving a
            // video-only file.
            mMediaRecorder.setAudioSource(
                    prioritiseAppAudio ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.VOICE_RECOGNITION
            );
        }

        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        try
        {
            mMediaRecorder.setVideoFrameRate(30);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("Exception while setting framerate : " + e);
        }
        mMediaRecorder.setVideoSize(recorderProfile.width, recorderProfile.height);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioChannels(2);

        // Audio encoding is configured only when an audio source was set: stereo AAC at 128 kbps
        // and 96 kHz.
        if(enableMic)
        {
            mMediaRecorder.setAudioEncodingBitRate(128000);
            mMediaRecorder.setAudioSamplingRate(96000);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mMediaRecorder.setVideoEncodingBitRate(recorderProfile.videoBitRate);
        mMediaRecorder.setVideoFrameRate(recorderProfile.videoFrameRate);

        // Must succeed before getSurface is called in setupVirtualDisplay.
        mMediaRecorder.prepare();
    }

    private void setupVirtualDisplay(int width, int height, int dpi)
    {
        Log.d(TAG, "Setup virtual display");
        // AUTO_MIRROR makes the virtual display show the default display's content, scaled to the
        // profile's width and height.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                "Screen Recording",
                width,
                height,
                dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR |
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                mMediaRecorder.getSurface(),
                null,
                null
        );
    }

    private void startRecording()
    {
        Log.d(TAG, "Start recording");
        mMediaRecorder.start();
        // The flag is raised only after start returns, so a throwing start leaves it false and the
        // catch path skips stopping.
        recordingStarted = true;
        if(mRecordingListener != null)
        {
            mRecordingListener.onStartRecordingSuccess();
        }
    }

    /**
     * Can run more than once, for example after a failure and again from another path; null checks
     * make later runs release nothing. It still notifies the listener and stops the service each
     * time.
     */
    private void cleanup()
    {
        Log.d(TAG, "Screen recording cleanup");

        if(mMediaRecorder != null)
        {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            if (mVirtualDisplay != null)
            {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            if (mMediaProjection != null)
            {
                // Unregistering before stop keeps this class's own stop from re-entering
                // MediaProjectionCallback.onStop.
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        }

        if(mServiceTaskStatusListener != null)
        {
            mServiceTaskStatusListener.onServiceTaskEnded();
        }

        // The argument removes the foreground notification along with foreground state.
        stopForeground(true);
        stopSelf();
    }

    /**
     * MediaRecorder.pause exists from Android N; on older versions the listener gets
     * FEATURE_UNAVAILABLE instead.
     */
    public void pauseRecording()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mMediaRecorder.pause();
            if(mRecordingListener != null)
            {
                mRecordingListener.onPauseRecordingSuccess();
            }
        }
        else
        {
            if(mRecordingListener != null)
            {
                mRecordingListener.onPauseRecordingFailed(Error.FEATURE_UNAVAILABLE, "Pause recording not allowed");
            }
        }
    }

    /**
     * Mirrors pauseRecording: resume needs Android N, otherwise FEATURE_UNAVAILABLE is reported.
     */
    public void resumeRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mMediaRecorder.resume();
            if(mRecordingListener != null)
            {
                mRecordingListener.onResumeRecordingSuccess();
            }
        }
        else
        {
            if(mRecordingListener != null)
            {
                mRecordingListener.onResumeRecordingFailed(Error.FEATURE_UNAVAILABLE, "Resume recording not allowed");
            }
        }
    }

    /**
     * Exceptions from stop are only printed, so callers always continue to reporting and cleanup.
     */
    private void stopRecordingInternal()
    {
        if(mMediaRecorder != null)
        {
            try
            {
                mMediaRecorder.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a new thread. Success and onRecordingAvailable are dispatched even if stop threw,
     * and only then does cleanup release resources.
     */
    public void stopRecording()
    {
        Log.d(TAG, "Stop recording");
        Runnable task = new Runnable() {
            @Override
            public void run()
            {
                stopRecordingInternal();
                if(mRecordingListener != null)
                {
                    mRecordingListener.onStopRecordingSuccess();
                    // dispatch to app that recording is available
                    mRecordingListener.onRecordingAvailable(mRecordingPath);
                }

                cleanup();
            }
        };

        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Runs on the caller's thread. The file is deleted only when a recording listener is set,
     * because flush sits inside that check.
     */
    public void discardRecording()
    {
        stopRecordingInternal();
        if(mRecordingListener != null)
        {
            flush();
            mRecordingListener.onDiscardRecordingSuccess();
        }
        cleanup();
    }

    public void flush()
    {
        // Null when no recorder was ever set up, so there is nothing to delete.
        if(mRecordingPath == null)
        {
            return;
        }

        File file = new File(mRecordingPath);
        // Paths containing the external storage root are removed through the MediaStore helper so
        // the media index is updated; any other existing file is deleted directly. This is a
        // substring test, not a prefix test.
        if(mRecordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath()))
        {
            Helper.deleteFileFromMediaStore(this, file);
        }
        else if(file.exists())
        {
            file.delete();
        }
    }
}
