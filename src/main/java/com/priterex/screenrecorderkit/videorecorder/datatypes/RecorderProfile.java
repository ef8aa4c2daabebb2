package com.priterex.screenrecorderkit.videorecorder.datatypes;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.util.Log;
import android.util.Range;

import com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Profile settings required to capture and encode video frames.
 */

public class RecorderProfile {
    /**
     * Keys are the quality values passed to CamcorderProfile.get and read back from
     * CamcorderProfile.quality. Each range is a video bit rate in bits per second that the factor
     * interpolates across.
     */
    private static final Map<Integer, Range<Integer>> bitRateMapping;

    static {
        bitRateMapping = new HashMap<Integer, Range<Integer>>();
        bitRateMapping.put(CamcorderProfile.QUALITY_1080P, new Range<Integer>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_HIGH, new Range<Integer>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_720P, new Range<Integer>(1000000, 4000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_480P, new Range<Integer>(400000, 1200000));
        bitRateMapping.put(CamcorderProfile.QUALITY_LOW, new Range<Integer>(100000, 400000));
    }

    public int width;
    public int height;
    public int videoBitRate;
    public int videoFrameRate;
    public int profileQuality;

    /**
     * Gets the camcorder profile based on the user selected type.
     * @param type Profile type.
     * @return Returns corresponding camcorder profile.
     */
    private static CamcorderProfile getCamCorderProfile(VideoQualityType type) {
        try {
            switch (type) {
                case QUALITY_MATCH_SCREEN_SIZE:
                case QUALITY_1080P:
                    CamcorderProfile profile1080p = CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P) ? CamcorderProfile.get(CamcorderProfile.QUALITY_1080P) : null;
                    if (profile1080p != null) {
                        return profile1080p;
                    }
                case QUALITY_720P:
                    CamcorderProfile profile720p = CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P) ? CamcorderProfile.get(CamcorderProfile.QUALITY_720P) : null;
                    if (profile720p != null) {
                        return profile720p;
                    }
                case QUALITY_480P:
                    CamcorderProfile profile480p = CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P) ? CamcorderProfile.get(CamcorderProfile.QUALITY_480P) : null;
                    if (profile480p != null) {
                        return profile480p;
                    }
                default:
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        } catch (Exception exception) {
            Log.e("Recorder Profile", exception.getMessage());
            return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }
    }

    /**
     * Gets the bitrate value based on the user selected bitrate factor value.
     * @param videoQuality : Video quality value.
     * @param defaultBitRate : Default bitrate for the selected camcorder profile type.
     * @param factor : Bitrate factor.
     * @return Returns the interpolated bitrate, or the default bitrate if none is mapped.
     */
    private static int getPreferredBitRate(int videoQuality, int defaultBitRate, float factor) {
        if(factor < 0.0f){
            // Invalid bit rate factor. using default bit rate
            return defaultBitRate;
        }
        Range<Integer> range = bitRateMapping.get(videoQuality);
        if (range == null) {
            return defaultBitRate;
        }
        return (int) (range.getLower() + (range.getUpper() - range.getLower()) * factor);
    }

    /**
     * Gets the profile corresponding to preferredProfileType.
     * @param context : Application context
     * @param preferredProfileType : Preferred profile type
     * @param preferredBitrateFactor : Preferred bitrate factor to be used with camcorder profile
     * @return Returns profile object corresponding to the preferredProfileType.
     */
    public static RecorderProfile getRecorderProfile(Context context, VideoQualityType preferredProfileType, float preferredBitrateFactor) {

        try {
            MediaCodec codec = MediaCodec.createEncoderByType("video/mp4v-es");
            String[] supportedTypes = codec.getCodecInfo().getSupportedTypes();
            System.out.println("Supported media types : " + Arrays.toString(supportedTypes));
            MediaCodecInfo.CodecCapabilities capabilities;
            try{
                capabilities = codec.getCodecInfo().getCapabilitiesForType("video/mp4v-es");
            }catch (Exception e){
                Log.w("Recording profile", "Failed fetching mp4 capability! Using Mpeg2");
                capabilities = codec.getCodecInfo().getCapabilitiesForType("video/mpeg2");
            }
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
            Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
            Log.d("Recording profile", "Width ["+widthRange.getLower()+" , "+widthRange.getUpper()+"]");
            Log.d("Recording profile", "Height ["+heightRange.getLower()+" , "+heightRange.getUpper()+"]");
            codec.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        CamcorderProfile camCorderProfile = getCamCorderProfile(preferredProfileType);
        Log.d("Recorder Profile", "Preferred Type : " + preferredProfileType);
        RecorderProfile recorderProfile = new RecorderProfile();
        Point screenSize = Helper.getRawScreenSize(context);
        boolean isLandscape = Helper.isLandscape(context);
        if (camCorderProfile != null) {
            Log.d("Recorder Profile", "Camcorder profile : " + camCorderProfile.quality);
            // In portrait the camcorder width and height are swapped, so both sizes share the
            // screen's orientation before they are compared.
            int requiredVideoWidth = isLandscape ? camCorderProfile.videoFrameWidth : camCorderProfile.videoFrameHeight;
            int requiredVideoHeight = isLandscape ? camCorderProfile.videoFrameHeight : camCorderProfile.videoFrameWidth;

            // Screen-size mode ignores the profile dimensions entirely and takes only its bit rate
            // and frame rate.
            if (preferredProfileType == VideoQualityType.QUALITY_MATCH_SCREEN_SIZE) {
                recorderProfile.width = screenSize.x;
                recorderProfile.height = screenSize.y;
            } else {

                Log.d("RecorderProfile", "Bit rate : " + camCorderProfile.audioBitRate + " Sample Rate : " + camCorderProfile.audioSampleRate + " Channels : " + camCorderProfile.audioChannels);
                // The native screen size is used only when the profile covers it in both
                // dimensions; otherwise the profile size wins. For example, a 1080x2340 portrait
                // screen with a 1920x1080 profile compares against 1080x1920. Since 1920 < 2340,
                // the result is 1080x1920.
                if (requiredVideoWidth >= screenSize.x && requiredVideoHeight >= screenSize.y) {
                    recorderProfile.width = screenSize.x;
                    recorderProfile.height = screenSize.y;
                    Log.d("RecorderProfile", "Setting the screen size : " + screenSize.x + "   " + screenSize.y);
                } else {
                    recorderProfile.width = requiredVideoWidth;
                    recorderProfile.height = requiredVideoHeight;
                }


            }

            // This uses the quality of the profile actually found, which after fallback can be
            // lower than the one requested.
            recorderProfile.videoBitRate = getPreferredBitRate(camCorderProfile.quality, camCorderProfile.videoBitRate, preferredBitrateFactor);
            recorderProfile.videoFrameRate = camCorderProfile.videoFrameRate;
            recorderProfile.profileQuality = camCorderProfile.quality;

        } else {
            // Fixed fallback settings. A profileQuality of -1 marks that no camcorder profile
            // backed them.
            Log.e("RecorderProfile", "Didn't find any camcorder profiles. Setting default settings");

            recorderProfile.width = screenSize.x;
            recorderProfile.height = screenSize.y;
            recorderProfile.videoBitRate = 4000000;
            recorderProfile.videoFrameRate = 30;
            recorderProfile.profileQuality = -1;
        }
        return recorderProfile;
    }

    @Override
    public String toString() {
        return "Width : "+width+" "+ "Height : "+ height+ " Bitrate : "+ videoBitRate + " FrameRate : "+videoFrameRate;
    }
}
