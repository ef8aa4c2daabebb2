/*
 * Runs a screen recorder through a game's whole session under Robolectric. It sets up the device
 * side (a codec, a bound recording service and the microphone grant), then configures the
 * recorder. It starts, pauses, resumes and stops a recording, then opens, shares and saves it.
 * Asynchronous steps are awaited with MainThread.runUntil, which idles the main looper until a
 * condition holds. The action listeners add each finished action to the shared answered set so
 * those waits can end.
 */
package example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.priterex.screenrecorderkit.videorecorder.VideoRecorder;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IActionCompleteListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderStateChangeListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.ISaveRecordingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.DeviceVideoCodec;
import host.MainThread;
import host.RecordingServiceBinding;
import host.ScreenCaptureConsent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a game does: records its screen, then opens, shares and saves the video.
 * Run with: mvn -q test -Dtest=RecorderExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

    @Test
    public void recordOpenShareSave() {
        // The device (host stand-ins in stubs/) and the game's activity; the player allowed the microphone.
        Activity game = Robolectric.setupActivity(Activity.class);
        DeviceVideoCodec.install();
        // Registers the service's binder so that the recorder's bindService call for
        // ScreenRecordingService is answered.
        RecordingServiceBinding.install(game.getApplication());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        VideoRecorderSettings settings = new VideoRecorderSettings();
        settings.enableMicrophone = true;
        settings.videoQuality = 2;
        settings.customBitrateFactor = 0.5f;
        VideoRecorder recorder = VideoRecorder.getInstance(game, settings);
        recorder.setStateChangeListener(new IRecorderStateChangeListener() {
            public void OnPrepare() { print("state: Prepare"); }
            public void OnRecord() { print("state: Record"); }
            public void OnPause() { print("state: Pause"); }
            public void OnStop() { print("state: Stop"); }
            public void OnInvalid() { print("state: Invalid"); }
        });
        recorder.setOnErrorListener((code, message) -> print("error: " + code + " " + message));
        recorder.setAvailabilityListener(path -> print("recording available: " + path));

        print("canRecord: " + recorder.canRecord());
        // The start listener is only called after the consent prompt below is answered.
        recorder.startRecording(listener("start"));
        // The player accepts the system's screen-capture prompt.
        MainThread.runUntil(() -> ScreenCaptureConsent.answer(game, true));
        // Both success and failure add "start", so this ends either way; runUntil gives up after
        // 10 s, and its result is ignored here.
        MainThread.runUntil(() -> answered.contains("start"));

        // These three calls are made back to back without waiting; their results print whenever
        // they arrive.
        recorder.pauseRecording(listener("pause"));
        recorder.resumeRecording(listener("resume"));
        recorder.stopRecording(listener("stop"));
        // Waits for the stopped recording's file; the availability listener prints its path.
        MainThread.runUntil(recorder::isRecordingAvailable);

        recorder.openRecording(listener("open"));
        // Taking the viewer's intent here leaves the share chooser as the next started activity
        // read below.
        print("  viewer: " + shadowOf(game).getNextStartedActivity());
        recorder.shareRecording("My best run", "Game video", listener("share"));
        Intent share = shadowOf(game).getNextStartedActivity();
        // The chooser carries the real share intent in EXTRA_INTENT, and that intent's extras are
        // printed.
        print("  share sheet: " + share + " for " + share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getExtras());
        recorder.saveRecording("best-run", new ISaveRecordingListener() {
            public void OnSaveSuccess(String path) { print("save: saved at " + path); }
            public void OnSaveFailed(String code, String message) { print("save: failed " + code + " " + message); }
        });
        recorder.flush();
    }

    /**
     * A concurrent set, so callbacks adding from other threads are seen by the polling loop.
     */
    private final Set<String> answered = ConcurrentHashMap.newKeySet();

    /**
     * Each action gets its own listener, keyed by name in answered.
     */
    private IActionCompleteListener listener(String action) {
        return new IActionCompleteListener() {
            public void OnSuccess() { print(action + ": success"); answered.add(action); }
            public void OnFailure(String code, String message) { print(action + ": failed " + code + " " + message); answered.add(action); }
        };
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
