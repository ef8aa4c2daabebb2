package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IServiceTaskStatusListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

/**
 * Wrapper for screen recording service controller.
 */

public class ScreenRecorderController implements IServiceTaskStatusListener {

    private final String TAG  = "RecorderController";
    private Intent mCapturePermissionResult;
    private IVideoRecorderListener mListener;
    private VideoRecorderSettings mSettings;
    private ScreenRecordingService mService;
    private String mRecordingPath;
    private Context mContext;

    /**
     * Recording starts as soon as the bind completes. The file is named by the current time in
     * milliseconds under the recordings folder.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "On recording service connected!");
            ScreenRecordingService.ScreenRecordingServiceBinder binder = (ScreenRecordingService.ScreenRecordingServiceBinder) service;
            mService = binder.getService();
            String recordingPath = Helper.getRecordingsFolder(mContext, false) + "/"+System.currentTimeMillis() + ".mp4";
            // Listeners are attached before startRecording so events raised while starting reach
            // both the caller and this controller.
            mService.setListeners(mListener, ScreenRecorderController.this);
            mService.startRecording(Activity.RESULT_OK, mSettings, mCapturePermissionResult, recordingPath);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "On recording service disconnected!");
            // After this, pause, resume, stop and discard report a failure instead of reaching the
            // service.
            mService = null;
        }
    };

    public ScreenRecorderController(Context context, VideoRecorderSettings settings, IVideoRecorderListener listener){
        this.mContext = context;
        this.mSettings = settings;
        this.mListener = listener;
    }

    /**
     * Binds to screen recording service and calls start recording.
     */
    private void bindService(){
        Log.d(TAG, "Binding recording service...");
        Intent intent = new Intent(mContext, ScreenRecordingService.class);
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the screen recording service.
     */
    private void unbindService(){
        Log.d(TAG, "Unbinding recording service...");
        mContext.unbindService(connection);
        // Clearing the reference keeps onServiceTaskEnded from unbinding a second time.
        mService = null;
    }

    /**
     * Discards the active recording, or reports a failure to the listener when there is none.
     */
    public void discardRecording(){
        if(mService != null){
            mService.discardRecording();
        } else{
            Log.d(TAG, "Screen recording service is null. This means you don't have any active recording yet!");
            String errMsg = "Screen recording service is null. This means you don't have any active recording yet!";
            if(mListener != null){
                mListener.onRecordingFailed(Error.UNKNOWN, errMsg);
            }
        }
    }

    /**
     * Flushes the recording service, if one is bound.
     */
    public void flush(){
        if(mService != null){
            mService.flush();
        }
    }

    /**
     * The service signals the end of its task here, and the controller then drops its binding.
     */
    @Override
    public void onServiceTaskEnded() {
        Log.d(TAG, "Service Task ended!");
        // unbindService throws for a connection that is no longer bound, so it is only called
        // while a service reference is held.
        if(mService != null){
            Log.d(TAG, "Recording service ended");
            unbindService();
        }
    }

    @Override
    public void onServiceTaskStarted() {
        Log.d(TAG, "Service Task Started!");
    }

    /**
     * Pauses the recording capture.
     */
    public void pauseRecording() {
        if(mService != null){
            mService.pauseRecording();
        } else{
            if(mListener != null){
                mListener.onRecordingFailed(Error.UNKNOWN, "Recording service unavailable");
            }
        }
    }

    /**
     * Resumes the capture service.
     */
    public void resumeRecording() {
        if(mService != null){
            mService.resumeRecording();
        } else{
            if(mListener != null){
                mListener.onRecordingFailed(Error.UNKNOWN, "Recording service unavailable");
            }
        }
    }

    /**
     * Starts the recording service with the screen capture permission result. The result must be
     * the data returned by the capture permission request.
     */
    public void startRecording(Intent resultData) {

        // From Android 10, screen capture must run inside a foreground service. So the service is
        // started, not just bound, before binding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(mContext, ScreenRecordingService.class);
            mContext.startForegroundService(intent);
        }

        // This must be stored before binding, because onServiceConnected reads it to start the
        // recording.
        mCapturePermissionResult = resultData;
        bindService();
    }

    /**
     * Stops the recording, or reports a failure to the listener when there is no active recording.
     */
    public void stopRecording() {
        if(mService != null){
            mService.stopRecording();
        } else{
            Log.d(TAG, "Screen recording service is null. This means you don't have any active recording yet!");
            String errMsg = "Screen recording service is null. This means you don't have any active recording yet!";
            if(mListener != null){
                mListener.onRecordingFailed(Error.UNKNOWN, errMsg);
            }
        }
    }

}
