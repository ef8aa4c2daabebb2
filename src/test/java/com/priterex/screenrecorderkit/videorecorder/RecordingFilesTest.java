package com.priterex.screenrecorderkit.videorecorder;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.interfaces.ISaveRecordingListener;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import host.MediaStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingFilesTest extends RecorderTestBase {

    private final ISaveRecordingListener saveListener = new ISaveRecordingListener() {
        public void OnSaveSuccess(String path) { events.add("save:" + path); }
        public void OnSaveFailed(String code, String message) { events.add("save:" + code); }
    };

    @Test
    public void openShowsTheVideoThroughTheFileProvider() throws Exception {
        recorder();
        File recording = new File(recordAndStop());

        recorder.openRecording(listener("open"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/mp4", viewer.getType());
        assertEquals(FileProvider.getUriForFile(activity, Helper.getFileProviderAuthoityName(activity), recording), viewer.getData());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(recording.toPath()), read(viewer.getData()));
        assertTrue(events.contains("open:OnSuccess"));
    }

    @Test
    public void shareSendsTheVideoThroughAChooser() throws Exception {
        recorder();
        File recording = new File(recordAndStop());

        recorder.shareRecording("text", "subject", listener("share"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(Files.readAllBytes(recording.toPath()), read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
        assertTrue(events.contains("share:OnSuccess"));
    }

    @Test
    public void saveCopiesTheVideoIntoTheGallery() throws Exception {
        MediaStoreProvider mediaStore = MediaStoreProvider.install();
        recorder();
        File recording = new File(recordAndStop());

        recorder.saveRecording("best run", saveListener);
        recorder.saveRecording(null, saveListener);
        assertTrue(events.containsAll(Arrays.asList("save:/external_primary/video/media/1", "save:/external_primary/video/media/2")));
        ContentValues named = mediaStore.entries.get(1L);
        assertEquals("best run", named.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", named.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies/MiiWorld", named.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) named.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(Files.readAllBytes(recording.toPath()),
                Files.readAllBytes(mediaStore.file(Uri.parse("content://media/external_primary/video/media/1")).toPath()));
        assertTrue(mediaStore.entries.get(2L).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("\\d{13}"));
    }

    @Test
    public void fileActionsWithoutARecordingFail() {
        recorder().openRecording(listener("open"));
        recorder.shareRecording("text", "subject", listener("share"));
        recorder.saveRecording("name", saveListener);
        assertEquals(Arrays.asList("open:" + Error.ACTIVE_RECORDING_UNAVAILABLE, "share:" + Error.ACTIVE_RECORDING_UNAVAILABLE,
                "save:" + Error.ACTIVE_RECORDING_UNAVAILABLE), events);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
