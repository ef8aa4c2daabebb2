/*
 * Checks how RecorderProfile.getRecorderProfile picks the recording size, bit rate, frame rate and
 * camcorder quality from the requested VideoQualityType, the bit-rate factor, the screen and the
 * camcorder profiles of camera 0. The xxhdpi qualifier makes the 360x640 dp screen 1080x1920
 * pixels. Each test registers profiles through deviceHas or addProfile, whose values make every
 * result traceable: bit rate 10000000 plus the CamcorderProfile key, 24 fps, and a 16:9 size from
 * the key's width.
 */
package com.priterex.screenrecorderkit.videorecorder.datatypes;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import host.DeviceVideoCodec;

import static com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType.QUALITY_1080P;
import static com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType.QUALITY_480P;
import static com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType.QUALITY_720P;
import static com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType.QUALITY_MATCH_SCREEN_SIZE;
import static org.junit.Assert.assertEquals;

/** A 1080x1920 portrait screen, and the device's camcorder profiles that each test gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class RecorderProfileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUpDevice() {
        DeviceVideoCodec.install();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as a back camera; every profile below is added for camera 0.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Adds a back-camera profile: 1080P 1920x1080, 720P 1280x720, 480P 720x480, LOW 176x144. */
    private static void addProfile(int key, int quality) {
        // Height is width*9/16, so 1080P gives 1920x1080 and 720P gives 1280x720.
        int width = key == CamcorderProfile.QUALITY_1080P ? 1920 : key == CamcorderProfile.QUALITY_720P ? 1280
                : key == CamcorderProfile.QUALITY_480P ? 720 : 176;
        // Bit rate is 10000000 plus the key, so 480P (4) gives 10000004, 720P (5) 10000005 and
        // 1080P (6) 10000006; quality is passed apart from the key so a key can report another
        // quality.
        ShadowCamcorderProfile.addProfile(0, key, ShadowCamcorderProfile.createProfile(0, quality,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 10000000 + key, 24,
                width, width * 9 / 16, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
    }

    /**
     * Registers each quality under its own key.
     */
    private static void deviceHas(int... qualities) {
        for (int quality : qualities) {
            addProfile(quality, quality);
        }
    }

    private RecorderProfile profile(VideoQualityType type, float factor) {
        return RecorderProfile.getRecorderProfile(context, type, factor);
    }

    private static void assertProfile(int width, int height, int bitRate, int frameRate, int quality, RecorderProfile profile) {
        // Joins all five fields into one string, so a mismatch shows every field.
        assertEquals(width + "x" + height + " " + bitRate + " " + frameRate + " " + quality, profile.width + "x"
                + profile.height + " " + profile.videoBitRate + " " + profile.videoFrameRate + " " + profile.profileQuality);
    }

    @Test
    public void withoutCamcorderProfilesTheScreenAndDefaultsAreUsed() {
        ShadowCamera.clearCameraInfo();
        // With no camera no profile applies: the 1080x1920 screen, 4000000 bits per second, 30 fps
        // and quality -1, even with factor 0.5.
        assertProfile(1080, 1920, 4000000, 30, -1, profile(QUALITY_720P, 0.5f));
    }

    @Test
    public void matchScreenSizeTakesTheScreenWithTheProfilesRates() {
        deviceHas(CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_720P);
        // The 720P profile, the higher of the two, supplies rates and quality, while the size is
        // the full 1080x1920 screen.
        assertProfile(1080, 1920, 10000005, 24, 5, profile(QUALITY_MATCH_SCREEN_SIZE, -1f));
    }

    @Test
    public void missingQualitiesFallBackToLowerProfiles() {
        deviceHas(CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_480P);
        // Neither 1080P nor 720P exists, so both requests fall to 480P (key 4).
        assertEquals(4, profile(QUALITY_1080P, -1f).profileQuality);
        assertEquals(4, profile(QUALITY_720P, -1f).profileQuality);
        ShadowCamcorderProfile.reset();
        deviceHas(CamcorderProfile.QUALITY_LOW);
        // With only LOW left, 480P falls to LOW (key 0).
        assertEquals(0, profile(QUALITY_480P, -1f).profileQuality);
    }

    @Test
    public void theScreenSizeIsUsedOnlyWhereTheProfileCoversIt() {
        deviceHas(CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P);
        // 1080P's 1920x1080 covers the 1080x1920 screen turned sideways, so the screen size is
        // kept; 720P's 1280x720 does not, so its own size is used, turned to portrait as 720x1280.
        assertProfile(1080, 1920, 10000006, 24, 6, profile(QUALITY_1080P, -1f));
        assertProfile(720, 1280, 10000005, 24, 5, profile(QUALITY_720P, -1f));

        RuntimeEnvironment.setQualifiers("+land");
        // In landscape the same profiles give the sizes with width and height swapped.
        assertProfile(1920, 1080, 10000006, 24, 6, profile(QUALITY_1080P, -1f));
        assertProfile(1280, 720, 10000005, 24, 5, profile(QUALITY_720P, -1f));
    }

    @Test
    public void theFactorInterpolatesTheMappedBitRateRange() {
        deviceHas(CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_1080P);
        // Factor 0.5 takes the middle of the range mapped to 1080P, 6000000, instead of the
        // profile's 10000006.
        assertEquals(6000000, profile(QUALITY_1080P, 0.5f).videoBitRate);

        // A device whose 1080P profile reports 2160P, which has no mapped range.
        ShadowCamcorderProfile.reset();
        // The 1080P key now reports quality 2160P (8); with no range mapped to it, the profile's
        // 10000006 stands despite the factor.
        addProfile(CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_2160P);
        assertEquals(10000006, profile(QUALITY_1080P, 0.5f).videoBitRate);
    }
}
