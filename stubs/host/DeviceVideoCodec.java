package host;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's codec list (the host's part under Robolectric, which has no codecs):
 * registers the "video/mp4v-es" encoder whose capabilities RecorderProfile reads.
 */
public class DeviceVideoCodec {
    public static final String MIME_TYPE = "video/mp4v-es";

    public static void install() {
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MIME_TYPE, 1920, 1080))
                .setIsEncoder(true)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.video.encoder.mp4v-es")
                .setIsEncoder(true)
                .setCapabilities(capabilities)
                .build());
    }
}
