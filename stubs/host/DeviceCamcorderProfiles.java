package host;

import android.media.CamcorderProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

/**
 * Stand-in for the device's camcorder profiles (the host's part under Robolectric, which returns
 * null for a missing quality): as on a device, asking a camera for a quality it lacks throws.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
@Implements(CamcorderProfile.class)
public class DeviceCamcorderProfiles extends ShadowCamcorderProfile {

    @Implementation
    protected static CamcorderProfile get(int cameraId, int quality) {
        if (!hasProfile(cameraId, quality)) {
            throw new RuntimeException("Error retrieving camcorder profile params");
        }
        return ShadowCamcorderProfile.get(cameraId, quality);
    }
}
