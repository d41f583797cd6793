package com.jaltevel.smartview.live;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;

import com.jaltevel.smartview.R;
import com.tutk.IOTC.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdcardPlaybackTest extends LiveTestBase {
    @Test
    public void explore() {
        Activity main = ownerLogsIn("IPC1905000201");
        ActivityController<Activity> c = openRow(main, "IPC1905000201", R.id.playback);
        Activity a = c.get();
        RecyclerView dates = a.findViewById(R.id.sd_recyclerView);
        waitUntil("dates", () -> dates.getChildCount() == 3);
        for (int i = 0; i < 3; i++) System.out.println("DATE " + ((android.widget.TextView) dates.getChildAt(i).findViewById(R.id.sd_time_bt)).getText());
        idleFor(1000);
        View ruler = a.findViewById(R.id.ruler_weight);
        System.out.println("RULER " + ruler.getWidth() + "x" + ruler.getHeight() + " density " + a.getResources().getDisplayMetrics().density);
        Bitmap b = Bitmap.createBitmap(Math.max(1, ruler.getWidth()), Math.max(1, ruler.getHeight()), Bitmap.Config.ARGB_8888);
        ruler.draw(new Canvas(b));
        int green = 0;
        for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, (int) (b.getHeight() * 0.7)) == 0xFF4CAF50) green++;
        System.out.println("GREEN " + green + " px0 " + Integer.toHexString(b.getPixel(b.getWidth() / 2, 5)));
        VideoView vv = a.findViewById(R.id.surfaceView1);
        for (SurfaceHolder.Callback cb : shadowOf(vv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(vv.getHolder());
        dates.getChildAt(0).findViewById(R.id.sd_time_bt).performClick();
        idleFor(1000);
        System.out.println("COUNT " + vv.getCount());
    }
}
