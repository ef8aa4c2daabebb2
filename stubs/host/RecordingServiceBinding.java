package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's service binding (the host's part: Robolectric creates no bound
 * service): creates ScreenRecordingService and hands its binder to every bindService for it.
 */
public class RecordingServiceBinding {

    public static ScreenRecordingService install(Application application) {
        ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class).create().get();
        Intent intent = new Intent(application, ScreenRecordingService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, ScreenRecordingService.class), service.onBind(intent));
        return service;
    }
}
