/*
 * Robolectric tests of a camera's motion history, driven through the real login and device list
 * against a simulated cloud. Each test creates the account, binds the camera under the name Garden
 * and posts events to the simulator, then opens the history grid from the device row. The tests
 * check that clips are grouped under date headers, newest first and three to a row, and that
 * paging appends older days. They also check that a clip downloads only after storage permission
 * is granted and then plays from the saved file, and that a missing clip or missing session ends
 * in a failure toast.
 */
package com.jaltevel.smartview.history;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.R;

import android.os.Environment;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import android.os.Looper;

import com.jaltevel.smartview.Adapter.CameraListAdapter;
import com.jaltevel.smartview.View.SuperSwipeRefreshLayout;
import com.jaltevel.smartview.mycenter.ActivityVedios;
import com.jaltevel.smartview.mycenter.PushMSG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.List;

import static com.jaltevel.smartview.history.HistorySupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen qualifier keeps every grid row laid out, because cells and getChildAt only see
 * attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CameraHistoryTest extends AppTestBase {

    /** Logs in with the camera bound, opens its motion history from the device list. */
    Activity openHistory() {
        // The camera is bound from a separate session before the app logs in, so the device list
        // already holds its row; asUser throws if the answer's result is not 0.
        asUser("ann@mail.example", "secret12", "doorbell/user/add?uuid=CMR3T7Y1U5I9O2P6A4S8&name=Garden");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        RecyclerView devices = main.findViewById(R.id.camera_recyclerView);
        // The list fills asynchronously, and exactly one row is expected because only one device
        // is bound.
        waitUntil("the device row", () -> devices.getChildCount() == 1);
        devices.getChildAt(0).findViewById(R.id.event_history_bt).performClick();
        return follow();
    }

    /** The grid's cells: a date header's date, or a clip's time. */
    static List<String> cells(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            TextView d = c.findViewById(R.id.tv_camera_date);
            // Header cells hold tv_camera_date and clip cells do not, so a null lookup means a
            // clip cell and its time text is read instead.
            out.add(d != null ? "[" + d.getText() + "]" : ((TextView) c.findViewById(R.id.tv_camera_time)).getText().toString());
        }
        return out;
    }

    static void clip(long t) {
        // The body "clip <t>" becomes the clip's content, which the download test compares byte
        // for byte.
        sim("POST", "sim/event?sn=IPC1905000201&event=pir&time=" + t, ("clip " + t).getBytes());
    }

    @Test
    public void motionHistoryGridOpensAClipThatIsDownloadedAndPlayed() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        // at(d, m) is noon d days ago plus m minutes: a1 and a2 fall two days ago at 12:00 and
        // 12:30, and b1 to b4 fall yesterday from 12:00 to 12:30.
        long a1 = at(2, 0), a2 = at(2, 30), b1 = at(1, 0), b2 = at(1, 10), b3 = at(1, 20), b4 = at(1, 30);
        // The clips are posted out of order, so the expected order below must come from the
        // screen's own sorting.
        for (long t : new long[]{a1, b1, a2, b2, b3, b4}) clip(t);
        // The bodiless button event at 12:40 is absent from the expected cells below.
        sim("POST", "sim/event?sn=IPC1905000201&event=button&time=" + at(1, 40), null);
        Activity h = openHistory();
        assertEquals("Garden", text(h, R.id.device_call_name));
        RecyclerView grid = h.findViewById(R.id.camera_recyclerview);
        waitUntil("the grid", () -> grid.getAdapter() != null);
        idleFor(300);
        // Yesterday's header comes first with 12:30 down to 12:00, then the older day's header
        // with 12:30 and 12:00.
        assertEquals(Arrays.asList("[" + date(b1) + "]", time(b4), time(b3), time(b2), time(b1),
                "[" + date(a1) + "]", time(a2), time(a1)), cells(grid));
        // three clips a row under a full-width date
        assertEquals(grid.getWidth(), grid.getChildAt(0).getWidth());
        // Cells 1 to 3 share a top, forming one row of three; cell 4 (b1) starts the next row.
        assertEquals(grid.getChildAt(1).getTop(), grid.getChildAt(3).getTop());
        assertTrue(grid.getChildAt(4).getTop() > grid.getChildAt(3).getTop());

        // Cell 3 is b2, yesterday 12:10.
        grid.getChildAt(3).performClick();
        ActivityVedios v = (ActivityVedios) follow();
        String name = v.getIntent().getStringExtra("vedioname");
        assertTrue(name, name.startsWith(b2 + "-"));
        File file = new File(Environment.getExternalStorageDirectory(), name);
        idleFor(500);
        // The video screen waits for the permission answer before it fetches anything.
        assertFalse("nothing is fetched before the user allows saving", file.exists());
        // Granting is delivered straight to the activity's callback with request code 8, which
        // starts the download.
        v.onRequestPermissionsResult(8, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        JZVideoPlayerStandard player = v.findViewById(R.id.videoplayer);
        waitUntil("the clip to play", () -> player.dataSourceObjects != null);
        // The saved bytes equal b2's posted body, which shows that the tapped clip, not a
        // neighbour, was fetched.
        assertEquals("clip " + b2, new String(Files.readAllBytes(file.toPath())));
        assertEquals(file.getPath(), ((Map<?, ?>) player.dataSourceObjects[0]).get(JZVideoPlayer.URL_KEY_DEFAULT));
        assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, player.currentState);
    }

    @Test
    public void loadMoreBringsOlderClipsUnderTheirOwnDate() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        long oldest = at(3, 0);
        clip(oldest);
        // Clips at i minutes before yesterday noon for i = 0..99, so the newest is at 12:00 and
        // the oldest at 10:21; the clip three days back is older than all of them.
        for (int i = 0; i < 100; i++) clip(at(1, -i));
        Activity h = openHistory();
        RecyclerView grid = h.findViewById(R.id.camera_recyclerview);
        waitUntil("the grid", () -> grid.getAdapter() != null);
        CameraListAdapter first = (CameraListAdapter) grid.getAdapter();
        // 101 items are one date header plus 100 clips, so the first page stops before the clip
        // from three days ago.
        assertEquals(101, first.getItemCount());
        assertEquals(date(at(1, 0)), first.getItem(0));
        assertEquals(at(1, -99), (long) ((PushMSG) first.getItem(100)).getCreateTimeStamp());

        SuperSwipeRefreshLayout swipe = h.findViewById(R.id.swipe_refresh);
        swipe.setLoadMore(true);
        // The main looper is advanced one second so the load-more work queued on it can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The next page arrives in a new adapter, so identity with the first one tells when it
        // landed.
        waitUntil("the next page", () -> grid.getAdapter() != first);
        CameraListAdapter all = (CameraListAdapter) grid.getAdapter();
        // 103 items are the previous 101 plus a new header for the older day and its single clip.
        assertEquals(103, all.getItemCount());
        assertEquals(date(oldest), all.getItem(101));
        assertEquals(oldest, (long) ((PushMSG) all.getItem(102)).getCreateTimeStamp());
        assertFalse(swipe.isLoadMore());
    }

    @Test
    public void aMotionWithoutAClipCannotBeDownloaded() {
        // Permission is granted up front so the download is attempted as soon as the screen opens.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        account("ann@mail.example", "secret12", "Ann");
        sim("POST", "sim/event?sn=IPC1905000201&event=pir&time=" + at(1, 0), null);
        Activity h = openHistory();
        RecyclerView grid = h.findViewById(R.id.camera_recyclerview);
        // Two children: the date header and the single event's cell.
        waitUntil("the grid", () -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        follow();
        waitUntil("the failure", () -> "Unable to download, please check the network!".equals(lastToast()));
    }

    @Test
    public void aClipOpenedWithoutAStoredSessionSaysItCannotBeDownloaded() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Launched directly without logging in, so the screen has no stored session to download
        // with.
        launch(new Intent(app(), ActivityVedios.class).putExtra(ActivityVedios.TAG_UUID, "CMR3T7Y1U5I9O2P6A4S8")
                .putExtra(ActivityVedios.TAG_CAMERA_NAME, "clip.mp4"));
        waitUntil("the failure", () -> "Unable to download, please check the network!".equals(lastToast()));
    }
}
