package com.priterex.screenrecorderkit.videorecorder;

import android.app.Activity;

import androidx.core.content.FileProvider;

import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IActionCompleteListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderStateChangeListener;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.DeviceVideoCodec;
import host.MainThread;
import host.RecordingServiceBinding;
import host.ScreenCaptureConsent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's side of the tests: an activity, the host's stand-ins, and listeners that write each
 * event they get into {@link #events}, as "listener:OnSuccess" or "listener:CODE".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecorderTestBase {
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    protected final VideoRecorderSettings settings = new VideoRecorderSettings();
    protected Activity activity;
    protected VideoRecorder recorder;
    protected ScreenRecordingService service;

    @Before
    public void setUpHost() {
        activity = Robolectric.setupActivity(Activity.class);
        DeviceVideoCodec.install();
        service = RecordingServiceBinding.install(activity.getApplication());
    }

    @After
    public void resetRecorder() {
        ReflectionHelpers.setStaticField(VideoRecorder.class, "INSTANCE", null);
        // FileProvider keeps its roots by authority, and each test has its own folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The recorder as the game creates it, with every listener set; settings are read once here. */
    protected VideoRecorder recorder() {
        recorder = VideoRecorder.getInstance(activity, settings);
        recorder.setStateChangeListener(new IRecorderStateChangeListener() {
            public void OnPrepare() { events.add("state:OnPrepare"); }
            public void OnRecord() { events.add("state:OnRecord"); }
            public void OnPause() { events.add("state:OnPause"); }
            public void OnStop() { events.add("state:OnStop"); }
            public void OnInvalid() { events.add("state:OnInvalid"); }
        });
        recorder.setOnErrorListener((code, message) -> events.add("error:" + code));
        recorder.setAvailabilityListener(path -> events.add("available:" + path));
        return recorder;
    }

    protected IActionCompleteListener listener(String name) {
        return new IActionCompleteListener() {
            public void OnSuccess() { events.add(name + ":OnSuccess"); }
            public void OnFailure(String code, String message) { events.add(name + ":" + code); }
        };
    }

    protected void awaitEvent(String event) {
        assertTrue("no " + event + " in " + events, MainThread.runUntil(() -> events.contains(event)));
    }

    /** Starts a recording, with the player accepting the screen-capture prompt, and waits for it. */
    protected void startRecording() {
        recorder.startRecording(listener("start"));
        assertTrue(MainThread.runUntil(() -> ScreenCaptureConsent.answer(activity, true)));
        awaitEvent("start:OnSuccess");
    }

    /** A finished recording: started, stopped, and reported available; returns its path. */
    protected String recordAndStop() {
        startRecording();
        recorder.stopRecording(listener("stop"));
        assertTrue(MainThread.runUntil(recorder::isRecordingAvailable));
        awaitEvent("stop:OnSuccess");
        assertTrue(MainThread.runUntil(shadowOf(service)::isStoppedBySelf));
        return events.stream().filter(e -> e.startsWith("available:")).findFirst().get().substring("available:".length());
    }
}
