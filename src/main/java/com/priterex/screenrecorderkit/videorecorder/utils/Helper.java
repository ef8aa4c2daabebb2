package com.priterex.screenrecorderkit.videorecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;

import androidx.core.content.FileProvider;

import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.internal.PermissionRequestFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Screen, storage, permission and sharing helpers shared by the recorder classes.
 */

public class Helper {
    private static final String TAG = "Helper";

    /**
     * Returns the real size of the default display in pixels, system bars included.
     */
    public static Point getRawScreenSize(Context context) {
        Point size = new Point();
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        return size;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Returns the folder for recordings: the app's own movies folder where recordings are written,
     * or, when isPublic, the application's folder under the public Movies folder.
     */
    public static String getRecordingsFolder(Context context, boolean isPublic) {
        if (isPublic) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    + "/" + getApplicationName(context);
        }
        return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }

    /**
     * Creates the missing parent folders of the file path.
     */
    public static void makePathValid(String filePath) {
        File parent = new File(filePath).getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "Could not create folder " + parent);
        }
    }

    /**
     * Removes the file's media-store entry, then the file itself if it is still there.
     */
    public static void deleteFileFromMediaStore(Context context, File file) {
        Uri filesUri = MediaStore.Files.getContentUri("external");
        context.getContentResolver().delete(filesUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Could not delete " + file);
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for one permission through PermissionRequestFragment; the reason is logged with the
     * request.
     */
    public static void requestPermission(Context context, String permission, String reason, IPermissionRequestCallback callback) {
        Log.d(TAG, "Requesting " + permission + ": " + reason);
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(permission);
        PermissionRequestFragment.requestPermissions(context, permissions, callback);
    }

    public static String getFileProviderAuthoityName(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * Opens the share sheet for the video, with the text and subject.
     */
    public static void shareVideo(Context context, String path, String text, String subject) {
        Uri uri = FileProvider.getUriForFile(context, getFileProviderAuthoityName(context), new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void copyFile(File source, File destination) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.e(TAG, "Copying " + source + " failed", e);
        }
    }

    /**
     * Asks the media scanner to add the file to the gallery.
     */
    public static void scanMedia(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
