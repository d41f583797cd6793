package com.jaltevel.smartview.history;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.jaltevel.smartview.history.HistorySupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CameraHistoryTest extends AppTestBase {

    /** Logs in with the camera bound, opens its motion history from the device list. */
    Activity openHistory() {
        asUser("ann@mail.example", "secret12", "doorbell/user/add?uuid=CMR3T7Y1U5I9O2P6A4S8&name=Garden");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        RecyclerView devices = main.findViewById(R.id.camera_recyclerView);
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
            out.add(d != null ? "[" + d.getText() + "]" : ((TextView) c.findViewById(R.id.tv_camera_time)).getText().toString());
        }
        return out;
    }

    @Test
    public void explore() {
        account("ann@mail.example", "secret12", "Ann");
        long a1 = at(2, 0), a2 = at(2, 30), b1 = at(1, 0), b2 = at(1, 10), b3 = at(1, 20), b4 = at(1, 30);
        for (long t : new long[]{a1, a2, b1, b2, b3, b4}) sim("POST", "sim/event?sn=IPC1905000201&event=pir&time=" + t, ("clip" + t).getBytes());
        sim("POST", "sim/event?sn=IPC1905000201&event=button&time=" + at(1, 40), null);
        Activity h = openHistory();
        RecyclerView grid = h.findViewById(R.id.camera_recyclerview);
        waitUntil("the grid", () -> grid.getAdapter() != null);
        idleFor(300);
        System.out.println("CELLS " + cells(grid) + " span " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        grid.getChildAt(1).performClick();
        System.out.println("EXTRAS " + shadowOf(app()).peekNextStartedActivity().getExtras());
        Activity v = follow();
        idleFor(2000);
        cn.jzvd.JZVideoPlayerStandard p = v.findViewById(R.id.videoplayer);
        System.out.println("PLAYER " + p.currentState + " " + (p.dataSourceObjects == null ? null : java.util.Arrays.deepToString(p.dataSourceObjects)) + " toast " + lastToast());
    }
}
