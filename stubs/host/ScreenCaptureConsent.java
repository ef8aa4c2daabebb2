package host;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's screen-capture consent dialog and its media-projection service (the
 * host's part: Robolectric has neither). It answers the consent request that the activity started:
 * granted is RESULT_OK with a projection token, as the system returns it; refused is
 * RESULT_CANCELED. It can also stop the projection, as the system does.
 */
public class ScreenCaptureConsent {
    /** The app's side of the last projection started, through which the system tells of a stop. */
    private static IMediaProjectionCallback started;

    /** Answers the pending consent request; false when none was asked. */
    public static boolean answer(Activity activity, boolean granted) {
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadowActivity.peekNextStartedActivityForResult();
        Intent consentIntent = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        if (request == null || !consentIntent.filterEquals(request.intent)) {
            return false;
        }
        shadowActivity.getNextStartedActivityForResult();
        shadowActivity.receiveResult(request.intent,
                granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, granted ? token() : null);
        return true;
    }

    /** Stops the running projection as the system does when the user ends the capture. */
    public static void stopProjection() throws RemoteException {
        started.onStop();
    }

    /** The consent's result: an Intent holding a binder for the projection. */
    public static Intent token() {
        Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    if (method.getName().equals("start")) {
                        started = (IMediaProjectionCallback) args[0];
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    return type.isPrimitive() && type != void.class ? 0 : null;
                });
        binder.attachInterface((IMediaProjection) projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }
}
