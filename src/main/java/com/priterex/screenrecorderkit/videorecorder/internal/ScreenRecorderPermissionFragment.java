package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IScreenRecorderPermissionRequestCallback;

/**
 * Fragment created for requesting permission as single call in activity.
 */

public class ScreenRecorderPermissionFragment extends Fragment {

    /**
     * This differs from the runtime permission fragment's code, so the two requests are never
     * confused.
     */
    private static final int REQUEST_RECORD_PERMISSION_CODE = 1111;

    private MediaProjectionManager mProjectionManager;
    private IScreenRecorderPermissionRequestCallback mListener;

    public void finish() {
        mProjectionManager = null;
        getActivity().getFragmentManager().beginTransaction()
                .remove(this).commit();
    }

    /**
     * The capture prompt is raised as soon as the fragment is attached, when getActivity is
     * already non-null. A retained fragment attached again to a recreated activity (on rotation)
     * still has its prompt open, so it does not ask again.
     */
    private void onContextAttached(Context context) {
        if (mProjectionManager == null)
            requestRecordingPermission();
    }

    public static void requestScreenRecordingPermissionFragment(Activity activity, IScreenRecorderPermissionRequestCallback listener) {
        ScreenRecorderPermissionFragment fragment = new ScreenRecorderPermissionFragment();
        // Retained, so the fragment and its listener outlive the activity being recreated while
        // the prompt shows, and the user's answer still reaches the caller.
        fragment.setRetainInstance(true);
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(android.R.id.content, fragment);
        // The listener is set after add but before commit. The transaction runs later, so the
        // listener is in place before onAttach triggers the request.
        fragment.setListener(listener);
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RECORD_PERMISSION_CODE) {
            // Only RESULT_OK grants. The returned Intent is what the recorder later hands to the
            // service to start capture.
            if (resultCode == Activity.RESULT_OK) {
                if (mListener != null) {
                    mListener.onScreenRecordingPermissionGranted(data);
                }
            } else {
                if (mListener != null) {
                    mListener.onScreenRecordingPermissionDenied(
                            Error.PERMISSION_UNAVAILABLE,
                            "Screen recording permission denied by the user");
                }
            }
            // The fragment removes itself after either outcome for its own request code. Results
            // for other codes leave it attached.
            finish();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onContextAttached(activity);
    }

    /**
     * Requests the screen recording.
     */
    public void requestRecordingPermission(){
        // The projection manager is looked up on each request and released again in finish.
        mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(
                mProjectionManager.createScreenCaptureIntent(),
                REQUEST_RECORD_PERMISSION_CODE, null);
    }

    /**
     * Sets the listener for screen recording service request callback listener.
     * @param listener : User defined listener for handling callback events.
     */
    public void setListener(IScreenRecorderPermissionRequestCallback listener){
        mListener = listener;
    }

}
