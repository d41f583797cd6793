/*
 * Robolectric tests of the doorbell's call history screen. event() reports events to the
 * simulator, and openHistory binds the doorbell, logs in and opens the history from the device's
 * row. The four tabs are read through the pager's fragments: all events, missed calls, answered
 * calls and motion, as the counts in the asserts show. Rows run newest first, and only the first
 * row of each date carries the date. Other tests cover the event picture and saving it, loading
 * ten more older rows, and a row tapped while a refresh is under way. The 2000dp tall screen lets
 * each list lay out all of its rows as children.
 */
package com.jaltevel.smartview.history;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.View.SuperSwipeRefreshLayout;
import com.jaltevel.smartview.mycenter.ActivityCallInfo;
import com.jaltevel.smartview.mycenter.ActivityPicture;
import com.MyApplication;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import javax.imageio.ImageIO;
import java.util.Arrays;
import java.util.List;

import static com.jaltevel.smartview.history.HistorySupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CallHistoryTest extends AppTestBase {
    static final String DOORBELL = "DBK7M2X9P4R6T8W1Y3Z5";

    /** Reports an event of the doorbell DB1905000101 at time t; returns its push id. */
    static String event(String kind, long t) throws Exception {
        // The simulator answers with the stored push message under data.pushmsg, whose id is
        // returned.
        String r = sim("POST", "sim/event?sn=DB1905000101&event=" + kind + "&time=" + t, null);
        return new JSONObject(r).getJSONObject("data").getJSONObject("pushmsg").getString("id");
    }

    /** Logs in with the doorbell bound, opens its history from the device list. */
    ActivityCallInfo openHistory(String... cloudCalls) {
        // The bind call goes first, so the extra calls, such as marking a push answered, run with
        // the doorbell already bound.
        String[] calls = new String[cloudCalls.length + 1];
        calls[0] = "doorbell/user/add?uuid=" + DOORBELL + "&name=Front";
        System.arraycopy(cloudCalls, 0, calls, 1, cloudCalls.length);
        asUser("ann@mail.example", "secret12", calls);
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        RecyclerView devices = main.findViewById(R.id.camera_recyclerView);
        waitUntil("the device row", () -> devices.getChildCount() == 1);
        devices.getChildAt(0).findViewById(R.id.event_history_bt).performClick();
        return (ActivityCallInfo) follow();
    }

    static SuperSwipeRefreshLayout swipe(ActivityCallInfo a, int i) {
        // Each tab's fragment view is its swipe layout, which holds the list.
        Fragment f = ((FragmentPagerAdapter) a.mViewPager.getAdapter()).getItem(i);
        return (SuperSwipeRefreshLayout) f.getView();
    }

    static RecyclerView tab(ActivityCallInfo a, int i) {
        return swipe(a, i).findViewById(R.id.call_recyclerview);
    }

    static int count(RecyclerView list) {
        // 0 while no adapter is set, so a wait can poll before the list has loaded.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void historyTabsListTheDoorbellsEventsByDateNewestFirst() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        // The at(2, …) times fall on an earlier date than the at(1, …) ones, as the row order
        // shows; within a date a larger second argument is later.
        long missed1 = at(2, -120), motion = at(2, -60), answered = at(1, -180), missed2 = at(1, -120);
        event("button", missed1);
        event("pir", motion);
        String id = event("button", answered);
        event("button", missed2);
        // Marking the third event's push with status 1 moves it from the missed tab to the
        // answered tab. The counts are then 4 in all, 2 missed, 1 answered and 1 motion.
        ActivityCallInfo a = openHistory("doorbell/user/pushmsg/update?pushid=" + id + "&status=1");
        assertEquals("Front", text(a, R.id.device_call_name));
        waitUntil("the four tabs", () -> count(tab(a, 0)) == 4 && count(tab(a, 1)) == 2
                && count(tab(a, 2)) == 1 && count(tab(a, 3)) == 1);
        idleFor(200);

        String d1 = date(missed1), d2 = date(missed2);
        // missed2 opens the newer date with its date, answered follows without one, and motion
        // opens the older date.
        assertEquals(Arrays.asList(d2 + " " + time(missed2) + " Calling", time(answered) + " Calling",
                d1 + " " + time(motion) + " Motion detected", time(missed1) + " Calling"), rows(tab(a, 0)));
        assertEquals(Arrays.asList(d2 + " " + time(missed2) + " Calling", d1 + " " + time(missed1) + " Calling"), rows(tab(a, 1)));
        assertEquals(Arrays.asList(d2 + " " + time(answered) + " Calling"), rows(tab(a, 2)));
        assertEquals(Arrays.asList(d1 + " " + time(motion) + " Motion detected"), rows(tab(a, 3)));

        // the radio buttons pick the tab, and a swiped tab checks its radio button
        a.rb_motion.performClick();
        // Tab 3 is the motion tab.
        assertEquals(3, a.mViewPager.getCurrentItem());
        a.mViewPager.setCurrentItem(1);
        assertTrue(a.rb_missed.isChecked());

        // a pull refreshes the tab with the event that came since
        long later = at(1, 60);
        event("pir", later);
        swipe(a, 0).setRefreshing(true);
        waitUntil("the refreshed list", () -> count(tab(a, 0)) == 5);
        idleFor(200);
        // The new row takes the date, and missed2 below it loses its date.
        assertEquals(d2 + " " + time(later) + " Motion detected", rows(tab(a, 0)).get(0));
        assertEquals(time(missed2) + " Calling", rows(tab(a, 0)).get(1));
        // A second later the refresh indicator has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(swipe(a, 0).isRefreshing());
    }

    @Test
    public void aHistoryRowOpensTheEventPictureAndALongPressSavesIt() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        long t = at(1, 0);
        // A 200x100 JPEG is uploaded with the event, and its stored name is kept to find the saved
        // copy later.
        String r = sim("POST", "sim/event?sn=DB1905000101&event=pir&time=" + t, jpeg(200, 100));
        String pic = new JSONObject(r).getJSONObject("data").getJSONObject("pushmsg").getString("imgName");
        ActivityCallInfo a = openHistory();
        waitUntil("the row", () -> count(tab(a, 0)) == 1);
        idleFor(200);
        tab(a, 0).getChildAt(0).performClick();
        Activity p = follow();
        assertEquals("Front Motion " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t)),
                text(p, R.id.anctionbar_title));
        ImageView iv = p.findViewById(R.id.iv);
        waitUntil("the picture", () -> iv.getDrawable() != null);
        // The shown picture keeps the 200:100 ratio, 2.0 within 0.05.
        assertEquals(2.0, (double) iv.getDrawable().getIntrinsicWidth() / iv.getDrawable().getIntrinsicHeight(), 0.05);

        assertTrue(iv.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(p.getString(R.string.save_to_local), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // The picture is saved under the app's external Pictures directory, in savePic, named
        // after the stored image name with .jpg added.
        File saved = new File(p.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/savePic"), pic + ".jpg");
        waitUntil("the saved picture", () -> saved.length() > 0);
        idleFor(300);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the size, which must be the uploaded 200x100.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), o);
        assertEquals(200, o.outWidth);
        assertEquals(100, o.outHeight);
    }

    @Test
    public void aPushLoadsTenMoreOlderEventsIntoThatTabOnly() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        long[] t = new long[12];
        for (int i = 0; i < 12; i++) event("button", t[i] = i < 5 ? at(2, i) : at(1, i)); // 5 on day one, 7 on day two
        ActivityCallInfo a = openHistory();
        // All twelve are unanswered calls, so both the all tab and the missed tab show a first
        // page of 10.
        waitUntil("the first pages", () -> count(tab(a, 0)) == 10 && count(tab(a, 1)) == 10);
        idleFor(200);
        List<String> first = rows(tab(a, 0));
        assertEquals(date(t[11]) + " " + time(t[11]) + " Calling", first.get(0));
        // Rows 0 to 6 are t[11] to t[5] on the later date, so t[4] at row 7 opens the earlier date
        // and carries it; t[3] and t[2] follow without it.
        assertEquals(date(t[4]) + " " + time(t[4]) + " Calling", first.get(7));
        assertEquals(time(t[2]) + " Calling", first.get(9));

        swipe(a, 0).setLoadMore(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitUntil("the next page", () -> count(tab(a, 0)) == 12);
        idleFor(200);
        List<String> all = rows(tab(a, 0));
        assertEquals(first, all.subList(0, 10));
        // The next page adds t[1] and t[0], without a date because they share t[4]'s date.
        assertEquals(Arrays.asList(time(t[1]) + " Calling", time(t[0]) + " Calling"), all.subList(10, 12));
        assertFalse(swipe(a, 0).isLoadMore());
        // Only the pushed tab grew; the missed tab still holds 10.
        assertEquals(10, count(tab(a, 1)));
    }

    @Test
    public void aRowTappedAsARefreshIsAnsweredOpensThePictureOfThatRow() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        long shown = at(1, 0);
        event("button", shown);
        ActivityCallInfo a = openHistory();
        waitUntil("the row", () -> count(tab(a, 0)) == 1);
        idleFor(200);
        event("pir", at(1, 60));
        swipe(a, 0).setRefreshing(true);
        while (MyApplication.getOkHttpClientInstance().dispatcher().runningCallsCount() > 0) Thread.sleep(20);
        tab(a, 0).getChildAt(0).performClick(); // before the answer reaches the list
        // The picture opened carries the time of the row that was shown, not of the event the
        // refresh brought.
        assertEquals(shown, shadowOf(app()).getNextStartedActivity().getLongExtra("time", 0));
    }

    @Test
    public void anEventPictureOpensWithoutAStoredSession() {
        // Opens the picture screen with no login at all; the test passes if the launch does not
        // throw.
        launch(new Intent(app(), ActivityPicture.class).putExtra(ActivityPicture.TAG_UUID, DOORBELL)
                .putExtra(ActivityPicture.TAG_PIC_NAME, "visitor"));
    }

    /** A JPEG picture of the given size, as a device would upload it. */
    static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all black, which is enough for a picture of a known size.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
