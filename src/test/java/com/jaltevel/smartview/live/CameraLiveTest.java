/*
 * Live screen tests for cameras on the simulator. The first test checks recording, listen and talk
 * toggles, a snapshot, that the device password never reaches the log, and a pause-and-resume
 * cycle. The second test shows that an offline camera's live and playback screens both give up and
 * return to the main activity.
 */
package com.jaltevel.smartview.live;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraLiveTest extends LiveTestBase {

    @Test
    public void cameraShowsVideoRecordsListensTalksAndTakesASnapshot() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage is reported mounted before the screen opens, so recording and snapshot
        // files can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity main = ownerLogsIn("IPC1905000202");
        // The log is cleared so the password check below covers only this live session.
        ShadowLog.clear();
        ActivityController<Activity> c = openRow(main, "IPC1905000202", R.id.cameras);
        Activity live = c.get();
        // The loading view hides once video arrives.
        waitUntil("the video", () -> !shown(live, R.id.vedio_loading));

        // The vedio_back button toggles recording.
        click(live, R.id.vedio_back);
        assertTrue(shown(live, R.id.iv_video_record_icon));
        idleFor(1500);
        click(live, R.id.vedio_back);
        assertFalse(shown(live, R.id.iv_video_record_icon));
        File[] records = app().getExternalFilesDir("record").listFiles();
        assertEquals(1, records.length);
        assertTrue(records[0].getName().startsWith("CMD6F2G8H4J1K7L3Z9X5_"));
        long recorded = records[0].length();
        assertTrue("frames recorded", recorded > 0);
        // After another 800 ms the file size must be unchanged, which proves that recording really
        // stopped.
        idleFor(800);
        assertEquals("recording stopped", recorded, records[0].length());

        click(live, R.id.camera_voice);
        assertEquals(R.drawable.voice_off, background(live, R.id.camera_voice));
        click(live, R.id.camera_voice);
        assertEquals(R.drawable.voice_on, background(live, R.id.camera_voice));
        click(live, R.id.camera_aduio);
        assertEquals(R.drawable.aduio_on, background(live, R.id.camera_aduio));
        click(live, R.id.camera_aduio);
        assertEquals(R.drawable.aduio_off, background(live, R.id.camera_aduio));

        assertTrue(snapshot(live, R.id.camera_back).length() > 0);
        // The password check runs over every message logged since the clear.
        assertTrue("the password is not logged", ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("cam24680")));

        // Pausing and resuming starts a new session, and the buttons stay disabled until it
        // connects.
        c.pause().resume();
        assertFalse("no buttons before the new session", live.findViewById(R.id.camera_voice).isEnabled());
        Thread.sleep(1000); // it connects meanwhile; the news is handled after leaving
        c.pause();
        idleFor(200);
        c.stop();
    }

    @Test
    public void liveViewAndPlaybackOfAnOfflineCameraGiveUpAfterTheirRetries() {
        Activity main = ownerLogsIn("IPC1905000203"); // waits for its Wi-Fi set-up
        for (int button : new int[]{R.id.cameras, R.id.playback}) {
            Activity screen = openRow(main, "IPC1905000203", button).get();
            // The screen finishes itself once its retries run out.
            waitUntil("giving up", screen::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
