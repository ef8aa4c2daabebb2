/*
 * Drives the recorder through its life cycle from the game's side: preparing with microphone
 * permission and screen-capture consent, then starting, pausing, resuming, stopping, discarding
 * and flushing. It also covers refusals, actions called out of order, a bad quality setting, an
 * activity recreated while the consent shows, and a projection the system ends. Each test calls
 * recorder() from the base class and answers the permission dialog and consent prompt through the
 * host helpers. It then checks the shared events list and the recorder's state queries. Where the
 * events are compared with assertEquals, both which listeners fire and their order are checked.
 */
package com.priterex.screenrecorderkit.videorecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IActionCompleteListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderStateChangeListener;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.MainThread;
import host.MediaStoreProvider;
import host.PermissionDialog;
import host.ScreenCaptureConsent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoRecorderTest extends RecorderTestBase {

    @Test
    public void canRecord() {
        // On the device the base class sets up, canRecord is true.
        assertTrue(recorder().canRecord());
    }

    @Test
    public void prepareAsksMicrophoneThenScreenCapture() {
        settings.enableMicrophone = true;
        recorder().prepareRecording(listener("prepare"));
        // The permission dialog is answered first, and only then the consent prompt, because
        // enableMicrophone is set.
        assertTrue(MainThread.runUntil(() -> PermissionDialog.answer(activity, true)));
        assertTrue(MainThread.runUntil(() -> ScreenCaptureConsent.answer(activity, true)));
        awaitEvent("prepare:OnSuccess");

        // Prepared: the start goes to the service without another prompt.
        recorder.startRecording(listener("start"));
        // No prompt is answered here: the consent kept by prepare is enough for start to succeed.
        awaitEvent("start:OnSuccess");
    }

    @Test
    public void prepareFailsWhenMicrophoneOrScreenCaptureIsRefused() {
        settings.enableMicrophone = true;
        recorder().prepareRecording(new IActionCompleteListener() {
            public void OnSuccess() { events.add("prepare:OnSuccess"); }
            public void OnFailure(String code, String message) { events.add("prepare:" + code + " " + message); }
        });
        assertTrue(MainThread.runUntil(() -> PermissionDialog.answer(activity, false)));
        // Refusing the microphone fails prepare with PERMISSION_UNAVAILABLE and this message, with
        // no consent prompt answered.
        awaitEvent("prepare:" + Error.PERMISSION_UNAVAILABLE + " Micorphone permission is not available.");

        // Since the refusal granted nothing, a second prepare asks for the microphone again;
        // refusing the consent prompt then fails it with the same code.
        recorder.prepareRecording(listener("prepare again"));
        assertTrue(MainThread.runUntil(() -> PermissionDialog.answer(activity, true)));
        assertTrue(MainThread.runUntil(() -> ScreenCaptureConsent.answer(activity, false)));
        awaitEvent("prepare again:" + Error.PERMISSION_UNAVAILABLE);
    }

    @Test
    public void storedConsentIsReusedOnlyBeforeAndroid14Rules() {
        recorder().prepareRecording(listener("first"));
        assertTrue(MainThread.runUntil(() -> ScreenCaptureConsent.answer(activity, true)));
        awaitEvent("first:OnSuccess");

        // Targeting Android 14 on Android 14 or later: each capture needs a fresh consent.
        recorder.prepareRecording(listener("second"));
        assertTrue(MainThread.runUntil(() -> ScreenCaptureConsent.answer(activity, true)));
        awaitEvent("second:OnSuccess");

        // An app targeting an earlier version reuses the stored consent without asking; the old
        // state is flushed on the caller's thread first, so no flush can follow the success.
        activity.getApplicationInfo().targetSdkVersion = 33;
        // With targetSdkVersion 33, below Android 14's 34, MediaProjectionUtility.isTokenReusable
        // returns true for the stored consent, so the third prepare needs no prompt.
        List<Thread> flushedOn = new ArrayList<Thread>();
        recorder.setStateChangeListener(new IRecorderStateChangeListener() {
            public void OnPrepare() { }
            public void OnRecord() { }
            public void OnPause() { }
            public void OnStop() { }
            // Records the thread of each OnInvalid, the state change a flush reports, as
            // flushClearsTheRecording shows.
            public void OnInvalid() { flushedOn.add(Thread.currentThread()); }
        });
        recorder.prepareRecording(listener("third"));
        awaitEvent("third:OnSuccess");
        // Exactly one entry, on the test's own thread: the flush ran once, synchronously inside
        // prepareRecording.
        assertEquals(Arrays.asList(Thread.currentThread()), flushedOn);
        // answer returns false when no consent prompt is waiting, so none was shown.
        assertFalse(ScreenCaptureConsent.answer(activity, true));
    }

    @Test
    public void rotationWhileTheConsentShowsAsksOnceAndAnswersTheCaller() {
        // Builds its own activity controller so the activity can be recreated as on rotation; the
        // recorder is then created against this activity.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        recorder().prepareRecording(listener("prepare"));
        // Waits until the consent prompt has been started for result, and keeps its intent to
        // reply to later.
        assertTrue(MainThread.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;

        activity = game.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated activity shows no second prompt, even after the main looper has run
        // everything pending.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // The result reaches the new activity, yet the listener passed before recreation still
        // gets the success.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, ScreenCaptureConsent.token());
        awaitEvent("prepare:OnSuccess");
    }

    @Test
    public void startRecordsIntoTheRecordingsFolder() throws Exception {
        recorder();
        startRecording();

        assertTrue(events.contains("state:OnRecord"));
        // The recording runs in ScreenRecordingService, started as a foreground service whose
        // notification carries a small icon.
        assertEquals(ScreenRecordingService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        assertTrue(recorder.isRecording());
        assertTrue(recorder.isRecordingOrPaused());
        // Recording, but nothing is available yet: that only comes after a stop.
        assertFalse(recorder.isRecordingAvailable());
        // Exactly one file in the app's private recordings folder, named by digits plus ".mp4" and
        // already holding data while recording.
        File[] files = new File(Helper.getRecordingsFolder(activity, false)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d+\\.mp4"));
        assertTrue(Files.size(files[0].toPath()) > 0);
    }

    @Test
    public void prepareAndStartWhileRecordingFail() {
        recorder();
        startRecording();
        // Clearing the events leaves only the answers to the two calls below.
        events.clear();

        recorder.prepareRecording(listener("prepare"));
        recorder.startRecording(listener("start"));
        // Both fail at once with RECORDING_IN_PROGRESS, and only start also reaches the error
        // listener; the running recording is untouched.
        assertEquals(Arrays.asList("prepare:" + Error.RECORDING_IN_PROGRESS, "start:" + Error.RECORDING_IN_PROGRESS,
                "error:" + Error.RECORDING_IN_PROGRESS), events);
        assertTrue(recorder.isRecording());
    }

    @Test
    public void startFailureReachesStartAndErrorListeners() {
        settings.videoQuality = 4; // no such VideoQualityType
        recorder().startRecording(listener("start"));
        // The bad quality only surfaces after the consent is granted; it reaches both the error
        // and start listeners as UNKNOWN, and the service then stops itself.
        assertTrue(MainThread.runUntil(() -> ScreenCaptureConsent.answer(activity, true)));
        awaitEvent("error:" + Error.UNKNOWN);
        assertTrue(events.contains("start:" + Error.UNKNOWN));
        assertFalse(recorder.isRecording());
        assertTrue(MainThread.runUntil(shadowOf(service)::isStoppedBySelf));
    }

    @Test
    public void pauseAndResume() {
        recorder();
        startRecording();

        recorder.pauseRecording(listener("pause"));
        // Pause answers synchronously: the state change and success are already logged when
        // pauseRecording returns.
        assertTrue(events.containsAll(Arrays.asList("state:OnPause", "pause:OnSuccess")));
        assertFalse(recorder.isRecording());
        // Paused counts as recording-or-paused but not as recording.
        assertTrue(recorder.isRecordingOrPaused());

        events.clear();
        recorder.resumeRecording(listener("resume"));
        // Resume reports exactly OnRecord and then success.
        assertEquals(Arrays.asList("state:OnRecord", "resume:OnSuccess"), events);
        assertTrue(recorder.isRecording());

        // A paused recording stops without a failure.
        recorder.pauseRecording(listener("pause"));
        events.clear();
        recorder.stopRecording(listener("stop"));
        awaitEvent("stop:OnSuccess");
        // Stopping from pause must not take the nothing-recording path that
        // actionsWithNothingRecordingFail shows.
        assertFalse(events.contains("stop:" + Error.ACTIVE_RECORDING_UNAVAILABLE));
    }

    @Test
    public void stopReportsTheRecording() {
        recorder();
        // recordAndStop waits for the availability event, the stop success and the service
        // stopping itself, and returns the available path.
        String path = recordAndStop();

        assertTrue(events.contains("state:OnStop"));
        assertTrue(new File(path).isFile());
        // The path lies directly under the private recordings folder, not the public Movies one.
        assertTrue(path.startsWith(Helper.getRecordingsFolder(activity, false) + "/"));
        assertTrue(recorder.isRecordingAvailable());
        // After stop the recording is available and the recorder is neither recording nor paused.
        assertFalse(recorder.isRecordingOrPaused());
    }

    @Test
    public void aProjectionStoppedByTheSystemEndsTheRecording() throws Exception {
        recorder();
        startRecording();

        // Ending the projection from outside the recorder finishes the recording as stop would:
        // OnStop, an available file and the service stopping itself.
        ScreenCaptureConsent.stopProjection();
        awaitEvent("state:OnStop");
        assertTrue(MainThread.runUntil(recorder::isRecordingAvailable));
        assertTrue(MainThread.runUntil(shadowOf(service)::isStoppedBySelf));
    }

    @Test
    public void actionsWithNothingRecordingFail() {
        recorder();
        recorder.pauseRecording(listener("pause"));
        recorder.resumeRecording(listener("resume"));
        // With nothing recording, pause and resume fail only on their own listeners, with no state
        // or error event.
        assertEquals(Arrays.asList("pause:" + Error.ACTIVE_RECORDING_UNAVAILABLE,
                "resume:" + Error.ACTIVE_RECORDING_UNAVAILABLE), events);

        // Stop and discard report once, without asking the controller.
        events.clear();
        recorder.stopRecording(listener("stop"));
        // Stop still reports OnStop before failing, then also tells the error listener; discard
        // below reports only to its own listener.
        assertEquals(Arrays.asList("state:OnStop", "stop:" + Error.ACTIVE_RECORDING_UNAVAILABLE,
                "error:" + Error.ACTIVE_RECORDING_UNAVAILABLE), events);
        events.clear();
        recorder.discardRecording(listener("discard"));
        assertEquals(Arrays.asList("discard:" + Error.ACTIVE_RECORDING_UNAVAILABLE), events);
    }

    @Test
    public void discardDeletesTheRecording() {
        // As on a device, the app's files lie on external storage: flush goes through the media store.
        MediaStoreProvider.install();
        // Points external storage at the parent of the public Movies folder, so the app's
        // recordings folder lies on it.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile().toPath());
        recorder();
        startRecording();
        // The file being written, taken before discard; discard acts on a recording still in
        // progress.
        File recording = new File(Helper.getRecordingsFolder(activity, false)).listFiles()[0];

        recorder.discardRecording(listener("discard"));
        awaitEvent("discard:OnSuccess");
        assertFalse(recording.exists());
        // The file is gone and the service stopped itself, and the recorder reports OnInvalid
        // instead of OnStop.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(events.contains("state:OnInvalid"));
        assertFalse(recorder.isRecordingOrPaused());
    }

    @Test
    public void flushClearsTheRecording() {
        recorder();
        recordAndStop();

        // Flush acts at once: the checks follow with no waiting.
        recorder.flush();
        assertFalse(recorder.isRecordingAvailable());
        assertTrue(events.contains("state:OnInvalid"));
    }
}
