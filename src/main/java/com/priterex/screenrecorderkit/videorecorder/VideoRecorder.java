package com.priterex.screenrecorderkit.videorecorder;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderState;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IActionCompleteListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderErrorListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderStateChangeListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecordingAvailabilityListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.ISaveRecordingListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IScreenRecorder;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.internal.MediaProjectionUtility;
import com.priterex.screenrecorderkit.videorecorder.internal.PermissionRequestFragment;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecorderController;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecorderPermissionFragment;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class VideoRecorder implements IScreenRecorder, IVideoRecorderListener {
    private static String TAG = "VideoRecorder";

    // Singleton instance
    private static VideoRecorder INSTANCE;

    private Context mContext;
    private RecorderState mState;
    private ScreenRecorderController screenRecorderController;
    private Intent screenRecordingPermissionIntentData;
    private String mRecordingPath;

    // Settings
    private VideoRecorderSettings mSettings;

    private ArrayList<IActionCompleteListener> prepareListeners = new ArrayList<IActionCompleteListener>();

    // Callback Listeners
    private IActionCompleteListener mDiscardListener;
    private IActionCompleteListener mPauseListener;
    private IActionCompleteListener mResumeListener;
    private IActionCompleteListener mStartListener;
    private IActionCompleteListener mStopListener;
    private IRecordingAvailabilityListener mAvailabilityListener;
    private IRecorderStateChangeListener mStateChangeListener;
    private IRecorderErrorListener mErrorListener;

    /**
     * The first call creates the instance and fixes its context and settings; later calls return
     * that instance and ignore the arguments passed in.
     */
    public static VideoRecorder getInstance(Context context, VideoRecorderSettings settings) {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        INSTANCE = new VideoRecorder(context, settings);
        return INSTANCE;
    }


    /**
     * Creation not allowed
     */
    private VideoRecorder(Context context, VideoRecorderSettings settings) {

        // The recorder starts as Invalid, so the first startRecording always goes through prepare.
        mState = RecorderState.Invalid;
        mContext = context;
        mSettings = settings;

        screenRecorderController = new ScreenRecorderController(context, settings, this);
    }

    //////////////////////////////////////////////////////////////////////////////////
    //---> SHARED MEMBERS

    /**
     * Returns true if device supports recording
     */
    @Override
    public boolean canRecord() {

        // MediaProjection screen capture needs API 21 (Lollipop) or later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            return true;
        else
            return false;
    }

    /**
     * Discards the active recording if exists
     */
    @Override
    public void discardRecording(final IActionCompleteListener listener) {

        if (!isRecordingOrPaused()) {

            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }
        // Forwarding event to controller
        if(screenRecorderController != null) {
            mDiscardListener = listener;
            screenRecorderController.discardRecording();
        }
    }

    /**
     * Flush's any pending callbacks, resources safely, invalidates the current instance (this)
     */
    @Override
    public void flush() {

        // This also clears the recording path, so isRecordingAvailable, openRecording,
        // shareRecording and saveRecording fail until a new recording is reported as available.
        screenRecorderController.flush();
        mRecordingPath = null;
        setState(RecorderState.Invalid);
    }

    /**
     * Returns current state of the recorder
     *
     * @return true if recording is running, else false
     */
    @Override
    public boolean isRecording() {

        return mState == RecorderState.Record;
    }

    /**
     * Returns true if a recorded video is available
     */
    public boolean isRecordingAvailable() {

        return mRecordingPath != null;
    }

    /**
     * Returns current state of the recorder based on started recording
     *
     * @return true if recording is running or paused, else false
     */
    public boolean isRecordingOrPaused() {

        return isRecording() || mState == RecorderState.Pause;
    }

    /*
    |
    |    Listener begin region
    |
    */
    //---> Recorder Events
    @Override
    public void onDiscardRecordingFailed(String code, String message) {
        // Discard leaves the recorder Invalid whether it succeeds or fails, so the next start has
        // to prepare again.
        setState(RecorderState.Invalid);
        if(mDiscardListener != null)
            mDiscardListener.OnFailure(code, message);
        onRecordingFailed(code,message);
    }

    @Override
    public void onDiscardRecordingSuccess() {
        setState(RecorderState.Invalid);
        if(mDiscardListener != null)
            mDiscardListener.OnSuccess();
    }

    @Override
    public void onPauseRecordingFailed(String code, String message) {
        if(mPauseListener != null)
            mPauseListener.OnFailure(code, message);
        onRecordingFailed(code,message);
    }

    @Override
    public void onPauseRecordingSuccess() {
        setState(RecorderState.Pause);
        if(mPauseListener != null)
            mPauseListener.OnSuccess();
    }

    @Override
    public void onRecordingAvailable(String path) {
        mRecordingPath = path;
        if(mAvailabilityListener != null)
            mAvailabilityListener.OnAvailable(path);
    }

    @Override
    public void onRecordingFailed(String code, String message) {
        if(mErrorListener != null)
            mErrorListener.OnError(code,message);
    }

    @Override
    public void onResumeRecordingFailed(String code, String message)
    {
        if(mResumeListener != null)
            mResumeListener.OnFailure(code,message);
        onRecordingFailed(code,message);
    }

    @Override
    public void onResumeRecordingSuccess() {
        setState(RecorderState.Record);
        if(mResumeListener != null)
            mResumeListener.OnSuccess();
    }

    @Override
    public void onStartRecordingFailed(String code, String message)
    {
        if(mStartListener != null)
            mStartListener.OnFailure(code,message);
        onRecordingFailed(code,message);
    }

    @Override
    public void onStartRecordingSuccess() {
        setState(RecorderState.Record);
        if (mStartListener != null)
            mStartListener.OnSuccess();
    }

    @Override
    public void onStopRecordingFailed(String code, String message)
    {
        // Stop leaves the recorder in Stop even on failure, so isRecordingOrPaused turns false and
        // a new prepare can begin.
        setState(RecorderState.Stop);
        if(mStopListener != null)
            mStopListener.OnFailure(code,message);
        onRecordingFailed(code,message);
    }

    @Override
    public void onStopRecordingSuccess() {
        setState(RecorderState.Stop);
        if(mStopListener != null)
            mStopListener.OnSuccess();
    }

    /**
     * Opens the existing recorded file
     */
    @Override
    public void openRecording(final IActionCompleteListener listener) {
        if (mRecordingPath == null) {
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No active recording available");
            return;
        }
        final Context context = this.mContext;
        // FileProvider builds a content URI with this app's authority; the read grant flag below
        // lets the viewer open the file without storage permission.
        Uri videoUri = FileProvider.getUriForFile(mContext, Helper.getFileProviderAuthoityName(mContext), new File(mRecordingPath));
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/mp4");

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("android.intent.extra.finishOnCompletion", false);
        Runnable action = new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
                listener.OnSuccess();
            }
        };

        ((Activity) mContext).runOnUiThread(action);
    }

    /**
     * Pauses the active recording
     */
    @Override
    public void pauseRecording(IActionCompleteListener listener) {
        mPauseListener = listener;
        // Pausing while already paused reports success at once without calling the controller;
        // setState skips the repeat notification because the state does not change.
        if (mState == RecorderState.Pause) {
            onPauseRecordingSuccess();
            return;
        }
        if (mState != RecorderState.Record) {
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }
        // Forwarding event to controller
        screenRecorderController.pauseRecording();
    }

    /**
     * Prepares the video recorder for recording
     * Note: Can be considered as a warm up method for setting up a recording
     */
    @Override
    public void prepareRecording(IActionCompleteListener listener) {
        if (!canRecord()) {
            listener.OnFailure(Error.API_UNAVAILABLE, "Recording api not available");
            return;
        }

        if (isRecordingOrPaused()) {
            listener.OnFailure(Error.RECORDING_IN_PROGRESS, "Already recording in process. Stop the current recording to prepare another.");
            return;
        }

        prepareRecordingInternal(listener);
    }

    /**
     * Resumes active recording
     */
    @Override
    public void resumeRecording(IActionCompleteListener listener) {
        mResumeListener = listener;
        if (!isRecordingOrPaused()) {
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }

        // Resuming while already recording reports success at once; only the Pause state reaches
        // the controller.
        if (isRecording()) {
            onResumeRecordingSuccess();
            return;
        }

        // Forwarding event to controller
        screenRecorderController.resumeRecording();
    }

    /**
     * Saves the available recorded video to the gallery
     *
     * @param fileName name for the saved file
     */
    @Override
    public void saveRecording(String fileName, final ISaveRecordingListener listener) {
        saveRecordingToGallery(fileName, listener);
    }

    @Override
    public void setAvailabilityListener(IRecordingAvailabilityListener listener) {
        mAvailabilityListener = listener;
    }

    @Override
    public void setOnErrorListener(IRecorderErrorListener errListener) {
        mErrorListener = errListener;
    }

    @Override
    public void setStateChangeListener(IRecorderStateChangeListener listener) {
        mStateChangeListener = listener;
    }


    /**
     * Opens share
     */
    @Override
    public void shareRecording(String text, String subject, IActionCompleteListener listener) {
        // Empty and null paths are both treated as no recording here, while openRecording checks
        // only for null.
        if (mRecordingPath == null || mRecordingPath.equals("")) {
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording available");
            return;
        }
        Helper.shareVideo(mContext, mRecordingPath, text, subject);
        listener.OnSuccess();
    }


    public void showMessage(final String message){
        Log.w(TAG, message);

        Activity activity = (Activity)mContext;
    }

    /**
     * Starts screen recording
     *
     * @param listener callback to be called when screen recording has been started, else error
     */
    @Override
    public void startRecording(final IActionCompleteListener listener) {
        mStartListener = listener;
        if (isRecordingOrPaused()) {
            Log.d(TAG, "Already recording in progress!");
            onStartRecordingFailed(Error.RECORDING_IN_PROGRESS, "Already recording in progress");
            return;
        }

        // Outside the Prepare state a prepare runs first, and on success the stored permission
        // intent is handed to the controller; start failures from prepare go straight to the
        // caller's listener and not through onStartRecordingFailed.
        if (mState != RecorderState.Prepare) {
            prepareRecording(new IActionCompleteListener() {
                @Override
                public void OnFailure(String code, String message) {
                    listener.OnFailure(code, message);
                }

                // The controller result arrives later through onStartRecordingSuccess or
                // onStartRecordingFailed, which use mStartListener, the same listener stored
                // above.
                @Override
                public void OnSuccess() {
                    // Forwarding event to controller
                    screenRecorderController.startRecording(screenRecordingPermissionIntentData);
                }
            });
        } else {
            // Forwarding event to controller
            screenRecorderController.startRecording(screenRecordingPermissionIntentData);
        }
    }

    /**
     * Stops active recording
     */
    @Override
    public void stopRecording(IActionCompleteListener listener) {
        mStopListener = listener;
        // A paused recording can be stopped too; with neither, only the failure is reported.
        if (!isRecordingOrPaused()) {
            onStopRecordingFailed(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }
        // Forwarding event to controller
        if(screenRecorderController != null)
            screenRecorderController.stopRecording();
    }

    //---> SHARED MEMBERS
    ///////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////
    //---> PRIVATE MEMBERS

    /**
     * Returns a message corresponding to action not permitted
     *
     * @return error message
     */
    private String getPermissionDeniedForRecordingMessage(boolean isAudioEnabled) {
        String message = "Unknown";
        // Only the microphone permission is checked, so any other denial reason reports "Unknown".
        if (isAudioEnabled && !Helper.hasPermissions(mContext, Manifest.permission.RECORD_AUDIO)) {
            message = "Micorphone permission is not available.";
        }
        return message;
    }

    /**
     * Return required permissions based on user settings
     *
     * @param isAudioEnabled audio setting
     * @return list of required permission
     */
    private ArrayList<String> getRequiredPermissions(boolean isAudioEnabled) {
        ArrayList<String> permissions = new ArrayList<String>();
        if (isAudioEnabled) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        return permissions;
    }

    private void notifyPrepareRecordingListeners(String code, String message) {
        Log.d(TAG, "Notifying prepare recording listeners..."+code);
        if (prepareListeners.size() > 0) {
            for (IActionCompleteListener listener :
                    prepareListeners) {
                // An empty or null code means success; the empty check compares references, so
                // only the literal "" passed in is treated as empty.
                if (code != null &&  code != "")
                    listener.OnFailure(code, message);
                else {
                    listener.OnSuccess();
                }
            }
        }
        prepareListeners.clear();
    }

    /**
     * Initializes recording flow with required settings and permissions
     */
    private void prepareRecordingInternal(final IActionCompleteListener listener) {
        // Only the first queued caller starts the permission flow; later callers wait in the list
        // and are all answered by one notifyPrepareRecordingListeners call, which then clears the
        // list so the next prepare starts a fresh flow.
        prepareListeners.add(listener);
        if (prepareListeners.size() == 1)
        {
            final boolean isAudioEnabled = mSettings.enableMicrophone;
            ArrayList<String> permissions = getRequiredPermissions(isAudioEnabled);

            // Remove old, before the permission flow can set the Prepare state
            flush();

            PermissionRequestFragment.requestPermissions(mContext, permissions,
                    new IPermissionRequestCallback() {
                        @Override
                        public void onPermissionDeny() {
                            String message = getPermissionDeniedForRecordingMessage(isAudioEnabled);
                            notifyPrepareRecordingListeners(Error.PERMISSION_UNAVAILABLE, message);
                        }

                        @Override
                        public void onPermissionGrant() {
                            requestScreenRecordingPermissionFragmentIfRequired(new IScreenRecorderPermissionRequestCallback() {
                                @Override
                                public void onScreenRecordingPermissionDenied(String code, String message) {
                                    notifyPrepareRecordingListeners(Error.PERMISSION_UNAVAILABLE, message);
                                }

                                @Override
                                public void onScreenRecordingPermissionGranted(Intent data) {
                                    screenRecordingPermissionIntentData = data;

                                            // State is assigned directly instead of through
                                            // setState, so the state change listener never
                                            // receives OnPrepare for a successful prepare.
                                            mState = RecorderState.Prepare;
                                            notifyPrepareRecordingListeners(null, null);
                                }
                            });
                        }
                    });
        }
    }

    private void requestScreenRecordingPermissionFragmentIfRequired(final IScreenRecorderPermissionRequestCallback listener) {
        // Both the reuse check and the granted callback get a clone, so neither can modify the
        // stored permission intent that later startRecording calls pass to the controller.
        if (screenRecordingPermissionIntentData != null && MediaProjectionUtility.isTokenReusable(mContext, (Intent) screenRecordingPermissionIntentData.clone())) {
            Log.d("ReplayKitManager", "Permission token already exists!");

            if (listener != null) {
                listener.onScreenRecordingPermissionGranted((Intent) screenRecordingPermissionIntentData.clone());
            }
        } else {
            Log.d("ReplayKitManager", "Requesting screen recording permission!");
            // Without a reusable token the system consent dialog is shown, which needs mContext to
            // be an Activity; otherwise this cast throws ClassCastException.
            ScreenRecorderPermissionFragment.requestScreenRecordingPermissionFragment((Activity) mContext, listener);
        }
    }

    /**
     * Saves the recording to the gallery
     */
    private void saveRecordingToGallery(String fileName, final ISaveRecordingListener listener) {
        if (mRecordingPath == null || mRecordingPath.equals("")) {
            listener.OnSaveFailed(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording available to save");
            return;
        }

        if (fileName == null || fileName.equals("")) {
            // With no name given, the current time in milliseconds is used, for example
            // "1700000000000".
            fileName = System.currentTimeMillis() + "";
        }

        final Context context = this.mContext;
        final String updatedFileName = fileName;


        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, fileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            // IS_PENDING set to 1 hides the entry from other apps while the bytes are copied; the
            // finally block sets it back to 0 on both success and failure.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/" + Helper.getApplicationName(mContext));
            // A null uri from insert makes openFileDescriptor fail inside the try, and the update
            // in finally is then skipped.
            Uri uri = mContext.getContentResolver().insert(MediaStore.Video.Media.getContentUri("external_primary"), values);
            try {
                File recordingFile = new File(mRecordingPath);
                InputStream inputStream = new FileInputStream(recordingFile);
                ParcelFileDescriptor fileDescriptor = mContext.getContentResolver().openFileDescriptor(uri, "w");

                FileOutputStream outputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());

                // The file is copied in 2048-byte chunks until read returns -1 at end of file.
                byte readBuffer[] = new byte[2048];
                int readLen;
                while ((readLen = inputStream.read(readBuffer)) > 0)
                    outputStream.write(readBuffer, 0, readLen);

                outputStream.close();
                inputStream.close();
                fileDescriptor.close();

                // The reported path is the content URI path, not a file system path, on this
                // branch.
                listener.OnSaveSuccess(uri.getPath());
            }
            catch (Exception e)
            {
                listener.OnSaveFailed(Error.UNKNOWN, e.getLocalizedMessage());
                e.printStackTrace();
            }
            finally {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                if (uri != null)
                    mContext.getContentResolver().update(uri, values, null, null);

            }
        }
        else
        {
            // Before Android Q, writing to shared storage needs WRITE_EXTERNAL_STORAGE; the copy
            // only happens after that permission is granted.
            Helper.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "Need external storage access for saving video to gallery",
                    new IPermissionRequestCallback() {

                        @Override
                        public void onPermissionGrant() {
                            String directoryPath = Helper.getRecordingsFolder(context, true);
                            new File(directoryPath).mkdirs();

                            File original = new File(mRecordingPath);
                            // The .mp4 extension is added only on this branch; on the MediaStore
                            // branch the display name is used as given.
                            File destinationFile = new File(directoryPath + "/" + updatedFileName + ".mp4");
                            Helper.copyFile(original, destinationFile);
                            // A media scan makes the copied file visible in the gallery.
                            Helper.scanMedia(context, destinationFile.getAbsolutePath());

                            // Return the recorded full video path
                            listener.OnSaveSuccess(destinationFile.getAbsolutePath());
                        }

                        @Override
                        public void onPermissionDeny() {
                            listener.OnSaveFailed(Error.PERMISSION_UNAVAILABLE,
                                    "Need external storage permission for saving video to gallery");
                        }
                    });
        }
    }

    /**
     * Sets recorder state and notifies the state change listener
     */
    private void setState(RecorderState state) {
        RecorderState prevState = mState;
        mState = state;
        // Listeners are notified only when the state actually changes, so a repeated setState with
        // the same value does nothing.
        if (state != prevState) {
            if (mStateChangeListener != null) {
                switch (mState) {
                    case Prepare:
                        mStateChangeListener.OnPrepare();
                        break;
                    case Pause:
                        mStateChangeListener.OnPause();
                        break;
                    case Record:
                        mStateChangeListener.OnRecord();
                        break;
                    case Stop:
                        mStateChangeListener.OnStop();
                        break;
                    case Invalid:
                        mStateChangeListener.OnInvalid();
                        break;
                    default:
                        // This is reached only if RecorderState gains a value that the switch does
                        // not handle.
                        throw new IllegalStateException("Unexpected state!");
                }
            }
        }
    }
    //---> PRIVATE MEMBERS
    //////////////////////////////////////////////////////////////////////////////////////////

}
