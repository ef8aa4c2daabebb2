package host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device's video encoder (the host's part under Robolectric): Robolectric's
 * MediaRecorder keeps its state but writes no file, so on start this writes sample bytes, naming
 * the configured video, at the recording's path, as the encoder would write frames there.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class DeviceEncoder extends ShadowMediaRecorder {

    @Override
    @Implementation
    protected void start() {
        super.start();
        String sample = "sample video " + getVideoWidth() + "x" + getVideoHeight() + " @" + getVideoFrameRate()
                + "fps " + getVideoEncodingBitRate() + "bit/s";
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(sample.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("The encoder could not write " + getOutputPath(), e);
        }
    }
}
