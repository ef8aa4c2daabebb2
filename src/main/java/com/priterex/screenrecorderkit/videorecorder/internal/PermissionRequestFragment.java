package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.util.ArrayList;

/**
 * Fragment created for requesting permission as single call in activity.
 */

public class PermissionRequestFragment extends Fragment {

    private static final int PERMISSIONS_REQUEST_CODE = 1112;
    private static final String PERMISSION_LIST = "PERMISSION_LIST";
    private IPermissionRequestCallback mListener;

    /**
     * Accessible  method to request permissions in activity context.
     * @param context : Activity context.
     * @param permissionList : Permissions list to be granted.
     * @param listener : Callback listener.
     */
    public static void requestPermissions(Context context, ArrayList<String> permissionList, IPermissionRequestCallback listener){
        // Below Android 6 there are no runtime permissions, and an empty list needs nothing.
        // Either way the grant is reported at once and no fragment is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissionList.size() == 0) {
            if (listener != null) {
                listener.onPermissionGrant();
            }
        } else {
            PermissionRequestFragment fragment = new PermissionRequestFragment();
            fragment.setListener(listener);
            // context must be an Activity, or this cast throws.
            Activity activity = (Activity) context;
            Bundle bundle = new Bundle();
            // The permissions travel in the arguments bundle, which the fragment manager keeps.
            // The listener is only a field, set before the commit.
            bundle.putStringArray(PERMISSION_LIST, permissionList.toArray(new String[permissionList.size()]));
            fragment.setArguments(bundle);
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            // Container id 0 adds the fragment without a view; it exists only to receive the
            // permission result.
            ft.add(0, fragment);
            ft.commit();

        }
    }

    /**
     * An empty result array counts as denial, as does any single permission not granted.
     */
    private boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void finish() {
        // The listener is cleared before removal, so no callback fires after finish.
        mListener = null;
        getActivity().getFragmentManager().beginTransaction()
                .remove(this).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissionList = getArguments().getStringArray(PERMISSION_LIST);
        // If everything is already granted, the grant is reported and the fragment removes itself
        // without prompting.
        if (!Helper.hasPermissions(getActivity(), permissionList)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionList, PERMISSIONS_REQUEST_CODE);
            }
        } else {
            if (mListener != null) {
                mListener.onPermissionGrant();
            }
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {
                if (verifyPermissions(grantResults)) {
                    if (mListener != null) {
                        mListener.onPermissionGrant();
                    }
                } else {

                    if (mListener != null) {
                        mListener.onPermissionDeny();
                    }
                }
                // The fragment is removed after either outcome, so each request reports exactly
                // once.
                finish();
            }
        }
    }

    /**
     * Sets the callback for listening to the permission request state.
     * @param listener : Permission request callback handler.
     */
    public void setListener(IPermissionRequestCallback listener){
        mListener = listener;
    }

}
