/*
 * Robolectric tests that drive the SD-card playback screen against simulated devices. Each test
 * logs in, opens a device row's playback screen and waits for the date buttons. It then checks the
 * recording spans the ruler draws against spans recomputed by recordedRuns from the same seed. The
 * first test also checks the frames fed to a shadow H.264 decoder. drawnRuns and dragRulerTo reach
 * into private fields of the ruler view through the reflective field helper, so they rely on those
 * field names and types staying as they are.
 */
package com.jaltevel.smartview.live;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.ActivitySdcardVedio;
import com.jaltevel.smartview.utils.DecimalScaleRulerView;
import com.tutk.IOTC.SimDevices;
import com.tutk.IOTC.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdcardPlaybackTest extends LiveTestBase {
    private static final String SN = "IPC1905000201"; // 3 days on its card

    /** The day daysAgo days before today, as {year, month, day}. */
    private static int[] day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // Calendar.MONTH counts from zero, so one is added to give the month as it appears on the
        // date buttons.
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    /** The recorded runs "HH:mm-HH:mm" of a past recording day, as the simulated device generates them. */
    private static List<String> recordedRuns(String sn, int[] d, int upToMinute) {
        // One flag per minute of the day, so minute 0 is 00:00 and minute 1439 is 23:59.
        boolean[] rec = new boolean[1440];
        // Seeding with the hash of the serial plus the zero-padded yyyyMMdd date makes each device
        // and day give the same sequence every time. The nextInt calls below must stay in this
        // order for the result to match the device.
        Random rnd = new Random((sn + String.format(Locale.US, "%04d%02d%02d", d[0], d[1], d[2])).hashCode());
        // Between 3 and 7 runs, possibly overlapping; overlapping runs merge into one span below.
        int runs = 3 + rnd.nextInt(5);
        for (int r = 0; r < runs; r++) {
            // Start falls in 0..1379 and length in 2..41 minutes. Start is drawn before length,
            // and swapping them would change every later value.
            int start = rnd.nextInt(1380), len = 2 + rnd.nextInt(40);
            // Minutes are cut at min(1439, upToMinute), so minute 1439 is never set and, for
            // today, nothing at or after the current minute is set. For example, upToMinute 600
            // with start 590 and len 20 marks 590..599 only.
            for (int m = start; m < start + len && m < Math.min(1439, upToMinute); m++) rec[m] = true;
        }
        List<String> out = new ArrayList<>();
        for (int m = 0; m < 1440; m++) {
            // Only the first minute of each run of set flags starts an entry.
            if (!rec[m] || (m > 0 && rec[m - 1])) continue;
            int e = m;
            while (rec[e + 1]) e++;
            // The end is inclusive: minutes 590..599 become "09:50-09:59".
            out.add(String.format(Locale.US, "%02d:%02d-%02d:%02d", m / 60, m % 60, e / 60, e % 60));
        }
        return out;
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses, so the
            // field must be declared on the runtime class itself.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field or denied access fails the test instead of being silently skipped.
            throw new AssertionError(e);
        }
    }

    /** The recorded spans the ruler draws. */
    private static List<String> drawnRuns(Activity a) {
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) field(a.findViewById(R.id.ruler_weight), "mTimeParts")) {
            DecimalScaleRulerView.TimePart p = (DecimalScaleRulerView.TimePart) o;
            // Uses the same "HH:mm-HH:mm" format as recordedRuns, so the two lists can be compared
            // with equals.
            out.add(String.format(Locale.US, "%02d:%02d-%02d:%02d", p.sHour, p.sMinute, p.eHour, p.eMinute));
        }
        return out;
    }

    /** Drags the ruler so that the given minute of the day is under its pointer, and lets go. */
    private static void dragRulerTo(Activity a, int minute) {
        View ruler = a.findViewById(R.id.ruler_weight);
        // The drag is computed from the minute the ruler currently shows (mValue) and its pixels
        // per minute (mUnitPx).
        float value = (Float) field(ruler, "mValue"), unit = (Float) field(ruler, "mUnitPx");
        // The first move goes one pixel past the touch slop so the view treats the gesture as a
        // drag. Only the second move then carries the distance (minute - value) * unit.
        float x = 1000, slop = ViewConfiguration.get(a).getScaledTouchSlop() + 1;
        // Dragging left moves to later minutes. With value 600, minute 630, unit 10 and slop 9,
        // the finger ends at x = 1000 - 9 - 300 = 691.
        float to = x - slop - (minute - value) * unit;
        long t = SystemClock.uptimeMillis();
        // All four events share one down time, 10 ms apart, at a fixed y of 40.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 40, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - slop, 40, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, 40, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, 40, 0));
    }

    private static String dateButton(RecyclerView dates, int i) {
        // getChildAt counts only laid-out children, so button i must be on screen for this lookup
        // to work.
        return ((TextView) dates.getChildAt(i).findViewById(R.id.sd_time_bt)).getText().toString();
    }

    @Test
    public void playbackListsTheCardsDaysDrawsTheirRecordingsAndPlaysAChosenTime() throws Exception {
        Activity main = ownerLogsIn(SN, "IPC1905000202");
        Calendar now = Calendar.getInstance(); // the device cuts today's recordings at its own now
        // Minutes since midnight on the phone's clock, compared below with what the device reports
        // for today.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        ActivityController<Activity> c = openRow(main, SN, R.id.playback);
        Activity a = c.get();
        // the phone's H.264 decoder: it keeps what VideoView feeds it
        List<String> decoded = new CopyOnWriteArrayList<>();
        // Every input buffer is copied out and kept as ASCII text, so the test can search frames
        // for their stamped time.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 1024, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            decoded.add(new String(b, StandardCharsets.US_ASCII));
        }));
        VideoView video = a.findViewById(R.id.surfaceView1);
        // Calls surfaceCreated on each registered callback so the VideoView proceeds as if its
        // surface were ready.
        for (SurfaceHolder.Callback cb : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(video.getHolder());

        RecyclerView dates = a.findViewById(R.id.sd_recyclerView);
        // The card of this device holds three recording days.
        waitUntil("the recording days", () -> dates.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            // Buttons run oldest first: i = 0 is two days ago and i = 2 is today.
            int[] d = day(2 - i);
            assertEquals(String.format(Locale.US, "%02d/%02d", d[1], d[2]), dateButton(dates, i));
        }
        // Either minute is accepted, because the clock can pass into the next minute between
        // reading it here and the device cutting today's recordings.
        waitUntil("today's recordings on the ruler", () -> drawnRuns(a).equals(recordedRuns(SN, day(0), minute))
                || drawnRuns(a).equals(recordedRuns(SN, day(0), minute + 1)));

        int[] first = day(2);
        dates.getChildAt(0).findViewById(R.id.sd_time_bt).performClick();
        // A past day is not cut short; 1440 is clamped to 1439 inside recordedRuns.
        List<String> runs = recordedRuns(SN, first, 1440);
        waitUntil("that day's recordings on the ruler", () -> drawnRuns(a).equals(runs));

        String run = runs.get(runs.size() - 1);
        // For a run "21:05-21:30" this gives 21 * 60 + 5 = 1265.
        int from = Integer.parseInt(run.substring(0, 2)) * 60 + Integer.parseInt(run.substring(3, 5));
        dragRulerTo(a, from);
        waitUntil("played frames", () -> decoded.size() > 1);
        String frame = decoded.get(0);
        // The first decoded frame must carry the serial, the chosen day, the run's start at second
        // zero and frame number #0.
        assertTrue(frame, frame.contains(String.format(Locale.US, "REC %s %04d-%02d-%02d %s:00.000 #0", SN, first[0], first[1], first[2], run.substring(0, 5))));
        assertFalse(shown(a, R.id.vedio_loading));

        // a second drag plays from its own time
        decoded.clear();
        String other = runs.get(0);
        dragRulerTo(a, Integer.parseInt(other.substring(0, 2)) * 60 + Integer.parseInt(other.substring(3, 5)));
        String otherStart = String.format(Locale.US, "REC %s %04d-%02d-%02d %s:00.000 #", SN, first[0], first[1], first[2], other.substring(0, 5));
        // anyMatch is used because frames from the first position may still arrive after the
        // clear.
        waitUntil("frames from the other time", () -> decoded.stream().anyMatch(f -> f.contains(otherStart)));

        // back on the screen, the session is opened again: the card's days once each, today's minutes
        c.pause().stop().restart().resume();
        // The ruler leaves the first day's runs once today's minutes are loaded again.
        waitUntil("today's recordings again", () -> !drawnRuns(a).equals(runs));
        assertEquals(3, dates.getAdapter().getItemCount());
        byte[] toMidnight = new byte[183]; // a recording from 23:28 through the day's last minute
        Arrays.fill(toMidnight, 179, 183, (byte) -1);
        ((ActivitySdcardVedio) a).setMin(toMidnight);
        // Asserted at once with no wait, so setMin is expected to redraw the ruler on the calling
        // thread.
        assertEquals(Arrays.asList("23:28-23:59"), drawnRuns(a));
        // Destroys the screen before the second device's playback screen is opened.
        c.pause().stop().destroy();

        Activity noCard = openRow(main, "IPC1905000202", R.id.playback).get();
        waitUntil("the no-card message", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No SD card in the device", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // Without a card no date buttons are laid out.
        assertEquals(0, ((RecyclerView) noCard.findViewById(R.id.sd_recyclerView)).getChildCount());
    }

    @Test
    @Config(qualifiers = "w1000dp-h1200dp") // room for nine date buttons
    public void everyRecordingDayOfALongerCardIsAButtonInDateOrderAndShowsItsOwnMinutes() throws Exception {
        // Copies the default device list and appends one more device, which the test expects to
        // show nine recording days.
        File devices = File.createTempFile("devices", ".tsv");
        Files.write(devices.toPath(), (new String(Files.readAllBytes(Paths.get(SimDevices.DEFAULT_FILE)), "UTF-8")
                + "IPC1905000299\tCMX9Z8Y7W6V5U4T3S2R1\t3\tcam99999\t00:1A:2B:3C:4E:99\t2.0.1\tHW2.0\tlan\t9\n").getBytes("UTF-8"));
        // The simulator reads its device list from the file named by this property.
        System.setProperty("devices.file", devices.getPath());
        try {
            Activity a = openRow(ownerLogsIn("IPC1905000299"), "IPC1905000299", R.id.playback).get();
            RecyclerView dates = a.findViewById(R.id.sd_recyclerView);
            waitUntil("the recording days", () -> dates.getChildCount() == 9);
            for (int i = 0; i < 9; i++) {
                int[] d = day(8 - i);
                assertEquals(String.format(Locale.US, "%02d/%02d", d[1], d[2]), dateButton(dates, i));
            }
            // Day 4 sits in the middle and day 7 is yesterday, so the tap is checked on more than
            // the first button.
            for (int i : new int[]{4, 7}) {
                dates.getChildAt(i).findViewById(R.id.sd_time_bt).performClick();
                List<String> runs = recordedRuns("IPC1905000299", day(8 - i), 1440);
                waitUntil("day " + i + "'s recordings on the ruler", () -> drawnRuns(a).equals(runs));
            }
        } finally {
            // The property is cleared and SimDevices reloaded so later tests see the default list
            // again, even if an assertion above failed.
            System.clearProperty("devices.file");
            SimDevices.reload();
            devices.delete();
        }
    }
}
